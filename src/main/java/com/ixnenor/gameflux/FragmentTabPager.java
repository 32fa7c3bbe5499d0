/*
 * Pairs action-bar tabs with ViewPager pages through two parallel lists that grow together in
 * addTab. Tab i and page i share index i. The pager asks getCount and getItem for its pages. Tab
 * selection and page swipes are forwarded to each other through the listener callbacks. The
 * constructor must run before any addTab, because it registers this object as the pager's adapter
 * and page listener.
 */
package com.ixnenor.gameflux;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Joins the action bar's tabs to a ViewPager: each tab's page is a fragment of the class given to
 * addTab, made with its Bundle. Selecting a tab moves the pager and swiping selects the tab.
 */
public class FragmentTabPager extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    private final FragmentActivity activity;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    /**
     * Holds the fragment class for each position. It stays the same length as tabArgs, because
     * addTab appends to both.
     */
    private final ArrayList<Class<?>> tabClasses = new ArrayList<>();
    private final ArrayList<Bundle> tabArgs = new ArrayList<>();

    /**
     * The adapter and page listener are attached at once, so the pager starts with a count of 0
     * and picks up each page as addTab notifies it.
     */
    public FragmentTabPager(FragmentActivity activity, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.actionBar = activity.getActionBar();
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        tabClasses.add(clss);
        tabArgs.add(args);
        tab.setTabListener(this);
        actionBar.addTab(tab);
        // Without this call the pager keeps its old count and never shows the page for the new
        // tab.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabClasses.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment from the stored class name and Bundle. FragmentPagerAdapter calls
        // getItem only when it holds no fragment for that position.
        return Fragment.instantiate(activity, tabClasses.get(position).getName(), tabArgs.get(position));
    }

    public void setCurrentPos(int position) {
        viewPager.setCurrentItem(position);
    }

    public int getCurrentPos() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab positions match pager positions, so the tab index can be used as the page index.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the selected tab in step after a swipe. onTabReselected is empty, so reselecting a
        // tab has no effect.
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

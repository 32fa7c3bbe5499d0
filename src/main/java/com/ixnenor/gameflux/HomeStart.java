/*
 * Fills the home screen's two text lists from the GameFAQs front page and shows optional ad HTML
 * in a web view. onCreateView binds the views, then onActivityCreated calls loadPage, which starts
 * a DownloadFile task and loads the ads. The task fetches the page off the UI thread, cuts out the
 * block around each "Top 10" heading, parses it as XML and collects the list items. onPostExecute
 * then writes those items into the text views. The refresh menu item, shown in the toolbar or in a
 * submenu depending on a preference, runs loadPage again.
 */
package com.ixnenor.gameflux;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

public class HomeStart extends Fragment  {
    TextView txtTopGames;
    TextView txtTopWanted;
    /**
     * Bound in onCreateView; loadPage runs later in the lifecycle, so the view exists by the time
     * ads are loaded.
     */
    WebView mywebview;



    /**
     * onActivityCreated runs after onCreateView, so the views loadPage touches are already bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);

        loadPage();

    }

    /**
     * Called on first display and on every refresh; each call starts a new download task.
     */
    private void loadPage()
    {
        new DownloadFile().execute("home");

        SharedPreferences sharedPref = getActivity().getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
        String ads = sharedPref.getString("GF_ADS", "");

        // Ad markup comes from the "GF_ADS" entry of the private "GFPrefs" file; when that entry
        // is empty the web view is hidden instead.
        if((!ads.isEmpty()) && (mywebview != null)){
            mywebview.loadData(ads, "text/html", "UTF-8");
        }
        else mywebview.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Relies on the menu already holding an item with id SUBMENU that has a submenu.
        SubMenu submenu = menu.findItem(R.id.SUBMENU).getSubMenu();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showRefresh = prefs.getBoolean("showRefreshIcon", true);

        // The preference defaults to true, so unless the user turns it off, refresh is an
        // always-visible toolbar icon; otherwise it goes into the submenu at order 10.
        if(showRefresh) {
            menu.add(Menu.NONE, R.string.MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.MENU_ITEM_REFRESH))
                    .setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            submenu.add(0, R.string.MENU_ITEM_REFRESH, 10, getString(R.string.MENU_ITEM_REFRESH));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The refresh item's id is the string resource id given when it was added in
        // onCreateOptionsMenu.
        switch(item.getItemId())
        {
            case R.string.MENU_ITEM_REFRESH:
            {
                loadPage();
                return true;
            }
        }

        // Other items return false so they can be handled elsewhere.
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_start, container, false);


        txtTopGames = (TextView) view.findViewById(R.id.textTopGames);
        txtTopWanted = (TextView) view.findViewById(R.id.textTopWanted);

        mywebview = (WebView) view.findViewById(R.id.webview);
        // JavaScript is enabled for the ad HTML loaded by loadPage; the background is made fully
        // transparent.
        mywebview.getSettings().setJavaScriptEnabled(true);
        mywebview.setBackgroundColor(0x00000000);

        return view;
    }

    /**
     * Returns its input key on success or null on any failure; onPostExecute fills the views only
     * for the "home" result.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work finishes.
         */
        StringBuilder topGames;
        StringBuilder topWanted;

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpGfRequest request;
                if (params[0] != "values") {
                    if (params[0] == "home") {
                        request = new HttpGfRequest(getActivity());
                        String html = request.sendPost("https://gamefaqs.gamespot.com");
                        if (html == null) return null;
                        // These exact heading blocks locate each list; if the page markup changes,
                        // indexOf finds nothing.
                        String tag1 = "<div class=\"head\"><h2 class=\"title\">Top 10 Games</h2></div>";
                        String tag2 = "<div class=\"head\"><h2 class=\"title\">Top 10 Wanted FAQs</h2></div>";
                        int bgn;
                        int pos;
                        int end;
                        int divStart;
                        int divEnd;
                        topGames = new StringBuilder();
                        topWanted = new StringBuilder();

                        bgn = html.indexOf(tag1)-1;
                        // Steps back from the heading to the nearest preceding "<div", the
                        // container that holds both the heading and its list.
                        bgn = html.lastIndexOf("<div",bgn);

                        // Walk forward from the enclosing <div> until its matching </div> is found
                        String tempHtml;
                        pos = bgn+1;
                        end = 0;
                        divEnd = 0;
                        // divEnd counts open divs not yet closed since pos; a "</div>" reached
                        // with that count at zero closes the container. Example: for <div A><div
                        // head>...</div><ol>...</ol></div>, the first pass counts the head div
                        // (1), consumes its close (0) and moves past it. The second pass finds A's
                        // close with no new opens, so the loop exits.
                        while(end==0)
                        {
                            end = html.indexOf("</div>", pos);
                            for(divStart = html.indexOf("<div", pos); divStart!=-1 && divStart < end; divStart = html.indexOf("<div", divStart+1))
                            {
                                divEnd++;
                            }
                            // end is advanced past "</div>" so the substring includes the closing
                            // tag; end is now nonzero, so the loop stops.
                            if(divEnd==0)
                            {
                                end+=6;
                                continue;
                            }
                            if(end==-1) break;
                            // The "</div>" just found closes one of the counted inner divs, so the
                            // search resumes after it.
                            divEnd--;
                            end+=6;
                            pos = end;
                            end = 0;
                        }

                        // The fragment runs from the container's "<div" through its matching
                        // "</div>" and must be well-formed XML for parse to accept it.
                        tempHtml = html.substring(bgn,end);

                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                        // Entity references are left unexpanded; any parse error ends up in the
                        // catch below and the task returns null.
                        builderFactory.setExpandEntityReferences(false);
                        DocumentBuilder builder = builderFactory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new StringReader(tempHtml)));

                        XPath xPath = XPathFactory.newInstance().newXPath();

                        String expression = "//ol";
                        NodeList nlChild;
                        // NODE returns the first <ol> in the fragment; if there is none the cast
                        // result is null and the resulting exception is caught below.
                        nlChild = ((Node) xPath.compile(expression)
                                .evaluate(doc, XPathConstants.NODE)).getChildNodes();

                        for (int i = 0; i < nlChild.getLength(); ++i) {
                            // Skips whitespace text between items, so each list entry produces
                            // exactly one line.
                            if (nlChild.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                            topGames.append(nlChild.item(i).getTextContent()).append("\n");
                        }
                        // Repeats the same container search, parse and list extraction for the
                        // "Top 10 Wanted FAQs" block.
                        bgn = html.indexOf(tag2)-1;
                        bgn = html.lastIndexOf("<div",bgn);

                        pos = bgn+1;
                        end = 0;
                        divEnd = 0;
                        while(end==0)
                        {
                            end = html.indexOf("</div>", pos);
                            for(divStart = html.indexOf("<div", pos); divStart!=-1 && divStart < end; divStart = html.indexOf("<div", divStart+1))
                            {
                                divEnd++;
                            }
                            if(divEnd==0)
                            {
                                end+=6;
                                continue;
                            }
                            if(end==-1) break;
                            divEnd--;
                            end+=6;
                            pos = end;
                            end = 0;
                        }

                        tempHtml = html.substring(bgn,end);

                        builderFactory = DocumentBuilderFactory.newInstance();
                        builderFactory.setExpandEntityReferences(false);
                        builder = builderFactory.newDocumentBuilder();
                        doc = builder.parse(new InputSource(new StringReader(tempHtml)));

                        xPath = XPathFactory.newInstance().newXPath();

                        expression = "//ol";

                        nlChild = ((Node) xPath.compile(expression)
                                .evaluate(doc, XPathConstants.NODE)).getChildNodes();

                        for (int i = 0; i < nlChild.getLength(); ++i) {
                            if (nlChild.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                            topWanted.append(nlChild.item(i).getTextContent()).append("\n");
                        }
                    }
                }
            } catch(Exception e)
            {
                // Network, parse or lookup failures are logged and collapse to a null result, so
                // the text views keep their previous content.
                Timber.i("Exception Occurred: " + e.toString());
                return null;
            }
            // Reached for any key; only "home" does real work.
            return params[0];
        }
        @Override
        protected void onPreExecute() {
            // Tells the activity that loading started; onPostExecute sends -1 when it ends, even
            // on failure.
            super.onPreExecute();
            ((MainActivity) getActivity()).setLoadingProgress(1);
        }
        @Override
        protected void onPostExecute(String s) {
            MainActivity activity =
                    (MainActivity) getActivity();
            // The fragment may have been detached while the task ran, leaving getActivity null.
            if (activity != null) {
                activity.setLoadingProgress(-1);
            }

            if((s == "home") && (activity != null))
            {
                txtTopGames.setText(topGames);
                txtTopWanted.setText(topWanted);
            }
        }
    }

}

/*
 * Holds one slide-menu entry's title, icon, counter, action code, URL and divider flag, with
 * defaults.
 */
package com.ixnenor.gameflux;

public class SlideMenuItemModel {

    public String title = "Unknown";
    public int iconRes = R.drawable.ic_gameflux_logo;
    public int counter = 0;
    public int action = -1;
    public String url = "";
    public boolean showDivider = false;

    SlideMenuItemModel() {}
}

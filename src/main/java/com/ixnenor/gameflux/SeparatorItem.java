/*
 * A list entry that holds only a title string, set once when built.
 */
package com.ixnenor.gameflux;

public class SeparatorItem implements ItemModel {
    private final String title;
    public SeparatorItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

/*
 * Holds one title string as an entry in LoginActivity's list.
 */
package com.ixnenor.gameflux;

public class UserItem implements LoginActivity.ListItem {
    String title;

    UserItem(String title) {
        this.title = title;
    }

}

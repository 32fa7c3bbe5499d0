/*
 * A signature list entry for a user and body text; it starts with id -1, enabled and removeable.
 */
package com.ixnenor.gameflux;

public class SigItem implements SignatureActivity.ListItem {
	String user;
	String bodyText;
	int id;
	boolean enabled;
	boolean removeable;
	
	SigItem(String user, String bodyText) {
		this.user = user;
		this.bodyText = bodyText;
		this.id = -1;
		this.enabled = true;
		this.removeable = true;
	}
}

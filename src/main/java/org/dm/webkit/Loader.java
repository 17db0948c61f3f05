/*
 * Background thread that asks owner to load url with the loadURL message, doing nothing if either
 * is null.
 */
package org.dm.webkit;

class Loader extends Thread {
	String url;
	DMWebKitView owner;

	public Loader(String url, DMWebKitView owner) {
		this.url = url;
		this.owner = owner;
	}

	public void run() {
		if (url == null || owner == null) return;
		owner.sendMessage(DMWebKitView.loadURL, url);
	}
}

/*
 * Background thread that sends owner an html and base URL pair as a loadURLFromString message; a
 * null html or owner skips it, but a null baseURL is still sent.
 */
package org.dm.webkit;

class LoaderFromMemory extends Thread {
	String html;
	String baseURL;
	DMWebKitView owner;

	public LoaderFromMemory(String html, String baseURL, DMWebKitView owner) {
		this.html = html;
		this.baseURL = baseURL;
		this.owner = owner;
	}

	public void run() {
		if (html == null || owner == null) return;
		owner.sendMessage(DMWebKitView.loadURLFromString, new String[] { html, baseURL });
	}
}

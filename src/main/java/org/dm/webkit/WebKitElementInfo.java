package org.dm.webkit;

/**
 * What the web view reports of the element under the pointer; filled by the native side.
 */
public class WebKitElementInfo {
	// the link's URL, null off a link
	public String linkURLString = null;
}

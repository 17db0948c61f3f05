package org.dm.webkit.dom;

import org.apache.xerces.dom.DocumentImpl;
import org.dm.webkit.DMWebKitView;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Element;

/**
 * The W3C DOM of the page that a view shows, built from its HTML source; its elements are
 * NodeWrappers. It stays empty while the view has no source.
 */
public class DOMDocument extends DocumentImpl {

	public DOMDocument(DMWebKitView view) {
		String html = view.getHTMLSource();
		if (html != null) {
			new W3CDom().convert(Jsoup.parse(html), this);
		}
	}

	// building the tree creates every element here
	public Element createElementNS(String namespaceURI, String qualifiedName) {
		return new NodeWrapper(this, qualifiedName);
	}

	public Element getBodyElement() {
		return (Element) getElementsByTagName("body").item(0);
	}
}

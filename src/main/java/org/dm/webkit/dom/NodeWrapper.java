/*
 * Page elements are built as NodeWrappers while DOMDocument builds its tree. printNode writes a
 * subtree to standard output, and testNode appends a test paragraph, so two printouts taken before
 * and after differ only by that paragraph.
 */
package org.dm.webkit.dom;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a DOMDocument.
 */
public class NodeWrapper extends ElementImpl {

	public NodeWrapper(DOMDocument document, String tagName) {
		super(document, tagName);
	}

	// prints the subtree, one node a line, indented by depth
	public void printNode() {
		printNode(this, "");
	}

	/**
	 * Only text and element nodes print. Text that is blank after trimming is skipped, so
	 * whitespace between tags adds no lines. Other node kinds, such as comments, are skipped along
	 * with anything beneath them.
	 */
	private static void printNode(Node node, String indent) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			String text = node.getNodeValue().trim();
			if (text.length() > 0)
				System.out.println(indent + text);
			return;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return;
		System.out.println(indent + node.getNodeName());
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			printNode(child, indent + "  ");
		}
	}

	/**
	 * Appends <p>testNode</p> as this element's last child. The document passed must be the one
	 * that owns this node, or the DOM rejects the append.
	 */
	public void testNode(DOMDocument document) {
		Element element = document.createElement("p");
		element.appendChild(document.createTextNode("testNode"));
		appendChild(element);
	}
}

/*
 * Checks rules of DMWebKitView that need no loaded page: hover reports turn into ENTERED and
 * EXITED hyperlink events, out-of-range policy values are replaced, and null or repeated listeners
 * are ignored. JUnit makes a new instance for each test, so every test starts with a fresh view
 * and an empty event list. The list is a synchronized Vector because listener calls arrive on the
 * Swing thread and are read on the test thread.
 */
package org.dm.webkit;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.junit.Test;

/**
 * The rules of DMWebKitView that the browser's jobs rest on.
 */
public class DMWebKitViewRulesTest {
	final WebKitJava view = new WebKitJava();
	final Vector<String> events = new Vector<String>();
	final HyperlinkListener listener = new HyperlinkListener() {
		public void hyperlinkUpdate(HyperlinkEvent e) {
			events.add(e.getEventType() + " " + e.getURL());
		}
	};

	/**
	 * Hands the view a hover report, as the native side would, carrying the given link, or null
	 * for no link.
	 */
	void moveOver(String link) {
		WebKitElementInfo info = new WebKitElementInfo();
		info.linkURLString = link;
		view.mouseDidMoveOverElement(info);
	}

	/**
	 * Posts an empty task to the Swing event thread and waits for it, so listener calls queued
	 * there earlier have run before the assertion.
	 */
	void flushEvents() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Hovering a.example twice gives one ENTERED. Moving to b.example exits a and enters b. The
	 * string that is no URL and the null after it together give a single EXITED for b. Returning
	 * to b then leaving repeats the pair.
	 */
	@Test
	public void enteredAndExitedFollowTheLinkUnderThePointer() throws Exception {
		view.addHyperlinkListener(listener);
		moveOver("http://a.example/");
		moveOver("http://a.example/");
		moveOver("http://b.example/");
		moveOver("not a link");
		moveOver(null);
		moveOver("http://b.example/");
		moveOver(null);
		flushEvents();
		assertEquals("[ENTERED http://a.example/, EXITED http://a.example/, ENTERED http://b.example/,"
				+ " EXITED http://b.example/, ENTERED http://b.example/, EXITED http://b.example/]", events.toString());
	}

	/**
	 * Only values inside the policy range are kept; 5 and -1 both read back as
	 * WEB_VIEW_POLICY_IN_OLD_WINDOW.
	 */
	@Test
	public void policiesOutsideTheRangeFallBackToTheOldWindow() {
		view.setNewWebViewCreatingPolicy(5);
		assertEquals(DMWebKitView.WEB_VIEW_POLICY_IN_OLD_WINDOW, view.getNewWebViewCreatingPolicy());
		view.setNewWebViewCreatingPolicy(-1);
		assertEquals(DMWebKitView.WEB_VIEW_POLICY_IN_OLD_WINDOW, view.getNewWebViewCreatingPolicy());
		view.setNewWebViewCreatingPolicy(DMWebKitView.WEB_VIEW_POLICY_NONE);
		assertEquals(DMWebKitView.WEB_VIEW_POLICY_NONE, view.getNewWebViewCreatingPolicy());
	}

	/**
	 * startURLLoading sends one ACTIVATED event to each registered listener, so a single entry
	 * shows the repeated add was ignored. After the removal the count stays at one.
	 */
	@Test
	public void nullAndDuplicateListenersAreIgnored() throws Exception {
		view.addHyperlinkListener(null);
		view.addHyperlinkListener(listener);
		view.addHyperlinkListener(listener);
		view.startURLLoading("http://a.example/");
		view.removeHyperlinkListener(null);
		flushEvents();
		assertEquals("[ACTIVATED http://a.example/]", events.toString());
		view.removeHyperlinkListener(listener);
		view.startURLLoading("http://b.example/");
		flushEvents();
		assertEquals(1, events.size());
	}
}

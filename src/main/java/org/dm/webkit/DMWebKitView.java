/*
 * Wraps a native WebKit view as an AWT component. Java calls become numbered messages sent through
 * the inherited sendMessage, and some carry an argument array or StringBuffer that the method
 * reads back once the call returns. startURLLoading and mouseDidMoveOverElement turn page events
 * into HyperlinkEvents, which are delivered to registered listeners on the Swing thread. The
 * native library is loaded once when the class initializes, and addNotify registers the view with
 * the native side once its peer exists.
 */
package org.dm.webkit;

import com.apple.eawt.CocoaComponent;

import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.dm.webkit.installer.WebKitInstaller;

public abstract class DMWebKitView extends CocoaComponent {
	/**
	 * Message IDs passed as the first argument of sendMessage to select the native operation;
	 * every value here is distinct.
	 */
	public static final int storeJavaObject = 1;
	public static final int loadURL = 2;
	public static final int resizeFrame = 3;
	public static final int stopLoading = 4;
	public static final int goBack = 5;
	public static final int goForward = 6;
	public static final int updateCursor = 7;
	public static final int runJS = 8;
	public static final int textLarger = 9;
	public static final int textSmaller = 10;
	public static final int search = 11;
	public static final int dispose = 12;
	public static final int ordercallback = 13;
	public static final int loadURLFromString = 14;
	public static final int reload = 15;
	/**
	 * refresh reads this flag, does a one-pixel resize when it is true, and then clears it.
	 */
	protected boolean needResize = false;
	public static final int INIT_WIDTH = 500;
	public static final int INIT_HEIGHT = 420;
	// New web view opening policies
	public static final int WEB_VIEW_POLICY_NONE = 0;
	public static final int WEB_VIEW_POLICY_IN_OLD_WINDOW = 1;
	public static final int WEB_VIEW_POLICY_IN_NEW_WINDOW = 2;
	/**
	 * Listeners kept in registration order without duplicates; the Vector is read on the Swing
	 * thread at dispatch time.
	 */
	Vector hyperlinkListeners = new Vector();
	/**
	 * Link the pointer is currently over, or null; mouseDidMoveOverElement compares against it to
	 * pair EXITED with ENTERED events.
	 */
	URL lastURL = null;
	private String HTMLSource = null;
	/**
	 * Shared by every view and created lazily by getWebKitElementInfo.
	 */
	static WebKitElementInfo webKitElementInfo = null;

	static {
		// Runs loadLibrary once, when the class is first initialized.
		loadLibrary();
	}

	public abstract int createNSView();

	/**
	 * Prefers the path reported by WebKitInstaller when that file exists, else asks the JVM to
	 * find "webkitsample" on the library path; any failure is only printed, so class
	 * initialization still completes.
	 */
	private static void loadLibrary() {
		WebKitInstaller webkitInstaller = new WebKitInstaller();
		String libPath = webkitInstaller.getJNILibLibraryPath();

		File libFile = (libPath == null) ? null : new File(libPath);

		try {
			if (libFile != null && libFile.exists()) {
				System.load(libFile.getCanonicalPath());
			} else {
				System.loadLibrary("webkitsample");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	protected int newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;

	public int getNewWebViewCreatingPolicy() {
		return newWebViewCreatingPolicy;
	}

	/**
	 * Values outside 0..2 fall back to WEB_VIEW_POLICY_IN_OLD_WINDOW, so 5 or -1 are stored as 1,
	 * while 0 (NONE) is kept.
	 */
	public void setNewWebViewCreatingPolicy(int newWebViewCreatingPolicy) {
		this.newWebViewCreatingPolicy = newWebViewCreatingPolicy;
		if (this.newWebViewCreatingPolicy < 0
				|| this.newWebViewCreatingPolicy > WEB_VIEW_POLICY_IN_NEW_WINDOW) {
			this.newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;
		}
	}

	/**
	 * Null and already registered listeners are ignored, so each listener is notified once per
	 * event.
	 */
	public void addHyperlinkListener(HyperlinkListener listener) {
		if (listener == null) return;
		if (!hyperlinkListeners.contains(listener)) {
			hyperlinkListeners.addElement(listener);
		}
	}

	public void removeHyperlinkListener(HyperlinkListener listener) {
		if (listener == null) return;
		if (hyperlinkListeners.contains(listener)) {
			hyperlinkListeners.removeElement(listener);
		}
	}

	// notify only on Swing thread:
	void notifyHyperlinkListeners(HyperlinkEvent event) {
		// Returns early when there are no listeners, skipping invokeLater; inside, each listener's
		// Throwable is caught so one failure does not stop the rest.
		if (hyperlinkListeners == null || hyperlinkListeners.size() < 1) return;

		final HyperlinkEvent evt = event;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < hyperlinkListeners.size(); i++) {
					HyperlinkListener l = (HyperlinkListener) hyperlinkListeners
							.elementAt(i);
					try {
						l.hyperlinkUpdate(evt);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Returns the single static instance, creating it on the first call.
	 */
	public Object getWebKitElementInfo() {
		if (webKitElementInfo == null) {
			webKitElementInfo = new WebKitElementInfo();
		}
		return webKitElementInfo;
	}

	public void addNotify() {
		super.addNotify();
		// Once the peer exists, hands this view to the native side with the storeJavaObject
		// message.
		sendMessage(storeJavaObject, this);
	}

	public void refresh() {
		sendMessage(resizeFrame, this);

		Container c = getParent();
		if (c != null) {
			c.repaint();
		}

		// Growing then shrinking by one pixel, e.g. 500x420 to 501x421 and back, changes the size
		// twice so layout runs although the final size is unchanged.
		if (needResize) {
			// grow and shrink by one pixel to force a relayout
			Dimension cd = this.getSize();
			cd.width++;
			cd.height++;
			this.setSize(cd);
			cd.width--;
			cd.height--;
			this.setSize(cd);

			needResize = false;
		}
	}

	public void sendMessage(int messageID) {
		sendMessage(messageID, null);
	}

	/**
	 * The native runJS handler receives the script and the buffer; the result is whatever it
	 * appended, or an empty string if nothing.
	 */
	public String runJS(String js) {
		StringBuffer sb = new StringBuffer();
		Object[] args = { js, sb };
		sendMessage(runJS, args);
		return sb.toString();
	}

	public void reload() {
		sendMessage(reload);
	}

	public void makeTextLarger() {
		sendMessage(textLarger);
	}

	public void makeTextSmaller() {
		sendMessage(textSmaller);
	}

	/**
	 * One step larger then one step smaller, so the document renders again at its prior text size.
	 */
	protected void reRenderDocument() {
		makeTextLarger();
		makeTextSmaller();
	}

	public void validate() {
		super.validate();
	}

	// also called from finalize():
	public void dispose() {
		sendMessage(dispose);
	}

	protected void orderCallback() {
		sendMessage(ordercallback);
	}

	/**
	 * Runs the runnable on the calling thread; null is ignored.
	 */
	protected void callback(java.lang.Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}

	public boolean runJavaScriptAlertPanelWithMessage(String message) {
		System.out.println("Java runJavaScriptAlertPanelWithMessage " + message);
		return true;
	}

	public String getHTMLSource() {
		return HTMLSource;
	}

	private void clearHTMLSource() {
		HTMLSource = null;
	}

	/**
	 * Clearing first means a null argument leaves no stale source behind.
	 */
	protected void setHTMLSource(String html) {
		clearHTMLSource();
		if (html != null) {
			HTMLSource = new String(html); // create a copy
		}
	}

	/**
	 * Sends the same message as orderCallback, but carries the runnable as the payload.
	 */
	public void invokeFromWebKitThread(java.lang.Runnable runnable) {
		sendMessage(ordercallback, runnable);
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	public static int testCount = 0;

	public boolean searchForString(String stringToFind, boolean forward,
			boolean caseFlag, boolean wrap) {
		// Slot 3 of the flags array is the result: it starts false and is read after sendMessage
		// returns, so it stays false unless the native search handler sets it.
		Object[] args = new Object[2];
		args[0] = stringToFind;
		args[1] = new boolean[4];
		((boolean[]) args[1])[0] = forward;
		((boolean[]) args[1])[1] = caseFlag;
		((boolean[]) args[1])[2] = wrap;
		((boolean[]) args[1])[3] = false;
		sendMessage(search, args);
		return ((boolean[]) args[1])[3];
	}

	public void finishURLLoading() {
		refresh();
	}

	/**
	 * Drops any stored HTML source; a string that fails URL parsing sends no event, otherwise
	 * listeners get ACTIVATED with the parsed URL.
	 */
	public void startURLLoading(String urlStr) {
		if (urlStr == null) return;
		clearHTMLSource();
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (Throwable t) {
			url = null;
		}
		if (url != null)
			notifyHyperlinkListeners(new HyperlinkEvent(this,
					HyperlinkEvent.EventType.ACTIVATED, url));
	}

	public void mouseDidMoveOverElement(Object elementInfoObject) {
		if (!(elementInfoObject instanceof WebKitElementInfo)) return;
		String urlString = ((WebKitElementInfo) elementInfoObject).linkURLString;
		HyperlinkEvent.EventType eventType = null;
		URL url = null;
		if (lastURL != null && urlString == null) {
			// we exited a link
			url = lastURL;
			eventType = HyperlinkEvent.EventType.EXITED;
			lastURL = null;
		} else if (lastURL == null && urlString != null) {
			// we entered a link
			try {
				url = new URL(urlString);
			} catch (Throwable t) {
				url = null;
			}
			lastURL = url;
			if (url != null) eventType = HyperlinkEvent.EventType.ENTERED;
		} else {
			// Reached when both strings are set or both are null. With both null the URL
			// constructor fails, url falls back to the null lastURL and nothing is sent. A link
			// that stops parsing counts as an exit, and staying on the same URL sends nothing.
			try {
				url = new URL(urlString);
			} catch (Throwable t) {
				url = null;
			}
			if (url == null) {
				url = lastURL;
				eventType = HyperlinkEvent.EventType.EXITED;
				lastURL = null;
			} else if (!url.equals(lastURL)) {
				// inform listeners that the previous link is exited
				// and a new link is entered
				notifyHyperlinkListeners(new HyperlinkEvent(this,
						HyperlinkEvent.EventType.EXITED, lastURL));
				lastURL = url;
				eventType = HyperlinkEvent.EventType.ENTERED;
			}
		}
		if (url != null && eventType != null) {
			notifyHyperlinkListeners(new HyperlinkEvent(this, eventType, url));
		}
	}
}

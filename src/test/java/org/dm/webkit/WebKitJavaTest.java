/*
 * End-to-end tests start an HttpServer on a free local port that serves three in-memory resources,
 * then launch the browser once through WebKitJava.main. They drive its single shared view as a
 * user would: typing URLs, clicking history buttons, and moving the real pointer with Robot. They
 * then read back the title, status line, URL field, icon pixels and script results. Page loads
 * finish asynchronously, so tests poll for up to 20 seconds and use the server's per-path hit
 * counts to tell a new load from the page already shown. Because the view is shared, each test
 * first loads the page it needs.
 */
package org.dm.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import javafx.application.Platform;

import org.dm.webkit.installer.WebKitInstaller;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Drives the browser that WebKitJava.main builds, over pages served on 127.0.0.1.
 */
public class WebKitJavaTest {
	/**
	 * Response bodies by request path; the icon PNG is drawn in code at startup.
	 */
	static final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Request count per path, updated on the server's thread. Load checks compare it with a count
	 * read before the load began.
	 */
	static final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	static String base;
	static WebKitJava view;
	/**
	 * The window title read right after startup, before any page has set one.
	 */
	static String startTitle;

	@BeforeClass
	public static void startBrowser() throws Exception {
		// one.html holds a 100px-tall block link at the top and an icon link. It has "Grokker"
		// three times: twice in the first paragraph (once inside <b>) and once in the second. The
		// highlight and DOM tests count these.
		pages.put("/one.html", ("<html><head><title>One</title><link rel='icon' href='icon.png'></head><body>"
				+ "<a href='two.html' style='display:block;height:100px'>two</a>"
				+ "<p>a Grokker b<b>Grokker</b></p><p>Grokker</p></body></html>").getBytes("UTF-8"));
		pages.put("/two.html", "<html><head><title>Two</title></head><body>Second page</body></html>".getBytes("UTF-8"));
		// A solid red 16x16 PNG, so the icon box's centre pixel reads ff0000 while this icon is
		// shown.
		BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = red.getGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 16, 16);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		pages.put("/icon.png", png.toByteArray());
		// Port 0 lets the system pick a free port; base is built from the port it chose.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Every request is counted, including those answered with 404.
				hits.put(path, hits(path) + 1);
				byte[] body = pages.get(path);
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
				// A missing path gets 404 with length -1, which tells HttpServer to send no body.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Builds the browser window. The view is then taken from the static field that main fills.
		WebKitJava.main(new String[0]);
		view = WebKitJava.webKitView;
		startTitle = view.getOwner().getTitle();
	}

	/**
	 * Zero for a path never requested.
	 */
	static int hits(String path) {
		Integer count = hits.get(path);
		return count == null ? 0 : count;
	}

	/**
	 * Polls every 50 ms and fails after 20 s; a condition that throws fails the test at once.
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	// types the URL into the field and sends it, as a user does
	static void type(final String url) throws Exception {
		// Runs on the Swing event thread and waits for it. postActionEvent fires the field's
		// action listeners as pressing Enter would.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.urlStringTextField.setText(url);
				view.urlStringTextField.postActionEvent();
			}
		});
	}

	/**
	 * The count is read before typing, so a page loaded earlier only counts as loaded after a new
	 * request.
	 */
	static void load(String page) throws Exception {
		int before = hits("/" + page);
		type(base + page);
		waitForLoad(page, before);
	}

	/**
	 * Both must hold: the server has seen a new request for the page, and the view holds a
	 * non-null source.
	 */
	static void waitForLoad(final String page, final int before) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return hits("/" + page) > before && view.getHTMLSource() != null;
			}
		});
	}

	/**
	 * String.valueOf turns a null result into "null", which the hover test waits for.
	 */
	static void waitForText(final String expected, final Callable<String> actual) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return expected.equals(String.valueOf(actual.call()));
			}
		});
	}

	static final Callable<String> title = new Callable<String>() {
		public String call() {
			return view.getOwner().getTitle();
		}
	};
	static final Callable<String> urlField = new Callable<String>() {
		public String call() {
			return view.urlStringTextField.getText();
		}
	};
	static final Callable<String> status = new Callable<String>() {
		public String call() {
			return view.statusMessageLabel.getText();
		}
	};
	static final Callable<String> buttons = new Callable<String>() {
		public String call() {
			return view.backButton.isEnabled() + " " + view.forwardButton.isEnabled();
		}
	};

	/**
	 * Wraps runJS so waitForText can poll a script's result.
	 */
	static Callable<String> js(final String script) {
		return new Callable<String>() {
			public String call() {
				return view.runJS(script);
			}
		};
	}

	/**
	 * Swaps System.out for a buffer while the runnable runs and restores it even if the runnable
	 * throws. Output from other threads during that time is caught as well.
	 */
	static String printed(Runnable runnable) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			runnable.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Paints the icon box into a fresh 20x20 image on the Swing thread and returns the centre
	 * pixel as hex without alpha. IconHolder draws an icon at offset 2 and size 16, so (10,10)
	 * lies inside the drawn icon.
	 */
	static final Callable<String> icon = new Callable<String>() {
		public String call() throws Exception {
			final BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					view.iconHolder.paint(image.getGraphics());
				}
			});
			return Integer.toHexString(image.getRGB(10, 10) & 0xffffff);
		}
	};

	@Test
	public void typedURLLoadsThePage() throws Exception {
		// An error is set first so the test can check that loading a page clears the status line.
		view.setError("old error");
		load("one.html");
		waitForText("One", title);
		assertEquals("Simple Java web browser", startTitle);
		assertEquals(base + "one.html", view.urlStringTextField.getText());
		assertEquals("", view.statusMessageLabel.getText());
		assertTrue(view.getHTMLSource().contains("a Grokker b"));
	}

	@Test
	public void badHostShowsTheErrorAndItsURL() throws Exception {
		// The status must hold some text, then a space, then the URL; the message before the URL
		// is not checked.
		type("http://no-such-host.invalid/page");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				String status = view.statusMessageLabel.getText();
				return status.length() > "http://no-such-host.invalid/page".length()
						&& status.endsWith(" http://no-such-host.invalid/page");
			}
		});
	}

	@Test
	public void historyButtonsAndReload() throws Exception {
		load("one.html");
		load("two.html");
		// After one.html then two.html, back is enabled and forward is not: "true false".
		waitForText("true false", buttons);
		view.backButton.doClick();
		waitForText(base + "one.html", urlField);
		// Forward is polled on its own rather than assumed from the URL field's change.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.forwardButton.isEnabled();
			}
		});
		view.forwardButton.doClick();
		waitForText(base + "two.html", urlField);
		// Reload must cause a fresh request to the server, not just redraw.
		int before = hits("/two.html");
		view.reload();
		waitForLoad("two.html", before);
	}

	@Test
	public void hoveringALinkShowsItsURL() throws Exception {
		final Vector<String> events = new Vector<String>();
		HyperlinkListener listener = new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				events.add(e.getEventType() + " " + e.getURL());
			}
		};
		view.addHyperlinkListener(listener);
		load("one.html");
		Point corner = view.getLocationOnScreen();
		Robot robot = new Robot();
		// Both points fall on the block link, which is 100px tall at the top of the page; two
		// moves make sure a move event lands inside the page. The later point at y+200 lies below
		// the link.
		robot.mouseMove(corner.x + 20, corner.y + 20);
		robot.mouseMove(corner.x + 30, corner.y + 30);
		waitForText(base + "two.html", status);
		robot.mouseMove(corner.x + 30, corner.y + 200);
		// Off the link the status reads as "null", whether the label text is null or the word
		// itself.
		waitForText("null", status);
		// Flushes hyperlink events queued on the Swing thread before the list is read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		view.removeHyperlinkListener(listener);
		// One ACTIVATED for loading one.html, then one ENTERED and EXITED pair for the link; the
		// second move over the same link adds nothing.
		assertEquals("[ACTIVATED " + base + "one.html, ENTERED " + base + "two.html, EXITED " + base + "two.html]",
				events.toString());
	}

	@Test
	public void pageIconLandsInTheIconBox() throws Exception {
		load("two.html");
		// two.html names no icon, so /favicon.ico is fetched and gets 404, leaving the box blank
		// (ffffff).
		waitForText("ffffff", icon);
		load("one.html");
		waitForText("ff0000", icon);
		// bytes that are no image leave no icon
		view.setURLIcon(ByteBuffer.wrap("no image".getBytes()));
		assertEquals("ffffff", icon.call());
		JPanel panel = new JPanel();
		// Setting the same container twice must still leave the icon box in it only once.
		view.setContainerForIconHolder(panel);
		view.setContainerForIconHolder(panel);
		assertEquals(1, panel.getComponentCount());
		assertEquals(view.iconHolder, panel.getComponent(0));
	}

	@Test
	public void loadFromStringResolvesLinksUnderTheBase() throws Exception {
		// The base makes the relative href resolve to the served two.html. The script returns ''
		// until the element exists.
		view.loadFromString("<a id='link' href='two.html'>two</a>", base);
		waitForText(base + "two.html", js("document.getElementById('link') ? document.getElementById('link').href : ''"));
	}

	@Test
	public void runJSAndAlert() throws Exception {
		load("two.html");
		assertEquals("3", view.runJS("1+2"));
		// A script error gives an empty answer rather than an exception.
		assertEquals("", view.runJS("undefinedName.call()"));
		String out = printed(new Runnable() {
			public void run() {
				view.runJS("alert('hello')");
			}
		});
		assertTrue(out.contains("Java runJavaScriptAlertPanelWithMessage hello"));
	}

	@Test
	public void searchFindsPresentWordsOnly() throws Exception {
		load("one.html");
		assertTrue(view.searchForString("Grokker", true, true, true));
		assertFalse(view.searchForString("Absent", true, true, true));
	}

	@Test
	public void highlightColoursEveryOccurrence() throws Exception {
		load("one.html");
		// An empty word must add no <font> elements.
		view.highlightWord("");
		assertEquals("0", view.runJS("document.getElementsByTagName('font').length"));
		view.highlightWord("Grokker");
		// Three font elements: two from the first paragraph, including the one inside <b>, and one
		// from the second.
		assertEquals("3", view.runJS("document.getElementsByTagName('font').length"));
		// a quote and a backslash stay inside the script's string
		view.loadFromString("<p>it's C:\\dir</p>", null);
		waitForText("it's C:\\dir", js("document.body ? document.body.textContent : ''"));
		// The Java literal is the text it's C:\dir, so the highlight script must keep both the
		// quote and the backslash inside its string.
		view.highlightWord("it's C:\\dir");
		assertEquals("it's C:\\dir", view.runJS("document.getElementsByTagName('font')[0].textContent"));
	}

	@Test
	public void textLargerAndSmaller() throws Exception {
		load("two.html");
		String size = "parseFloat(getComputedStyle(document.body).fontSize)";
		// Each step scales by 1.2. One step up gives normal×1.2, two down give normal/1.2, and the
		// last step up returns the view to normal for later tests.
		double normal = Double.parseDouble(view.runJS(size));
		view.makeTextLarger();
		assertEquals(normal * 1.2, Double.parseDouble(view.runJS(size)), 0.01);
		view.makeTextSmaller();
		view.makeTextSmaller();
		assertEquals(normal / 1.2, Double.parseDouble(view.runJS(size)), 0.01);
		view.makeTextLarger();
	}

	@Test
	public void newWindowPolicies() throws Exception {
		load("one.html");
		// Frame count before opening, so a new browser window shows up as one more frame at index
		// frames.
		final int frames = Frame.getFrames().length;
		int before = hits("/two.html");
		view.setNewWebViewCreatingPolicy(DMWebKitView.WEB_VIEW_POLICY_NONE);
		view.runJS("window.open('two.html')");
		// Under NONE no load should start; after a fixed 1 s wait, two.html must have had no new
		// request.
		Thread.sleep(1000);
		assertEquals(before, hits("/two.html"));
		view.setNewWebViewCreatingPolicy(DMWebKitView.WEB_VIEW_POLICY_IN_NEW_WINDOW);
		view.runJS("window.open('two.html')");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Frame.getFrames().length == frames + 1 && "Two".equals(Frame.getFrames()[frames].getTitle());
			}
		});
		// Closes the extra window so it does not remain open for later tests.
		Frame.getFrames()[frames].dispose();
		view.setNewWebViewCreatingPolicy(DMWebKitView.WEB_VIEW_POLICY_IN_OLD_WINDOW);
		view.runJS("window.open('two.html')");
		// before was read ahead of both earlier opens. NONE made no request, but the NEW_WINDOW
		// open did, so this wait may pass on that earlier request. The title check is what
		// confirms this view now shows Two.
		waitForLoad("two.html", before);
		waitForText("Two", title);
		// Leaves the policy at NONE, so later window.open calls open nothing.
		view.setNewWebViewCreatingPolicy(DMWebKitView.WEB_VIEW_POLICY_NONE);
	}

	@Test
	public void invokeFromWebKitThreadRunsOnTheViewsThread() throws Exception {
		final Vector<Boolean> ran = new Vector<Boolean>();
		// The runnable must run on the JavaFX application thread, which is where the web view
		// runs.
		view.invokeFromWebKitThread(new Runnable() {
			public void run() {
				ran.add(Platform.isFxApplicationThread());
			}
		});
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ran.size() == 1;
			}
		});
		assertTrue(ran.get(0));
	}

	@Test
	public void testDOMPrintsTheTreeBeforeAndAfterTestNode() throws Exception {
		load("one.html");
		String out = printed(new Runnable() {
			public void run() {
				view.testDOM();
			}
		});
		// Each tree dump begins with an html line. Splitting on it gives the text before the first
		// dump, then the two dumps.
		String[] dumps = out.split("\nhtml\n");
		assertEquals(3, dumps.length);
		assertTrue(dumps[1].contains("\n  body\n    a\n      two\n    p\n      a Grokker b\n      b\n        Grokker\n"));
		assertFalse(dumps[1].contains("testNode"));
		// The second dump equals the first plus the test paragraph as the root's last child, one
		// level deep.
		assertEquals(dumps[1] + "\n  p\n    testNode\n", dumps[2]);
		// with no page, both print their null line and end
		final WebKitJava empty = new WebKitJava();
		assertEquals("Test DOM. rootElement null\nTest DOM. bodyElement null\n", printed(new Runnable() {
			public void run() {
				empty.testDOM();
				empty.testDOM1();
			}
		}));
	}

	@Test
	public void installerCopiesTheLibraryResource() throws Exception {
		// Relies on a resource beside WebKitInstaller, named by
		// System.mapLibraryName("webkitsample"), that holds this text.
		String path = new WebKitInstaller().getJNILibLibraryPath();
		assertEquals("not a real library\n", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
	}

	@Test
	public void noRestartOutsideAJar() {
		assertFalse(WebKitJava.restartForApplet());
	}
}

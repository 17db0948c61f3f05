/*
 * Stand-in for Apple's com.apple.eawt.CocoaComponent and the native Cocoa WebKit view behind it
 * (the webkitsample library), which this host lacks. It hands each message on to a JavaFX WebView
 * shown in this panel, and calls the stored Java object back by name, as the native side does.
 */
package com.apple.eawt;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.util.Callback;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The library's CocoaComponent is a heavyweight AWT Canvas whose peer calls createNSView to get
 * the native view that sendMessage reaches. This stub instead is a JFXPanel that never calls
 * createNSView and carries out each message itself on the JavaFX thread.
 */
public abstract class CocoaComponent extends JFXPanel {
	// the view made last, which a request for a new window loads into
	private static CocoaComponent made;
	private WebView webView;
	private Object javaObject;

	public CocoaComponent() {
		Platform.setImplicitExit(false);
		made = this;
		onFXThread(new Runnable() {
			public void run() {
				webView = new WebView();
				setScene(new Scene(webView));
				listen(webView.getEngine());
			}
		});
	}

	public abstract int createNSView();

	public final void sendMessage(final int messageID, final Object message) {
		FutureTask<Object> task = new FutureTask<Object>(new Runnable() {
			public void run() {
				carryOut(messageID, message);
			}
		}, null);
		onFXThread(task);
		// runJS (8) and search (11) answer in their message, read right after this returns
		if ((messageID == 8 || messageID == 11) && !Platform.isFxApplicationThread()) {
			try {
				task.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void onFXThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	private void carryOut(int messageID, Object message) {
		WebEngine engine = webView.getEngine();
		switch (messageID) {
		case 1: // storeJavaObject
			javaObject = message;
			break;
		case 2: // loadURL
			engine.load((String) message);
			break;
		case 4: // stopLoading
			engine.getLoadWorker().cancel();
			break;
		case 5: // goBack
			engine.getHistory().go(-1);
			break;
		case 6: // goForward
			engine.getHistory().go(1);
			break;
		case 8: { // runJS
			Object[] args = (Object[]) message;
			try {
				Object result = engine.executeScript((String) args[0]);
				if (result != null && !"undefined".equals(result)) {
					((StringBuffer) args[1]).append(result);
				}
			} catch (JSException e) {
				// a script error leaves the answer empty
			}
			break;
		}
		case 9: // textLarger
			webView.setFontScale(webView.getFontScale() * 1.2);
			break;
		case 10: // textSmaller
			webView.setFontScale(webView.getFontScale() / 1.2);
			break;
		case 11: { // search
			Object[] args = (Object[]) message;
			boolean[] flags = (boolean[]) args[1];
			JSObject window = (JSObject) engine.executeScript("window");
			flags[3] = Boolean.TRUE.equals(window.call("find", args[0], flags[1], !flags[0], flags[2]));
			break;
		}
		case 12: // dispose
			engine.load(null);
			break;
		case 13: // ordercallback
			callBack("callback", message);
			break;
		case 14: { // loadURLFromString
			String[] args = (String[]) message;
			engine.loadContent(args[1] == null ? args[0] : "<base href=\"" + args[1] + "\">" + args[0]);
			break;
		}
		case 15: // reload
			engine.reload();
			break;
		default: // resizeFrame, updateCursor: layout and cursor are the toolkit's
			break;
		}
	}

	// calls the stored object's method of that name, as the native side does over JNI
	private Object callBack(String name, Object... args) {
		for (Class<?> c = javaObject == null ? null : javaObject.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					try {
						method.setAccessible(true);
						return method.invoke(javaObject, args);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
	}

	// reads the page's icon off the FX thread, then ends the load on it
	private void readIcon(final String location, final String href) {
		new Thread() {
			public void run() {
				ByteBuffer icon = null;
				try {
					URL url = href != null ? new URL(href)
							: location.startsWith("http") ? new URL(new URL(location), "/favicon.ico") : null;
					if (url != null) {
						InputStream in = url.openStream();
						icon = ByteBuffer.wrap(in.readAllBytes());
						in.close();
					}
				} catch (Exception e) {
					// no icon
				}
				final ByteBuffer bytes = icon;
				Platform.runLater(new Runnable() {
					public void run() {
						callBack("setURLIcon", bytes);
						callBack("finishURLLoading");
					}
				});
			}
		}.start();
	}

	private void listen(final WebEngine engine) {
		final WebHistory history = engine.getHistory();
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			public void changed(ObservableValue<? extends Worker.State> value, Worker.State old, Worker.State state) {
				if (state == Worker.State.SCHEDULED) {
					callBack("startURLLoading", engine.getLocation());
				} else if (state == Worker.State.SUCCEEDED) {
					callBack("setHTMLSource", engine.executeScript("document.documentElement.outerHTML"));
					readIcon(engine.getLocation(), (String) engine.executeScript(
							"(function(){var l = document.querySelector('link[rel~=icon]'); return l ? l.href : null})()"));
				} else if (state == Worker.State.FAILED) {
					Throwable error = engine.getLoadWorker().getException();
					callBack("errorOccurred", error == null ? "Load failed" : error.getMessage(), engine.getLocation());
				}
			}
		});
		engine.titleProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> value, String old, String title) {
				callBack("setURLTitle", title);
			}
		});
		history.currentIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> value, Number old, Number index) {
				callBack("setBackButtonEnable", index.intValue() > 0);
				callBack("setForwardButtonEnable", index.intValue() < history.getEntries().size() - 1);
			}
		});
		engine.setOnAlert(new EventHandler<WebEvent<String>>() {
			public void handle(WebEvent<String> event) {
				callBack("runJavaScriptAlertPanelWithMessage", event.getData());
			}
		});
		engine.setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>() {
			public WebEngine call(PopupFeatures features) {
				Object policy = callBack("getNewWebViewCreatingPolicy");
				if (Integer.valueOf(1).equals(policy)) { // WEB_VIEW_POLICY_IN_OLD_WINDOW
					return engine;
				}
				if (Integer.valueOf(2).equals(policy)) { // WEB_VIEW_POLICY_IN_NEW_WINDOW
					callBack("createNewWebKit");
					return made.webView.getEngine();
				}
				return null;
			}
		});
		webView.setOnMouseMoved(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				Object link = engine.executeScript("(function(e){while (e && !e.href) e = e.parentElement; return e ? e.href : null})"
						+ "(document.elementFromPoint(" + event.getX() + "," + event.getY() + "))");
				Object info = callBack("getWebKitElementInfo");
				try {
					info.getClass().getField("linkURLString").set(info, link instanceof String ? link : null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				callBack("mouseDidMoveOverElement", info);
			}
		});
	}
}

package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mypack.zzz;

import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the browser with the Java plug-in, the applet's host. It creates mypack.zzz with
 * its parameters, code base and page address, calls init() and start(), then reads one call a
 * line from standard input, "method [json args]", runs that public method of the applet and
 * prints what it returns. A JSON object or array argument reaches the applet as a JSObject.
 * What the applet asks to show (javascript: URLs) is printed as "showDocument: ...".
 *
 * Usage: Browser CODE_BASE_URL PAGE [name=value ...], e.g. http://127.0.0.1:8085/edt/ index.html?id=1
 * The token's certificate serial is the system property aisa.token.cert.
 */
public class Browser implements AppletStub, AppletContext {
	static {
		// the page's javascript: URLs, which the plug-in hands to the browser
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) {
				throw new UnsupportedOperationException(url.toString());
			}
		});
	}

	/** A JavaScript object or array of the page. */
	public static class Js extends JSObject {
		private final Object value;

		public Js(Object value) {
			this.value = value;
		}

		public Object getMember(String name) {
			Object member = ((JSONObject) value).opt(name);
			return member == JSONObject.NULL ? null : member;
		}

		public String toString() {
			if (!(value instanceof JSONArray)) return value.toString();
			List<String> items = new ArrayList<String>();
			for (Object item : (JSONArray) value)
				items.add(String.valueOf(item));
			return String.join(",", items);
		}

		public Object call(String name, Object... args) {
			throw new UnsupportedOperationException(name);
		}

		public Object eval(String script) {
			throw new UnsupportedOperationException(script);
		}

		public void setMember(String name, Object member) {
			throw new UnsupportedOperationException(name);
		}

		public void removeMember(String name) {
			throw new UnsupportedOperationException(name);
		}

		public Object getSlot(int index) {
			throw new UnsupportedOperationException();
		}

		public void setSlot(int index, Object member) {
			throw new UnsupportedOperationException();
		}
	}

	private final URL codeBase;
	private final URL page;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final List<String> shown = new ArrayList<String>();

	public Browser(String codeBase, String page, String... parameters) throws MalformedURLException {
		this.codeBase = new URL(codeBase);
		this.page = new URL(this.codeBase, page);
		for (String parameter : parameters)
			this.parameters.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
	}

	public zzz open() {
		zzz applet = new zzz();
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

	/** Runs one line "method [json args]" on the applet and answers what it returns. */
	public static Object call(Object applet, String line) throws Exception {
		String name = line.trim().split("\\s+", 2)[0];
		JSONArray args = new JSONArray(line.trim().length() > name.length() ? line.trim().substring(name.length()) : "[]");
		for (Method method : applet.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
			Object[] values = new Object[args.length()];
			for (int i = 0; i < values.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				Object arg = args.get(i);
				values[i] = arg instanceof JSONObject || arg instanceof JSONArray ? new Js(arg)
						: type == int.class ? args.getInt(i) : type == long.class ? args.getLong(i)
						: type == boolean.class ? args.getBoolean(i) : arg == JSONObject.NULL ? null : arg.toString();
			}
			Object result = method.invoke(applet, values);
			return method.getReturnType() == void.class ? "done" : result;
		}
		throw new NoSuchMethodException(name + " with " + args.length() + " argument(s)");
	}

	public static void main(String[] args) throws Exception {
		Browser browser = new Browser(args[0], args[1], java.util.Arrays.copyOfRange(args, 2, args.length));
		zzz applet = browser.open();
		System.out.println("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty()) continue;
			try {
				System.out.println("=> " + call(applet, line));
			} catch (InvocationTargetException e) {
				System.out.println("=> error: " + e.getCause());
			} catch (Exception e) {
				System.out.println("=> error: " + e);
			}
		}
		System.exit(0);
	}

	/** What the applet asked the page to show, in order. */
	public List<String> getShown() {
		return shown;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
		shown.add(url.toString());
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}

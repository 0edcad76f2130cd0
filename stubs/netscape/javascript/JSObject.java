/*
 * Stand-in for the browser Java Plug-in's LiveConnect netscape.javascript.JSObject, which went away
 * with the Plug-in: a script object of the applet's page, with the members that the applet calls.
 * The host (here the example page in stubs/page) hands in the page's window with setWindow.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	private static volatile JSObject window;

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	public abstract Object getSlot(int index) throws JSException;

	/**
	 * Ignores the applet argument, unlike the Java Plug-in, which returns the window of that
	 * applet's own page.
	 */
	public static JSObject getWindow(Applet applet) throws JSException {
		if (window == null) {
			throw new JSException("The applet has no page");
		}
		return window;
	}

	public static void setWindow(JSObject pageWindow) {
		window = pageWindow;
	}
}

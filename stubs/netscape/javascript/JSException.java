/*
 * Stand-in for the browser Java Plug-in's LiveConnect netscape.javascript.JSException,
 * which went away with the Plug-in: thrown when a call into the page's script fails.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}

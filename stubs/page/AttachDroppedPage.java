/*
 * Does the web page's part for the applet, where no browser runs applets now: puts CUFAttachDropped in
 * a window, hands the page's window to the LiveConnect stand-in, answers CUF_getAttachDroppedConfig and
 * prints what CUF_attachDroppedResults gets, then calls process() as the page's drop handler does.
 * Start: java --limit-modules java.se,jdk.httpserver -cp target/classes page.AttachDroppedPage <serverUrl> <path>...
 */
package page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JFrame;

import com.talrarex.applets.CUFAttachDropped;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AttachDroppedPage extends ScriptObject {

	/** The arguments of each CUF_attachDroppedResults call: status, message, fileIds, jsFunction. */
	public final BlockingQueue<List<Object>> results = new LinkedBlockingQueue<List<Object>>();

	private final JSObject config;

	public AttachDroppedPage(Map<String, Object> config) {
		super(Collections.<String, Object>emptyMap(), Collections.emptyList());
		this.config = new ScriptObject(config, Collections.emptyList());
	}

	/** The page's settings for the dropped paths: sURL given, every other member from a system property. */
	public static Map<String, Object> config(String sURL, String... paths) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("sURL", sURL);
		String[][] strings = { { "sDocClassName", "Dokument" }, { "sProcessId", "1" }, { "sActivityId", "1" },
				{ "sAcceptedFileExts", "" }, { "sDescription", "Opis dokumentu" }, { "sHmMapping", "brak" },
				{ "sUploader", "admin" }, { "sJsFunction", "refreshDocuments" } };
		for (String[] member : strings) {
			config.put(member[0], System.getProperty(member[0], member[1]));
		}
		String[][] booleans = { { "bEnableFile", "true" }, { "bEnableDir", "true" },
				{ "bEnableMultipleAdd", "true" }, { "bNewVersion", "false" } };
		for (String[] member : booleans) {
			config.put(member[0], Boolean.valueOf(System.getProperty(member[0], member[1])));
		}
		List<Object> files = new ArrayList<Object>();
		for (String path : paths) {
			files.add(new ScriptObject(Collections.<String, Object>singletonMap("mozFullPath", path),
					Collections.emptyList()));
		}
		config.put("noOfFiles", Integer.valueOf(files.size()));
		config.put("files", new ScriptObject(Collections.<String, Object>emptyMap(), files));
		return config;
	}

	@Override
	public Object call(String methodName, Object... args) throws JSException {
		if ("CUF_getAttachDroppedConfig".equals(methodName)) {
			return config;
		}
		if ("CUF_attachDroppedResults".equals(methodName)) {
			System.out.println(args[0] + " | " + args[1] + " | " + args[2] + " | " + args[3]);
			results.add(Arrays.asList(args));
			return null;
		}
		return super.call(methodName, args);
	}

	public static void main(String[] args) {
		JSObject.setWindow(new AttachDroppedPage(config(args[0], Arrays.copyOfRange(args, 1, args.length))));
		CUFAttachDropped applet = new CUFAttachDropped();
		applet.init();
		applet.start();
		JFrame frame = new JFrame("CUFAttachDropped");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(200, 100);
		frame.setVisible(true);
		applet.process();
	}
}

/** A plain script object of the page: named members and numbered slots. */
class ScriptObject extends JSObject {

	private final Map<String, Object> members;
	private final List<Object> slots;

	ScriptObject(Map<String, Object> members, List<Object> slots) {
		this.members = members;
		this.slots = slots;
	}

	@Override
	public Object call(String methodName, Object... args) throws JSException {
		throw new JSException(methodName + " is not a function");
	}

	@Override
	public Object getMember(String name) throws JSException {
		return members.get(name);
	}

	@Override
	public Object getSlot(int index) throws JSException {
		return slots.get(index);
	}
}

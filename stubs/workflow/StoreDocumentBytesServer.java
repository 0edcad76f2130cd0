/*
 * Stand-in for the workflow server, which can't be had here: it serves CUF.StoreDocumentBytes.customServlet
 * alone. Each POSTed body is stored as <folder>/<processId>/<id>-<fileName> and its id (1, 2, 3, ...) is
 * answered, or -1 when processId, docClassName or fileName is empty or the file can't be written.
 */
package workflow;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StoreDocumentBytesServer implements HttpHandler {

	private final File folder;
	private int nextId = 1;

	public StoreDocumentBytesServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/CUF.StoreDocumentBytes.customServlet", new StoreDocumentBytesServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + ", storing under " + args[1]);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String processId = query.get("processId");
		String fileName = query.get("fileName");
		String answer = "-1";

		if (!isEmpty(processId) && !isEmpty(query.get("docClassName")) && !isEmpty(fileName)) {
			try {
				File dir = new File(folder, processId);
				dir.mkdirs();
				long size = Files.copy(exchange.getRequestBody(), new File(dir, nextId + "-" + fileName).toPath());
				System.out.println("id=" + nextId + " processId=" + processId + " activityId=" + query.get("activityId")
						+ " docClassName=" + query.get("docClassName") + " fileName=" + fileName + " size=" + size
						+ " description=" + query.get("description") + " uploader=" + query.get("uploader")
						+ " newVersion=" + query.get("newVersion") + " hmMapping=" + query.get("hmMapping"));
				answer = String.valueOf(nextId++);
			} catch (Exception e) {
				System.out.println("Not stored: " + fileName + ": " + e);
			}
		}

		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}

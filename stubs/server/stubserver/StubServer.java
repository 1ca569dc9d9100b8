/*
 * STAND-IN for the company's dispatch server (the "device bridge"), which can't be had here.
 * A small HTTP server on 127.0.0.1 that speaks the app's XML protocol: one endpoint (the path of
 * AppConfig.serverUrl), the raw POST body <ETMDMP V='2.0.1'><REQUEST .../></ETMDMP>, dispatched on the
 * request's root tag, answered with <ETMDMP V="2.0.1"><REPLY .../></ETMDMP> (HTTP 200, never a redirect).
 * It answers from its own state: a data file given at start (see sample-data.xml) plus what the app
 * sends. It prints one line per request and appends each request to submissions.log in its output folder.
 *
 *   java -cp target/test-classes stubserver.StubServer [--port 8080] [--data stubs/server/sample-data.xml] [--out target/stub-server]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

public class StubServer {

	public static final String PATH = "/bridge/DeviceBridgeServlet";

	private final HttpServer http;
	private final Bridge bridge;
	private final File out;

	public StubServer(int port, File data, File out) throws Exception {
		this.out = out;
		out.mkdirs();
		bridge = new Bridge(data, out);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PATH, this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
	}

	public static void main(String[] args) throws Exception {
		int port = 8080;
		File data = new File("stubs/server/sample-data.xml");
		File out = new File("target/stub-server");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--data")) data = new File(args[i + 1]);
			else if (args[i].equals("--out")) out = new File(args[i + 1]);
		}
		StubServer server = new StubServer(port, data, out);
		server.start();
		System.out.println("stand-in server: " + server.url() + "  (data " + data + ", submissions in " + out + ")");
	}

	public StubServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
	}

	/** The server's state, for a caller in the same process (a test) to look at or change. */
	public Bridge bridge() {
		return bridge;
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String request = new String(body, StandardCharsets.UTF_8);
		String reply;
		try {
			Element req = Xml.parseRequest(request);
			synchronized (bridge) {
				reply = bridge.answer(req, request);
			}
		} catch (Exception e) {
			System.out.println("!! bad request: " + e + " : " + request);
			reply = Xml.error("ERR", "Bad request", String.valueOf(e.getMessage()), "-1");
		}
		log(request);
		byte[] bytes = ("<ETMDMP V=\"2.0.1\">" + reply + "</ETMDMP>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private synchronized void log(String request) {
		try {
			String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
			Files.write(new File(out, "submissions.log").toPath(),
					(stamp + " " + request.replace('\u007f', '|') + "\n").getBytes(StandardCharsets.UTF_8),
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("!! cannot write submissions.log: " + e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
		return buf.toByteArray();
	}
}

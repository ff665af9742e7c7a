/*
 * Replacement of the app's backend (not available here): a small HTTPS server on this machine.
 * It serves POST /<context>/apis (form parameters), POST /<context>/uploadfile (multipart) and
 * GET /<context>/thumbals/<name>, with a Catalog per context and sessions kept by the
 * JSESSIONID cookie. Its key store is stubs/stub.p12 (password "stubstore", CN=localhost).
 *
 * Run: java -cp ... backend.StubServer [port]
 */
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	public static final String KEY_STORE = "stubs/stub.p12";
	public static final String SEED = "stubs/backend/seed.json";
	private static final char[] PASSWORD = "stubstore".toCharArray();

	private final HttpsServer server;
	private final String seed;
	private final Map<String, Catalog> catalogs = new ConcurrentHashMap<>();
	private final Map<String, Catalog.Session> sessions = new ConcurrentHashMap<>();
	private final Set<String> loggedNicks = Collections.synchronizedSet(new HashSet<>());

	public StubServer(int port) throws Exception {
		seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			store.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::serve);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The state of a context, made from the seed on its first request. */
	public Catalog catalog(String context) {
		return catalogs.computeIfAbsent(context, c -> new Catalog(seed, loggedNicks));
	}

	private void serve(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		byte[] body = read(exchange.getRequestBody());
		try {
			if (path.length == 4 && path[2].equals("thumbals") && catalog(path[1]).image(path[3]) != null) {
				exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
				send(exchange, 200, catalog(path[1]).image(path[3]));
				return;
			}
			if (path.length != 3 || !(path[2].equals("apis") || path[2].equals("uploadfile"))) {
				send(exchange, 404, new byte[0]);
				return;
			}
			Catalog catalog = catalog(path[1]);
			Catalog.Session session = session(exchange);
			Map<String, String> params = new HashMap<>();
			decode(exchange.getRequestURI().getRawQuery(), params);
			byte[] file = null;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) file = multipart(body, type.substring(type.indexOf("boundary=") + 9), params);
			else decode(new String(body, StandardCharsets.UTF_8), params);
			JsonObject answer = path[2].equals("apis") ? catalog.handle(session, params) : catalog.upload(session, params, file);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			send(exchange, 200, Catalog.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 200, "{\"result\":\"REQUEST_ERROR\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private Catalog.Session session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String id = null;
		if (cookie != null) for (String part : cookie.split(";")) {
			if (part.trim().startsWith("JSESSIONID=")) id = part.trim().substring(11);
		}
		if (id == null || !sessions.containsKey(id)) {
			id = UUID.randomUUID().toString();
			sessions.put(id, new Catalog.Session());
		}
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return sessions.get(id);
	}

	private static void decode(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Puts the text parts into params and returns the bytes of the file part. */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> params) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (String part : text.split("--" + boundary)) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end);
			String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			int name = head.indexOf("name=\"");
			if (name < 0) continue;
			String key = head.substring(name + 6, head.indexOf('"', name + 6));
			if (head.contains("filename=")) file = content.getBytes(StandardCharsets.ISO_8859_1);
			else params.put(key, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return file;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Backend replacement on https://localhost:" + server.getPort() + "/<context>/apis");
	}
}

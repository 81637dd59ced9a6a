/*
 * Stand-in base for the remote REST services the taps and targets talk to (CRM, form app,
 * directory, analytics), which can't be had here. A loopback JDK HttpServer that keeps its state
 * in one JSON document, saved to <dir>/state.json when a directory is given, and answers from it.
 */
package stubs.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;

public abstract class StandIn implements HttpHandler {

	private static final Logger LOGGER = Logger.getLogger(StandIn.class.getName());

	protected JSONObject state = new JSONObject();
	private final File stateFile;
	private HttpServer server;
	private long nextId = System.currentTimeMillis() * 1000;

	protected StandIn(File dir) throws IOException {
		this.stateFile = dir == null ? null : new File(dir, "state.json");
		if (stateFile != null && stateFile.isFile()) {
			state = new JSONObject(Files.readString(stateFile.toPath()));
		}
	}

	/** Serves on 127.0.0.1:port (0 picks a free port) and returns the base URL, ending with "/". */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public JSONObject getState() {
		return state;
	}

	protected abstract void serve(HttpExchange ex, String path, Map<String, String> query) throws Exception;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				serve(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
				save();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "request failed " + ex.getRequestURI(), e);
			send(ex, 500, "application/json", new JSONObject().put("code", "INTERNAL_ERROR").put("message", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	protected synchronized String newId() {
		return String.valueOf(++nextId);
	}

	private void save() throws IOException {
		if (stateFile != null) {
			stateFile.getParentFile().mkdirs();
			Files.writeString(stateFile.toPath(), state.toString(1));
		}
	}

	protected static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	protected static byte[] body(HttpExchange ex) throws IOException {
		return ex.getRequestBody().readAllBytes();
	}

	protected static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			ex.getResponseBody().write(data);
		}
	}

	protected static void json(HttpExchange ex, int code, Object json) throws IOException {
		send(ex, code, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Parts of a multipart/form-data body, by field name. */
	protected static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		byte[] data = body(ex);
		String text = new String(data, StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new LinkedHashMap<>();
		int pos = text.indexOf(boundary);
		while (pos >= 0) {
			int headStart = pos + boundary.length() + 2;
			int headEnd = text.indexOf("\r\n\r\n", headStart);
			int next = text.indexOf("\r\n" + boundary, headEnd);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = text.substring(headStart, headEnd);
			int n = head.indexOf("name=\"");
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			parts.put(name, text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
			pos = next + 2;
		}
		return parts;
	}

	/** Rows of a CSV text, the header row first. */
	static List<List<String>> readCsv(String csv) throws IOException {
		List<List<String>> rows = new ArrayList<>();
		try (CSVParser parser = CSVFormat.DEFAULT.parse(new StringReader(csv.startsWith("\uFEFF") ? csv.substring(1) : csv))) {
			for (CSVRecord rec : parser) {
				List<String> row = new ArrayList<>();
				rec.forEach(row::add);
				rows.add(row);
			}
		}
		return rows;
	}

	static String writeCsv(List<List<String>> rows) throws IOException {
		StringWriter out = new StringWriter();
		try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
			for (List<String> row : rows) {
				printer.printRecord(row);
			}
		}
		return out.toString();
	}

	protected static byte[] zip(String entryName, String content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** Text of the first entry of a ZIP. */
	protected static String unzip(byte[] data) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			zip.getNextEntry();
			return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Compares as numbers when both are numbers, else as text. */
	protected static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException | NullPointerException e) {
			return String.valueOf(a).compareTo(String.valueOf(b));
		}
	}
}

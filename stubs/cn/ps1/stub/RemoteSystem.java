package cn.ps1.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote system that ZeroService calls (FF_ENUM rows name it), on loopback.
 * POST /users or /depts: the rows of that name in the data file whose lastTime is after the
 * posted "since", as {"info": [...]}; the file is read at each call, so edits show at once.
 * Any other POST (notices, finished tasks) is recorded, printed, and answered with success.
 */
public class RemoteSystem {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final List<Map<String, Object>> records = Collections.synchronizedList(new ArrayList<>());
	private final Path dataFile;
	private HttpServer server;

	public RemoteSystem(Path dataFile) {
		this.dataFile = dataFile;
	}

	/** Starts on 127.0.0.1 at the port (0: any free one) and answers the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** What was posted to a recording path, each with its "path". */
	public List<Map<String, Object>> getRecords() {
		return records;
	}

	private void answer(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		Map<String, Object> posted = JSON.readValue(ex.getRequestBody(),
				new TypeReference<Map<String, Object>>() { });
		Map<String, List<Map<String, Object>>> data = JSON.readValue(dataFile.toFile(),
				new TypeReference<Map<String, List<Map<String, Object>>>>() { });
		Map<String, Object> result = new HashMap<>();
		if (data.containsKey(name)) {
			Object since = posted.get("since");
			List<Map<String, Object>> info = new ArrayList<>();
			for (Map<String, Object> row : data.get(name)) {
				if (since == null || String.valueOf(row.get("lastTime")).compareTo(since.toString()) > 0) {
					info.add(row);
				}
			}
			result.put("info", info);
		} else {
			posted.put("path", name);
			records.add(posted);
			System.out.println("remote system received: " + JSON.writeValueAsString(posted));
			result.put("status", "20000");
		}
		byte[] body = JSON.writeValueAsBytes(result);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Arguments: the port (default 18080) and the data file (default stubs/remote-data.json). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		Path file = Paths.get(args.length > 1 ? args[1] : "stubs/remote-data.json");
		new RemoteSystem(file).start(port);
		System.out.println("remote system stand-in on 127.0.0.1:" + port + ", data " + file);
	}
}

/*
 * Stand-in for the campaign banner server (labels.example), which can't be had here; it is an ad
 * service, so this is a plain stand-in, JDK only. POST /loadbanner.php with the form fields
 * referrer, width and height answers the JSON array that BannerLoaderTask parses: the campaign
 * that campaigns.tsv holds for the referrer, or [false]. GET /images/... serves the files under
 * images/. Start: java stubs/banner-server/java/bannerserver/BannerServer.java [folder] [port]
 * (the defaults are stubs/banner-server and 80); the tests and the start command start it
 * themselves. labels.example is pointed at 127.0.0.1 by the JVM option -Djdk.net.hosts.file.
 */
package bannerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerServer {

	private static final String[] FIELDS = { "version", "fk_cs_key", "dest_url", "bn_url",
			"campaign_timeleft", "btn_text_color", "btn_bg_color_normal", "activated", "start_timestamp" };

	private final HttpServer server;
	private final Path images;
	private final Map<String, String[]> campaigns = new HashMap<String, String[]>();

	public BannerServer(File folder, int port) throws IOException {
		images = new File(folder, "images").toPath().toAbsolutePath().normalize();
		List<String> lines = Files.readAllLines(new File(folder, "campaigns.tsv").toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] columns = line.split("\t");
				campaigns.put(columns[0], columns);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/loadbanner.php", this::loadBanner);
		server.createContext("/images/", this::image);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void loadBanner(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String[] campaign = campaigns.get(form.get("referrer"));
		StringBuilder json = new StringBuilder("[");
		if (campaign == null) {
			json.append("false");
		} else {
			json.append('{');
			for (int i = 0; i < FIELDS.length; i++) {
				json.append(i == 0 ? "" : ",").append('"').append(FIELDS[i]).append("\":\"")
						.append(campaign[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			json.append('}');
		}
		send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		Path file = images.resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
		if (file.startsWith(images) && Files.isRegularFile(file)) {
			send(exchange, 200, file.toString().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new BannerServer(new File(args.length > 0 ? args[0] : "stubs/banner-server"),
				args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("banner stand-in serving labels.example on 127.0.0.1");
	}
}

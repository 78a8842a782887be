/*
 * A stand-in for the app's web API, NOT the real service. It answers, on 127.0.0.1, the paths the
 * app calls under nudge/api/v.1.59/ (the sync host uses the same prefix) in the app's envelope
 * {"meta":{"code":N,...},"data":...}. What it is sent is kept in memory for the life of the process;
 * foods come from webapi/foods.json and feature flags from webapi/config.json on the class path.
 * Run: java com.pridarix.stubs.webapi.WebApiServer [port]   (0 or none = any free port)
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public final class WebApiServer {

	static final String PREFIX = "/nudge/api/v.1.59/";
	static final ObjectMapper M = new ObjectMapper();
	/** Answered without a session token (pictures too, as an image host serves them). */
	private static final Set<String> OPEN = Set.of("POST users", "POST users/login", "POST users/reset",
			"GET configuration", "GET features", "GET asset_configuration", "GET images");

	/** One family of paths; Req.key says which path of the family was asked for. */
	interface Family {
		String[] keys();

		JsonNode handle(Req r);
	}

	final Store store = new Store();
	private final Map<String, Family> routes = new HashMap<>();
	private final HttpServer http;

	private WebApiServer(int port) throws IOException {
		for (Family f : List.of(new Accounts(store), new Teammates(store), new Events(store), new Foods(store), new Duels(store),
				new Trends(store), new Coach(store), new Apps(store), new Payments(store)))
			for (String key : f.keys()) routes.put(key, f);
		Pledges pledges = new Pledges(store, routes.get("feeditems")); // a pledge's comments and emotions are an event's
		for (String key : pledges.keys()) routes.put(key, pledges);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PREFIX, this::serve);
		http.createContext("/mod/", this::serve); // an image host's sized picture: mod/<size>/<path> is the picture at <path>
		http.createContext("/legal/", this::legal);
		http.createContext("/help/", this::legal);
		http.createContext("/slides/", this::legal);
		http.createContext("/firmware/", this::firmware);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "webapi");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes any free port, see {@link #port()}. */
	public static WebApiServer start(int port) throws IOException {
		return new WebApiServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** e.g. http://127.0.0.1:8080/nudge/api/v.1.59/ */
	public String apiRoot() {
		return "http://127.0.0.1:" + port() + PREFIX;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WebApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("web API stand-in listening on 127.0.0.1:" + s.port() + " at " + s.apiRoot());
	}

	/** An error answered in the envelope's meta. */
	@SuppressWarnings("serial")
	static final class ApiError extends RuntimeException {
		final int code;
		final String type, detail;

		ApiError(int code, String type, String detail) {
			super(type + ": " + detail);
			this.code = code;
			this.type = type;
			this.detail = detail;
		}
	}

	static ApiError notFound(String what) {
		return new ApiError(404, "not_found", what);
	}

	static ApiError bad(String field) {
		return new ApiError(400, "invalid_request", field);
	}

	static ApiError badMethod(Req r) {
		return new ApiError(405, "method_not_allowed", r.method + " " + String.join("/", r.path));
	}

	/** One parsed request. */
	static final class Req {
		String method, key, tz, me, site;
		Headers headers;
		ObjectNode user;
		List<String> path = new ArrayList<>();
		final Map<String, List<String>> query = new LinkedHashMap<>();
		final Map<String, List<String>> form = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		int status = 200;

		String seg(int i) {
			return i < path.size() ? path.get(i) : null;
		}

		/** Path segment i, "@me" read as the caller's xid. */
		String who(int i) {
			return "@me".equals(seg(i)) ? me : seg(i);
		}

		String f(String k) {
			List<String> v = form.get(k);
			return v == null ? null : v.get(0);
		}

		String q(String k) {
			List<String> v = query.get(k);
			return v == null ? null : v.get(0);
		}

		/** Every value of a repeated query parameter, comma-separated lists split. */
		List<String> qs(String k) {
			List<String> out = new ArrayList<>();
			for (String v : query.getOrDefault(k, List.of())) out.addAll(List.of(v.split(",")));
			return out;
		}

		int qi(String k, int dflt) {
			try {
				return query.containsKey(k) ? Integer.parseInt(q(k)) : dflt;
			} catch (NumberFormatException e) {
				throw bad(k);
			}
		}

		String header(String name) {
			return headers.getFirst(name);
		}

		boolean is(String m) {
			return method.equals(m);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		ObjectNode meta = obj();
		JsonNode data;
		int status;
		try {
			Req r = parse(ex);
			synchronized (store) {
				String token = ex.getRequestHeaders().getFirst("x-nudge-token");
				if (token == null && r.key.equals("apps") && "site".equals(r.seg(2))) token = r.q("_token"); // a partner's sign-in, opened in a browser
				r.user = store.userForToken(token);
				r.me = r.user == null ? null : Store.xid(r.user);
				if (r.me == null && !OPEN.contains(r.method + " " + r.key))
					throw new ApiError(401, "authentication_error", "missing or unknown x-nudge-token");
				Family f = routes.get(r.key);
				if (f == null) throw notFound(String.join("/", r.path));
				data = f.handle(r);
				status = r.status;
				if (r.me != null) meta.put("user_xid", r.me);
			}
		} catch (ApiError e) {
			status = e.code;
			meta.put("error_type", e.type).put("error_detail", e.detail).put("message", e.getMessage());
			data = obj();
		} catch (RuntimeException e) {
			status = 500;
			meta.put("error_type", "server_error").put("error_detail", e.toString()).put("message", e.toString());
			data = obj();
		}
		byte[] body;
		if (data instanceof BinaryNode) {
			body = data.binaryValue();
			ex.getResponseHeaders().set("Content-Type", body.length > 0 && body[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
		} else {
			meta.put("code", status).put("time", Store.now());
			ObjectNode env = obj();
			env.set("meta", meta);
			env.set("data", data == null ? NullNode.getInstance() : data);
			body = M.writeValueAsBytes(env);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The configuration's learn-more pages (its *_learn_more_url) and band help links (its up_help_band), by path. */
	private static final Map<String, String> HELP = Map.of(
			"help/heart_rate", "<h1>Heart rate</h1><p>Your band reads your resting heart rate while you are still; a lower one goes with fitness.</p>",
			"help/food_score", "<h1>Food score</h1><p>Each meal you log gets a score from 1 to 10 for its nutrition, and so does the day.</p>",
			"help/sleep_tutorial", "<h1>Sound and light sleep</h1><p>Your band feels you move: hardly at all in sound sleep, a little in light sleep.</p>",
			"help/up_help", "<h1>Getting started</h1><p>Wear your band day and night and sync it to see your steps, sleep and workouts.</p>",
			"help/bandless", "<h1>UP without a band</h1><p>Your phone counts your steps, and you log your sleep, meals, mood and workouts yourself.</p>",
			"help/wearing", "<h1>Wearing your band</h1><p>Wear your band on the wrist you use less, snug but comfortable, day and night.</p>",
			"help/sleep_mode", "<h1>Sleep mode</h1><p>Tell your band when you go to bed and when you wake, so it records your night as sleep.</p>",
			"help/stopwatch_mode", "<h1>Stopwatch</h1><p>Start the stopwatch as a workout or nap begins and stop it when it ends.</p>",
			"help/charging", "<h1>Charging</h1><p>Charge your band with its cable from a USB port until the app shows it full.</p>",
			"help/soft_reset", "<h1>Soft reset</h1><p>If your band stops answering, restart it as the troubleshooting steps show; its data stays.</p>");

	/**
	 * Plain pages on the site root: /legal/terms and /legal/privacy (the configuration's up_tos_url and
	 * up_privacy_url), /legal/payments (payment cards), /help/app/start (help and support), the HELP pages;
	 * /legal/overlay.png is the overlay's picture; /slides/whats_new_1.png and _2.png the what's-new slides
	 * (up_slideshow's metadata in webapi/config.json).
	 */
	private void legal(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring(1);
		// the overlay's picture: one plain disc; the what's-new slides: a square, then a triangle
		Shape shape = page.equals("legal/overlay.png") ? new Ellipse2D.Double(80, 40, 80, 80)
				: page.equals("slides/whats_new_1.png") ? new Rectangle(80, 40, 80, 80)
				: page.equals("slides/whats_new_2.png") ? new Polygon(new int[]{120, 75, 165}, new int[]{35, 125, 125}, 3) : null;
		if (shape != null) {
			BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(page.startsWith("slides/") ? 0x43A047 : 0x1E88E5));
			g.fillRect(0, 0, 240, 160);
			g.setColor(Color.WHITE);
			g.fill(shape);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream os = ex.getResponseBody()) {
				png.writeTo(os);
			}
			return;
		}
		String text = page.equals("legal/terms") ? "<h1>Terms of service</h1><p>This is a local test server standing in for the app's web API."
				+ " It keeps what the app sends in memory only, for as long as it runs, and shares it with no one.</p>"
				: page.equals("legal/privacy") ? "<h1>Privacy policy</h1><p>This local test server keeps your account, band data and posts in memory"
				+ " while it runs and forgets them when it stops. Nothing leaves this machine.</p>"
				: page.equals("legal/payments") ? "<h1>Payment cards</h1><p>No card issuer answers this local test server, so no card can be linked"
				+ " to a band here.</p>"
				: page.equals("help/app/start") ? "<h1>Help and support</h1><p>You are connected to a local test server, which has no support"
				+ " staff. Your account, band data, teammates and duels live on this server only while it runs.</p>" : HELP.get(page);
		byte[] body = ("<!DOCTYPE html><html><body>" + (text == null ? "<h1>Not found</h1>" : text) + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(text == null ? 404 : 200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** /firmware/{xid}.jbi: the placeholder image of a firmware in webapi/config.json (its image_url). */
	private void firmware(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		for (JsonNode band : store.config.path("firmwares"))
			for (JsonNode fw : band)
				if (fw.path("image_url").asText().equals(path)) {
					byte[] body = firmwareImage(fw);
					ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
					ex.sendResponseHeaders(200, body.length);
					try (OutputStream os = ex.getResponseBody()) {
						os.write(body);
					}
					return;
				}
		ex.sendResponseHeaders(404, -1);
		ex.close();
	}

	/** A firmware's image as this server serves it: a plain text line repeated to image_size bytes, not a firmware. */
	static byte[] firmwareImage(JsonNode fw) {
		byte[] line = ("Placeholder for firmware " + fw.path("xid").asText() + " from the web API stand-in, not a firmware.\n").getBytes(StandardCharsets.UTF_8);
		byte[] image = new byte[fw.path("image_size").asInt()];
		for (int i = 0; i < image.length; i++) image[i] = line[i % line.length];
		return image;
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		String raw = ex.getRequestURI().getRawPath().replaceFirst("^/mod/[^/]+/", "/");
		if (!raw.startsWith(PREFIX)) throw notFound(raw);
		for (String s : raw.substring(PREFIX.length()).split("/"))
			if (!s.isEmpty()) r.path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
		if (r.path.isEmpty()) throw notFound("/");
		decodeForm(ex.getRequestURI().getRawQuery(), (k, v) -> r.query.computeIfAbsent(k, x -> new ArrayList<>()).add(v));
		r.tz = ex.getRequestHeaders().getFirst("Client-Timezone");
		r.site = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		r.headers = ex.getRequestHeaders();
		// users/{xid}/<name>... is keyed "u:<name>"; users, users/login and users/reset by themselves
		r.key = !r.seg(0).equals("users") ? r.seg(0) : r.path.size() <= 2 ? String.join("/", r.path) : "u:" + r.seg(2);
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
		byte[] body = in.readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		BiConsumer<String, String> field = (k, v) -> r.form.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		if (!type.startsWith("multipart/form-data")) {
			decodeForm(new String(body, StandardCharsets.UTF_8), field);
			return r;
		}
		// text parts are form fields, parts with a filename are files
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			String name = head < 0 ? null : attr(part.substring(0, head), "name");
			if (name == null) continue;
			byte[] bytes = part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)).getBytes(StandardCharsets.ISO_8859_1);
			if (attr(part.substring(0, head), "filename") != null) r.files.put(name, bytes);
			else field.accept(name, new String(bytes, StandardCharsets.UTF_8));
		}
		return r;
	}

	private static void decodeForm(String s, BiConsumer<String, String> out) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			out.accept(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String attr(String headers, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static ObjectNode obj() {
		return M.createObjectNode();
	}

	static ArrayNode arr() {
		return M.createArrayNode();
	}

	/** The app's list shape {"items":[...],"size":n}. */
	static ObjectNode upArray(Iterable<? extends JsonNode> items) {
		ObjectNode o = obj();
		ArrayNode a = o.putArray("items");
		items.forEach(a::add);
		return o.put("size", a.size());
	}

	/** A form value as JSON: embedded JSON text, booleans and numbers keep their type. */
	static JsonNode typed(String v) {
		String t = v == null ? "null" : v.trim();
		if (t.equals("null")) return NullNode.getInstance();
		if (t.startsWith("{") || t.startsWith("[")) {
			try {
				return M.readTree(t);
			} catch (IOException e) {
				return TextNode.valueOf(v);
			}
		}
		if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return BooleanNode.valueOf(t.equalsIgnoreCase("true"));
		if (t.matches("-?\\d{1,18}")) return LongNode.valueOf(Long.parseLong(t));
		if (t.matches("-?(\\d*\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return DoubleNode.valueOf(Double.parseDouble(t));
		return TextNode.valueOf(v);
	}

	static JsonNode resource(String name) {
		try (InputStream in = WebApiServer.class.getResourceAsStream("/webapi/" + name)) {
			if (in == null) throw new IllegalStateException("webapi/" + name + " is not on the class path");
			return M.readTree(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

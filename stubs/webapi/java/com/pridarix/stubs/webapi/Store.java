/*
 * Part of the web API stand-in (not the real service): the data it holds, in memory. Callers hold
 * the store's monitor (WebApiServer.serve synchronizes on it).
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static com.pridarix.stubs.webapi.WebApiServer.obj;

final class Store {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** xid -> user as the app reads it; the password hash is kept apart. */
	final Map<String, ObjectNode> users = new LinkedHashMap<>();
	final Map<String, String> pwdHash = new HashMap<>(), tokens = new HashMap<>();
	/** xid -> event (move, workout, sleep, meal, mood, body, message); user.xid is its owner. */
	final Map<String, ObjectNode> events = new LinkedHashMap<>();
	/** event xid -> [[time, value], ...] */
	final Map<String, ArrayNode> snapshots = new HashMap<>();
	/** deleted event xid -> owner xid */
	final Map<String, String> deleted = new LinkedHashMap<>();
	/** event xid -> its comments / emotions */
	final Map<String, List<ObjectNode>> comments = new HashMap<>(), emotions = new HashMap<>();
	/** pending teammate invitations {xid, from, to, description, time_created} */
	final List<ObjectNode> invitations = new ArrayList<>();
	final Map<String, Set<String>> friends = new HashMap<>();
	/** user xid -> notifications, oldest first */
	final Map<String, List<ObjectNode>> inbox = new HashMap<>();
	final Map<String, ObjectNode> duels = new LinkedHashMap<>(), duelInvites = new LinkedHashMap<>();
	final List<ObjectNode> duelComments = new ArrayList<>();
	final Map<String, byte[]> images = new HashMap<>();
	/** insight xid -> what its reader did with it: liked, disliked, last_read, feedback */
	final Map<String, ObjectNode> insights = new HashMap<>();
	/** user xid -> what else the app reported: time zones, aliases, band info, locations, ... */
	final Map<String, ObjectNode> misc = new HashMap<>();
	final JsonNode foods = WebApiServer.resource("foods.json").get("foods"), library = WebApiServer.resource("foods.json").get("library"),
			config = WebApiServer.resource("config.json");

	static String newXid() {
		return String.format("%016x%06x", RANDOM.nextLong(), RANDOM.nextInt(1 << 24));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Lowercase hex SHA-1, as the app's hash_pwd. */
	static String sha1(String s) {
		return hex("SHA-1", s.getBytes(StandardCharsets.UTF_8));
	}

	/** Lowercase hex MD5, as the app checks a firmware image by. */
	static String md5(byte[] bytes) {
		return hex("MD5", bytes);
	}

	private static String hex(String algorithm, byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(bytes))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** yyyyMMdd of epoch seconds in a zone id or an offset in seconds (UTC when neither). */
	static String day(long t, String tz) {
		return Instant.ofEpochSecond(t).atZone(zone(tz)).format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 8);
	}

	/** A zone id or an offset in seconds (UTC when neither). */
	static ZoneId zone(String tz) {
		ZoneId zone = ZoneOffset.UTC;
		try {
			if (tz != null) zone = tz.matches("-?\\d+") ? ZoneOffset.ofTotalSeconds(Integer.parseInt(tz)) : ZoneId.of(tz);
		} catch (RuntimeException e) {
			// an unknown zone counts as UTC
		}
		return zone;
	}

	static String xid(JsonNode n) {
		return n.path("xid").asText(null);
	}

	static String owner(JsonNode ev) {
		return ev.path("user").path("xid").asText();
	}

	ObjectNode userByEmail(String email) {
		for (ObjectNode u : users.values()) if (u.path("email").asText().equalsIgnoreCase(email)) return u;
		return null;
	}

	ObjectNode userForToken(String token) {
		return token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));
	}

	String newToken(String xid) {
		String t = newXid() + newXid();
		tokens.put(t, xid);
		return t;
	}

	ObjectNode user(String xid) {
		ObjectNode u = xid == null ? null : users.get(xid);
		if (u == null) throw WebApiServer.notFound("user " + xid);
		return u;
	}

	ObjectNode misc(String xid) {
		return misc.computeIfAbsent(xid, x -> obj());
	}

	/** The time zone the user last reported, or null. */
	String tzOf(String xid) {
		return misc(xid).withArray("timezones").path(0).path("tz").asText(null);
	}

	Set<String> friendsOf(String xid) {
		return friends.computeIfAbsent(xid, x -> new HashSet<>());
	}

	/** The owner and the owner's teammates. */
	boolean canSee(String viewer, String owner) {
		return viewer.equals(owner) || friendsOf(owner).contains(viewer);
	}

	/** A user as the viewer sees them: all of oneself, with the day's score; of others the name, picture, standing and score. */
	ObjectNode view(String xid, String viewer) {
		ObjectNode u = user(xid);
		// the day's score to oneself and teammates; to others only the metrics the app draws their picture by
		ObjectNode score = Events.dayScore(this, xid, day(now(), tzOf(xid)));
		if (xid.equals(viewer)) return (ObjectNode) u.deepCopy().set("score", score);
		ObjectNode v = obj();
		for (String k : List.of("xid", "first", "last", "name", "image", "type", "primary_team_xid")) v.set(k, u.get(k));
		v.set("score", canSee(viewer, xid) ? score : obj().set("user_metrics", score.get("user_metrics")));
		return v.put("user_is_friend", friendsOf(viewer).contains(xid)).put("user_sent_invite", invitation(viewer, xid) != null)
				.put("user_received_invite", invitation(xid, viewer) != null);
	}

	List<JsonNode> views(Iterable<String> xids, String viewer) {
		List<JsonNode> out = new ArrayList<>();
		for (String x : xids) out.add(view(x, viewer));
		return out;
	}

	ObjectNode invitation(String from, String to) {
		for (ObjectNode i : invitations) if (i.path("from").asText().equals(from) && i.path("to").asText().equals(to)) return i;
		return null;
	}

	/** An event with its owner, comments and emotions as the viewer sees them. */
	ObjectNode eventView(ObjectNode ev, String viewer) {
		ObjectNode v = ev.deepCopy();
		v.set("user", view(owner(ev), viewer));
		v.put("activity_xid", xid(ev)); // the feed item the app reacts to and comments on: the event itself
		v.set("comments", WebApiServer.upArray(comments.getOrDefault(xid(ev), List.of())));
		v.set("emotions", WebApiServer.upArray(emotions.getOrDefault(xid(ev), List.of())));
		return v;
	}

	/** Events of the owners (of the types, all when null), newest first. */
	List<ObjectNode> eventsOf(Set<String> owners, Set<String> types) {
		return events.values().stream()
				.filter(e -> owners.contains(owner(e)) && (types == null || types.contains(e.path("type").asText())))
				.sorted(Comparator.comparingLong((ObjectNode e) -> e.path("time_created").asLong()).reversed())
				.collect(Collectors.toList());
	}

	ObjectNode visibleEvent(String xid, String viewer) {
		ObjectNode ev = xid == null ? null : events.get(xid);
		if (ev == null || !canSee(viewer, owner(ev))) throw WebApiServer.notFound("event " + xid);
		return ev;
	}

	/** Puts a notification in a user's inbox; none for one's own doings. */
	void notify(String to, String type, String sender, ObjectNode fields) {
		if (to.equals(sender) || !users.containsKey(to)) return;
		fields.put("xid", newXid()).put("type", type).put("time_created", now()).put("time_updated", now()).put("is_read", 0)
				.put("acknowledged", false).set("sender", view(sender, to));
		fields.set("user", view(to, to));
		inbox.computeIfAbsent(to, x -> new ArrayList<>()).add(fields);
	}

	/** Keeps an uploaded picture; returns the path the app reads it from, relative to the site root. */
	String saveImage(byte[] bytes) {
		String id = newXid();
		images.put(id, bytes);
		return WebApiServer.PREFIX.substring(1) + "images/" + id;
	}

	/** A plain picture of one colour, drawn once: the partner-app gallery's featured banner (indigo) and its apps' logo (teal). */
	String plainImage(String id, int width, int height, int rgb) {
		if (!images.containsKey(id)) {
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, width, height);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", png);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			images.put(id, png.toByteArray());
		}
		return WebApiServer.PREFIX.substring(1) + "images/" + id;
	}

	/** The picture of a user with no photo yet, drawn once: a plain white disc on blue. */
	String defaultImage() {
		if (!images.containsKey("default")) {
			BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x5C6BC0));
			g.fillRect(0, 0, 160, 160);
			g.setColor(Color.WHITE);
			g.fillOval(40, 40, 80, 80);
			g.dispose();
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "jpg", jpg);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			images.put("default", jpg.toByteArray());
		}
		return WebApiServer.PREFIX.substring(1) + "images/default";
	}
}

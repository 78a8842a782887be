/*
 * Part of the web API stand-in (not the real service): sign-up, login, password reset, settings,
 * goals, profile, photo, time zones, push aliases, the app configuration and what the app reports
 * about the band and phone.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.ApiError;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static com.pridarix.stubs.webapi.WebApiServer.bad;
import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.typed;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

final class Accounts implements WebApiServer.Family {

	/** Goal field prefix -> its group in up_goals (eat_fiber -> meals.fiber). */
	private static final Map<String, String> GOALS = Map.of("move", "move", "sleep", "sleep", "eat", "meals", "body", "body");

	private final Store s;

	Accounts(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"users", "users/login", "users/reset", "u:settings", "u:goals", "u:profile", "u:photo", "images",
				"u:timezone", "u:aliases", "aliases", "u:auth", "tos", "configuration", "features", "asset_configuration",
				"overlay", "u:googlenow", "events", "u:bandinfo", "u:app_foreground", "u:bandevents", "u:location"};
	}

	@Override
	public JsonNode handle(Req r) {
		switch (r.key) {
			case "users":
				if (!r.is("POST")) throw badMethod(r);
				return signUp(r);
			case "users/login": {
				if (r.f("email") == null || r.f("hash_pwd") == null) throw new ApiError(401, "login_failed", "auth_fail");
				ObjectNode u = s.userByEmail(r.f("email"));
				if (u == null) throw new ApiError(401, "login_failed", "invalid_email");
				if (!s.pwdHash.get(Store.xid(u)).equalsIgnoreCase(r.f("hash_pwd"))) throw new ApiError(401, "login_failed", "invalid_password");
				return session(u);
			}
			case "users/reset":
				if (s.userByEmail(String.valueOf(r.f("email"))) == null) throw notFound("invalid_email");
				return null;
			case "u:settings": // GET; POST/PUT store each field, JSON fields as JSON; PUT takes the share_* flags from the query
				if (!r.me.equals(r.who(1))) throw notFound("settings of " + r.seg(1));
				r.form.forEach((k, v) -> r.user.set(k, typed(v.get(0))));
				if (r.is("PUT")) r.query.forEach((k, v) -> {
					if (k.startsWith("share_")) r.user.put(k, typed(v.get(0)).asInt() == 1 || typed(v.get(0)).asBoolean());
				});
				if (r.form.containsKey("basic_info")) r.user.put("has_settings", true); // set up once the wizard posted the basic info
				if (r.user.path("basic_info").path("height").asDouble() > 0) { // kg / m²
					ObjectNode basics = (ObjectNode) r.user.get("basic_info");
					basics.put("bmi", basics.path("weight").asDouble() / Math.pow(basics.path("height").asDouble(), 2));
					// Mifflin-St Jeor, kcal a day; the app reads any gender but "Male" as female
					basics.put("bmr_day", 10 * basics.path("weight").asDouble() + 625 * basics.path("height").asDouble() - 5 * age(basics.path("dob").asText())
							+ (basics.path("gender").asText().equals("Male") ? 5 : -161));
				}
				return r.user.deepCopy().put("has_settings", r.user.path("has_settings").asBoolean());
			case "u:goals": {
				ObjectNode goals = (ObjectNode) r.user.get("up_goals");
				r.form.forEach((k, v) -> {
					String group = k.indexOf('_') < 0 ? null : GOALS.get(k.substring(0, k.indexOf('_')));
					if (group == null) throw bad(k);
					((ObjectNode) goals.get(group)).set(k.substring(k.indexOf('_') + 1), typed(v.get(0)));
				});
				return goals.deepCopy();
			}
			case "u:profile": {
				String who = Store.xid(s.user(r.who(1)));
				List<String> mutual = new ArrayList<>(s.friendsOf(who));
				mutual.retainAll(s.friendsOf(r.me));
				ObjectNode p = obj().put("xid", who);
				p.set("user", s.view(who, r.me));
				p.set("friends", upArray(s.views(s.friendsOf(who), r.me)));
				p.set("mutual_friends", upArray(s.views(mutual, r.me)));
				p.set("plans", upArray(List.of()));
				p.set("score", Events.dayScore(s, who, Store.day(Store.now(), r.tz)));
				return p;
			}
			case "u:photo":
				if (!r.files.containsKey("photo")) throw bad("photo");
				return r.user.put("image", s.saveImage(r.files.get("photo"))).get("image");
			case "images":
				if (!s.images.containsKey(r.seg(1))) throw notFound("image");
				return new BinaryNode(s.images.get(r.seg(1)));
			case "u:timezone": { // newest first
				ArrayNode zones = s.misc(r.me).withArray("timezones");
				if (r.is("POST")) zones.insert(0, obj().put("tz", r.f("tz")).set("time", typed(r.f("time"))));
				return zones.deepCopy();
			}
			case "u:auth":
				if ("facebook".equals(r.seg(3))) { // POST access_token[, force]: link the account; DELETE: unlink
					if (r.is("DELETE")) s.misc(r.me).remove("facebook");
					else if (r.f("access_token") == null || r.f("access_token").isEmpty()) throw bad("access_token");
					else s.misc(r.me).put("facebook", r.f("access_token"));
					return obj().put("linked", s.misc(r.me).has("facebook"));
				}
				if (!"internal".equals(r.seg(3))) throw new ApiError(400, "unsupported", "no " + r.seg(3) + " accounts here");
				return obj().put("token", s.newToken(r.me));
			case "tos": // POST tos/{xid}/accept
				if (!s.config.path("tos").path("xid").asText().equals(r.seg(1)) || !"accept".equals(r.seg(2))) throw notFound("terms " + r.seg(1));
				r.user.put("tos_accepted", r.seg(1)).put("tos_accepted_time", Store.now());
				return obj();
			case "overlay": { // POST overlay/{xid}/acknowledge?state=accepted|dismissed
				if (!s.config.path("overlay").path("xid").asText().equals(r.seg(1))) throw notFound("overlay " + r.seg(1));
				s.misc(r.me).withObjectProperty("overlays").put(r.seg(1), String.valueOf(r.q("state")));
				return obj();
			}
			case "u:googlenow": // GET: is a Google Now link kept; POST auth_code: keep one
				if (r.is("POST")) {
					if (r.f("auth_code") == null || r.f("auth_code").isEmpty()) throw bad("auth_code");
					s.misc(r.me).put("googlenow", Store.now());
				}
				return obj().put("is_valid", s.misc(r.me).has("googlenow"));
			case "configuration":
				return configuration(r);
			case "features":
			case "asset_configuration":
				return s.config.path(r.key.equals("features") ? "features" : "assets").deepCopy();
			default: { // what the app reports of band and phone: POST keeps the fields, GET lists them, DELETE aliases/{alias}
				ArrayNode kept = s.misc(r.me).withArray(r.key.equals("aliases") ? "u:aliases" : r.key);
				if (r.is("GET")) return upArray(kept);
				if (r.is("DELETE")) {
					for (int i = 0; i < kept.size(); i++)
						if (r.seg(1).equals(Store.xid(kept.get(i))) || r.seg(1).equals(kept.get(i).path("alias").asText())) return kept.remove(i);
					throw notFound(String.join("/", r.path));
				}
				ObjectNode fields = obj().put("xid", Store.newXid()).put("received", Store.now());
				r.form.forEach((k, v) -> fields.set(k, typed(v.get(0))));
				if (r.key.equals("u:aliases")) fields.put("type", 16); // the push alias, sent as "nudge_android_push", is read back as type 16
				kept.add(fields);
				if (r.key.equals("u:app_foreground")) return fields.deepCopy().put("sleep_onset_state", sleepOnset(r.me));
				return fields;
			}
		}
	}

	/**
	 * The app configuration from webapi/config.json, with what follows from the caller: the terms,
	 * privacy and learn-more pages on this server for the caller's language, the band help links to
	 * pages on this server, the bedtime the caller's sleeps suggest, the firmware images on this
	 * server, the terms' acceptance, and the overlay until the caller acknowledged it.
	 */
	private JsonNode configuration(Req r) {
		ObjectNode c = s.config.deepCopy();
		c.remove("about");
		String lang = String.valueOf(r.header("accept-language")).split("[-_,;]")[0];
		ObjectNode conf = c.withObjectProperty("configuration");
		for (String l : List.of(lang, "en")) {
			conf.withObjectProperty("up_tos_url").put(l, r.site + "legal/terms");
			conf.withObjectProperty("up_privacy_url").put(l, r.site + "legal/privacy");
			for (String page : List.of("heart_rate", "food_score", "sleep_tutorial", "up_help", "bandless"))
				conf.withObjectProperty(page + "_learn_more_url").put(l, r.site + "help/" + page);
		}
		for (String page : List.of("wearing", "sleep_mode", "stopwatch_mode", "charging", "soft_reset"))
			conf.withObjectProperty("up_help_band").putObject(page).put("link_type", "web").put("link_value", r.site + "help/" + page);
		if (r.user != null && bedtime(r.me) >= 0) conf.put("user_suggested_bedtime", bedtime(r.me));
		for (JsonNode band : c.path("firmwares"))
			for (JsonNode fw : band) // the placeholder image this server serves, and its md5
				((ObjectNode) fw).put("image_url", r.site + fw.path("image_url").asText()).put("md5", Store.md5(WebApiServer.firmwareImage(fw)));
		ObjectNode tos = c.withObjectProperty("tos").put("url", r.site + "legal/terms");
		tos.put("accepted", r.user != null && tos.path("xid").asText().equals(r.user.path("tos_accepted").asText()));
		ObjectNode overlay = c.withObjectProperty("overlay");
		if (r.user != null && s.misc(r.me).path("overlays").has(overlay.path("xid").asText())) c.remove("overlay");
		else for (String density : List.of("hdpi", "xhdpi", "xxhdpi", "xxxhdpi"))
			overlay.withObjectProperty("image_url").put(density, r.site + "legal/overlay.png");
		return c;
	}

	/** Age in years from a yyyy-MM-dd or yyyyMMdd birth date; 20 without one, as the app counts it. */
	private static int age(String dob) {
		try {
			return Period.between(LocalDate.parse(dob.replace("-", ""), DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now(ZoneOffset.UTC)).getYears();
		} catch (DateTimeParseException e) {
			return 20;
		}
	}

	/** The mean time the user fell asleep in their kept sleeps, in minutes past midnight of their zone (evenings before mornings); -1 without sleeps. */
	private int bedtime(String me) {
		int sum = 0, n = 0;
		for (ObjectNode sleep : s.eventsOf(Set.of(me), Set.of("sleep"))) {
			LocalTime t = Instant.ofEpochSecond(sleep.path("details").path("asleep_time").asLong(sleep.path("time_created").asLong()))
					.atZone(Store.zone(sleep.path("details").path("tz").asText(null))).toLocalTime();
			sum += t.getHour() * 60 + t.getMinute() + (t.getHour() < 12 ? 24 * 60 : 0);
			n++;
		}
		return n == 0 ? -1 : sum / n % (24 * 60);
	}

	/** From the band ticks of the last half hour: steps mean awake, only still ticks a possible sleep, none no state yet. */
	private String sleepOnset(String me) {
		int ticks = 0, steps = 0;
		for (ObjectNode move : s.eventsOf(Set.of(me), Set.of("move")))
			for (JsonNode t : s.snapshots.getOrDefault(Store.xid(move), WebApiServer.arr()))
				if (t.get(0).asLong() > Store.now() - 1800) {
					ticks++;
					steps += t.get(1).asInt();
				}
		return ticks == 0 ? "init" : steps > 0 ? "wake" : "possible_sleep";
	}

	private JsonNode signUp(Req r) {
		String email = r.f("email"), pwd = r.f("pwd"), first = Objects.toString(r.f("firstname"), ""), last = Objects.toString(r.f("lastname"), "");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "invalid_request", "invalid_email");
		if (pwd == null || pwd.length() < 6) throw new ApiError(400, "invalid_request", "invalid_password");
		ObjectNode u = s.userByEmail(email);
		if (u != null) { // a taken address signs its owner in and refuses anyone else
			if (!s.pwdHash.get(Store.xid(u)).equals(Store.sha1(pwd))) throw new ApiError(400, "invalid_request", "auth_fail");
			return session(u);
		}
		String xid = Store.newXid();
		u = obj().put("xid", xid).put("email", email).put("first", first).put("last", last).put("name", (first + " " + last).trim())
				.put("type", "user").put("primary_team_xid", "team" + xid).put("time_created", Store.now()).put("up_member_since", Store.now())
				.put("image", s.defaultImage()); // until a photo is uploaded
		u.putObject("power_nap").put("use_optimal_duration", true).put("custom_duration", 1590).put("maximum_duration", 2700); // the app's defaults
		ObjectNode goals = u.putObject("up_goals");
		goals.putObject("move").put("steps", 10000).put("workout_time", 0);
		goals.putObject("sleep").put("total", 8 * 3600).put("bedtime", 0);
		goals.putObject("meals");
		goals.putObject("body");
		s.users.put(xid, u);
		s.pwdHash.put(xid, Store.sha1(pwd));
		r.status = 201;
		return session(u);
	}

	private ObjectNode session(ObjectNode u) {
		ObjectNode login = obj().put("session_uid", s.newToken(Store.xid(u)));
		login.set("user", u.deepCopy());
		return login;
	}
}

/*
 * Part of the web API stand-in (not the real service): user events — moves, workouts, sleeps,
 * meals, moods, body events — posted by the app or made from band uploads; their lists, the day's
 * events and score, snapshots, the pictures of sleeps, workouts and moves, feeds, comments and emotions.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

import static com.pridarix.stubs.webapi.WebApiServer.arr;
import static com.pridarix.stubs.webapi.WebApiServer.bad;
import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.typed;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

final class Events implements WebApiServer.Family {

	/** Path collection -> event type. */
	private static final Map<String, String> TYPES = Map.of("moves", "move", "workouts", "workout", "sleeps", "sleep",
			"meals", "meal", "mood", "mood", "body_events", "body", "waters", "water", "generic_events", "generic",
			"cardiac_events", "cardiac", "achievements", "achievement");
	/** The types the app posts itself. */
	private static final Set<String> POSTED = Set.of("workout", "sleep", "meal", "mood", "body");
	/** Type ids of users/@me/events?types= */
	private static final Map<String, String> TYPE_IDS = Map.of("1", "workout", "2", "meal", "3", "sleep", "4", "move",
			"8", "mood", "10", "body", "11", "cardiac", "12", "generic", "13", "achievement", "23", "water");
	/** Form fields kept at the top of an event; the rest go into its details. */
	private static final Set<String> TOP = Set.of("time_created", "time_completed", "title", "sub_type", "place_lat",
			"place_lon", "place_name", "note", "image", "weight", "body_fat", "lean_mass", "bmi", "recovery_xid");
	private static final List<String> NUTRIENTS = List.of("calories", "fat", "sodium", "calcium", "iron", "vitamin_a",
			"vitamin_c", "potassium", "fiber", "sugar", "carbohydrate", "protein", "saturated_fat", "unsaturated_fat",
			"monounsaturated_fat", "cholesterol", "polyunsaturated_fat");
	/** Meal goal -> the nutrient it counts. */
	private static final Map<String, String> MEAL_GOALS = Map.of("calcium", "calcium", "carbs", "carbohydrate", "fiber", "fiber",
			"unsat_fat", "unsaturated_fat", "sodium", "sodium", "protein", "protein", "sugar", "sugar", "sat_fat", "saturated_fat",
			"cholesterol", "cholesterol");
	/** Event type -> the user's flag that shares it with teammates. */
	private static final Map<String, String> SHARE = Map.of("move", "share_move", "workout", "share_move", "sleep", "share_sleep",
			"meal", "share_eat", "water", "share_eat", "mood", "share_mood", "body", "share_body");
	/** Event types a notification names in its user_event_type. */
	private static final List<String> INBOX_TYPES = List.of("workout", "sleep", "move", "meal", "mood", "body", "generic", "cardiac", "achievement");

	private final Store s;

	Events(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		List<String> keys = new ArrayList<>(TYPES.keySet());
		TYPES.keySet().forEach(t -> keys.add("u:" + t));
		keys.addAll(List.of("feeditems", "feeditemcomments", "emotions", "userevents", "u:events", "u:score", "insights", "recoveries", "wellnesscommunications",
				"u:feed", "u:social", "u:band", "u:workoutPlans", "u:mealPlans"));
		return keys.toArray(new String[0]);
	}

	@Override
	public JsonNode handle(Req r) {
		switch (r.key) {
			case "u:events":
				return day(r);
			case "u:score":
				return score(r);
			case "insights":
				if (!r.is("POST")) throw badMethod(r);
				return insightAction(r);
			case "recoveries": { // DELETE recoveries/{xid}: the reader dismisses a day's recovery card
				if (!r.is("DELETE") || !String.valueOf(r.seg(1)).startsWith("rec-" + r.me + "-")) throw notFound("recovery " + r.seg(1));
				s.misc(r.me).withArray("dismissed_recoveries").add(r.seg(1));
				return obj();
			}
			case "wellnesscommunications": // kept messages of a wellness program, read as events
				if (!s.visibleEvent(r.seg(1), r.me).path("type").asText().equals("wellness_communication")) throw notFound(r.key + "/" + r.seg(1));
				return item(r);
			case "u:feed":
			case "u:social":
				return feed(r);
			case "u:band":
				return bandUpload(r);
			case "u:workoutPlans":
			case "u:mealPlans":
				return upArray(List.of());
			case "feeditemcomments": // DELETE feeditemcomments/{xid}: by its writer or the event's owner
			case "emotions": // DELETE emotions/{xid}: by its giver
				for (Map.Entry<String, List<ObjectNode>> e : (r.key.equals("emotions") ? s.emotions : s.comments).entrySet())
					for (ObjectNode c : e.getValue())
						if (Store.xid(c).equals(r.seg(1)) && (r.me.equals(Store.owner(c))
								|| r.key.equals("feeditemcomments") && r.me.equals(Store.owner(s.events.getOrDefault(e.getKey(), obj()))))) {
							e.getValue().remove(c);
							return obj();
						}
				throw notFound(r.key + " " + r.seg(1));
			default:
				return r.key.startsWith("u:") ? list(r, TYPES.get(r.key.substring(2))) : item(r);
		}
	}

	/** {collection}/{xid}[/partialUpdate|snapshot|comments|emotions|view|share|unshare|share/notify] */
	private JsonNode item(Req r) {
		String xid = r.seg(1), action = String.valueOf(r.seg(2));
		ObjectNode ev = s.visibleEvent(xid, r.me);
		if (TYPES.containsKey(r.key) && !TYPES.get(r.key).equals(ev.path("type").asText())) throw notFound(r.key + "/" + xid);
		boolean mine = r.me.equals(Store.owner(ev));
		switch (action) {
			case "null":
				if (r.is("GET")) return feedView(ev, r.me);
				if (!r.is("DELETE") || !mine) throw badMethod(r);
				s.events.remove(xid);
				s.snapshots.remove(xid);
				s.deleted.put(xid, r.me);
				return obj();
			case "partialUpdate":
				if (!mine) throw badMethod(r);
				apply(ev, r);
				return s.eventView(ev, r.me);
			case "snapshot": { // [[time, value], ...], summed per bucket seconds when asked
				int bucket = r.qi("bucket", 1);
				TreeMap<Long, Long> sums = new TreeMap<>();
				for (JsonNode t : s.snapshots.getOrDefault(xid, arr())) sums.merge(t.get(0).asLong() / bucket * bucket, t.get(1).asLong(), Long::sum);
				ArrayNode out = arr();
				sums.forEach((t, v) -> out.addArray().add(t).add(v));
				return out;
			}
			case "comments": {
				List<ObjectNode> list = s.comments.computeIfAbsent(xid, x -> new ArrayList<>());
				if (r.is("GET")) return upArray(list);
				if (r.f("comment") == null) throw bad("comment");
				ObjectNode c = obj().put("xid", Store.newXid()).put("time_created", Store.now()).put("comment", r.f("comment"));
				c.set("user", s.view(r.me, r.me));
				list.add(c);
				notifyOwner(ev, r.me, "user_event_comment_notification", obj().put("comment", r.f("comment")));
				for (String m : r.f("mention_xids") == null ? new String[0] : r.f("mention_xids").split(","))
					s.notify(m.trim(), "user_event_mention_notification", r.me, obj().put("activity_xid", xid).put("mention", r.f("comment")));
				r.status = 201;
				return c;
			}
			case "emotions": { // one emotion per user and event
				if (r.f("emotion") == null) throw bad("emotion");
				List<ObjectNode> list = s.emotions.computeIfAbsent(xid, x -> new ArrayList<>());
				list.removeIf(e -> r.me.equals(Store.owner(e)));
				ObjectNode e = obj().put("xid", Store.newXid()).put("emotion", r.f("emotion")).put("activity_xid", xid).put("time_created", Store.now());
				e.set("user", s.view(r.me, r.me));
				list.add(e);
				notifyOwner(ev, r.me, "user_event_emotion_notification", obj().put("emotion", r.f("emotion")));
				return e;
			}
			case "view":
				if (!ev.withArray("viewed_by").toString().contains(r.me)) ev.withArray("viewed_by").add(r.me);
				return obj();
			case "share":
			case "unshare": // share/notify and share/external hand out nothing beyond the shared flag
				if (!mine) throw badMethod(r);
				if (r.path.size() == 3) ev.put("shared", action.equals("share"));
				return obj();
			default:
				throw notFound(action);
		}
	}

	private void notifyOwner(ObjectNode ev, String sender, String type, ObjectNode fields) {
		String kind = ev.path("type").asText();
		s.notify(Store.owner(ev), type, sender, fields.put("activity_xid", Store.xid(ev)).put("user_event_type", INBOX_TYPES.contains(kind) ? kind : null));
	}

	/** users/{x}/{collection}: GET x's events of that type (?date=, ?limit=), POST a new one. */
	private JsonNode list(Req r, String type) {
		String who = Store.xid(s.user(r.who(1)));
		if (r.is("POST")) {
			if (!who.equals(r.me) || !POSTED.contains(type)) throw badMethod(r);
			ObjectNode ev = newEvent(r.me, type, 0, 0);
			try {
				apply(ev, r);
			} catch (RuntimeException e) {
				s.events.remove(Store.xid(ev));
				throw e;
			}
			r.status = 201;
			return s.eventView(ev, r.me);
		}
		if (!s.canSee(r.me, who)) throw notFound("events of " + who);
		List<JsonNode> out = new ArrayList<>();
		for (ObjectNode ev : s.eventsOf(Set.of(who), Set.of(type)))
			if ((r.q("date") == null || r.q("date").equals(ev.path("date").asText())) && out.size() < r.qi("limit", 1000))
				out.add(s.eventView(ev, r.me));
		return upArray(out);
	}

	/** users/@me/events?types=&start_date=&limit=&list_deleted= : events on or before start_date, newest first. */
	private JsonNode day(Req r) {
		Set<String> types = new HashSet<>();
		for (String id : r.qs("types")) types.add(TYPE_IDS.get(id));
		String start = r.q("start_date") == null ? Store.day(Store.now(), r.tz) : r.q("start_date"), earliest = start;
		ObjectNode out = obj();
		ArrayNode items = out.putArray("items"), gone = out.putArray("deleted");
		for (ObjectNode ev : s.eventsOf(Set.of(r.me), null)) {
			String date = ev.path("date").asText();
			if (date.compareTo(earliest) < 0) earliest = date;
			if ((r.q("types") == null ? !ev.path("type").asText().equals("pledge") : types.contains(ev.path("type").asText())) && date.compareTo(start) <= 0 && items.size() < r.qi("limit", 100))
				items.add(s.eventView(ev, r.me));
		}
		if ("true".equals(r.q("list_deleted"))) s.deleted.forEach((x, owner) -> {
			if (owner.equals(r.me)) gone.add(x);
		});
		return out.put("earliest", earliest).put("size", items.size());
	}

	/** users/@me/score?date= : the day's score, with the insights drawn from it and the day's pledges. */
	private JsonNode score(Req r) {
		String date = r.q("date");
		if (date == null) throw bad("date");
		ObjectNode out = dayScore(s, r.me, date);
		ArrayNode items = out.putObject("insights").putArray("items");
		items.addAll(Pledges.insights(s, r.me, date, r.tz));
		items.addAll(insights(s, r.me, date, out));
		return out;
	}

	/** The day's moves, workouts, sleeps, meals and mood of a user against their goals. */
	static ObjectNode dayScore(Store s, String who, String date) {
		Map<String, Double> sum = new TreeMap<>();
		ObjectNode out = obj(), lastWorkout = null;
		for (ObjectNode ev : s.eventsOf(Set.of(who), null)) {
			if (!date.equals(ev.path("date").asText())) continue;
			String type = ev.path("type").asText();
			JsonNode d = ev.path("details");
			sum.merge(type, 1.0, Double::sum);
			List<String> keys = type.equals("sleep") ? List.of("sound", "light", "rem", "clinical_deep", "awake", "awakenings")
					: type.equals("meal") ? NUTRIENTS : List.of("steps", "calories", "km", "active_time", "time");
			for (String k : keys) sum.merge(type.equals("workout") && !k.equals("time") ? "move." + k : type + "." + k, d.path(k).asDouble(), Double::sum);
			if (type.equals("meal")) for (String k : List.of("num_foods", "num_drinks")) sum.merge(k, d.path(k).asDouble(), Double::sum);
			if (type.equals("meal")) sum.merge("glasses", (double) glasses(ev), Double::sum);
			if (type.equals("workout") && lastWorkout == null) lastWorkout = ev;
			if (type.equals("mood") && !out.has("mood")) out.set("mood", ev.deepCopy());
		}
		ObjectNode user = s.user(who);
		JsonNode goals = user.path("up_goals"), basics = user.path("basic_info");
		ObjectNode move = out.putObject("move").put("bg_steps", v(sum, "move.steps")).put("calories", v(sum, "move.calories"))
				.put("distance", v(sum, "move.km")).put("active_time", v(sum, "move.active_time"));
		goal(move, "steps", v(sum, "move.steps"), goals.path("move").path("steps"));
		goal(move, "workout_time", v(sum, "workout.time"), goals.path("move").path("workout_time"));
		double asleep = v(sum, "sleep.sound") + v(sum, "sleep.light") + v(sum, "sleep.rem") + v(sum, "sleep.clinical_deep");
		ObjectNode sleep = out.putObject("sleep").put("awake", (int) v(sum, "sleep.awake"))
				.put("awakenings", (int) v(sum, "sleep.awakenings")).put("light", (int) v(sum, "sleep.light"));
		goal(sleep, "total", asleep, goals.path("sleep").path("total"));
		goal(sleep, "bedtime", 0, goals.path("sleep").path("bedtime"));
		ObjectNode meals = out.putObject("meals").put("num_meals", (int) v(sum, "meal")).put("num_water", (int) v(sum, "glasses"))
				.put("num_foods", (int) v(sum, "num_foods")).put("num_drinks", (int) v(sum, "num_drinks")).put("calories", v(sum, "meal.calories"));
		MEAL_GOALS.forEach((g, n) -> meals.withObjectProperty("goals").putArray(g).add(v(sum, "meal." + n))
				.add(goals.path("meals").path(g).isNumber() ? goals.path("meals").path(g).doubleValue() : null));
		if (lastWorkout != null)
			out.putObject("workout").put("latest_type", lastWorkout.path("sub_type").asText()).put("total_time", (int) v(sum, "workout.time"));
		String recovery = "rec-" + who + "-" + date;
		if (sleep.path("goals").path("total").path(1).asInt() > asleep && asleep > 0
				&& !s.misc(who).withArray("dismissed_recoveries").toString().contains(recovery))
			out.putObject("sleep_recovery").put("xid", recovery).put("start_time", lastWake(s, who, date))
					.put("end_time", lastWake(s, who, date) + 16 * 3600).put("timezone", s.tzOf(who));
		int rhr = Trends.restingRate(s, who, date);
		if (rhr > 0) out.putObject("heartrate").put("rhr", rhr).put("last_updated_timestamp", Trends.lastReading(s, who, date));
		out.putObject("user_metrics").put("xid", who).put("gender", "female".equalsIgnoreCase(basics.path("gender").asText()) ? 1 : 0)
				.put("dob", basics.path("dob").asText("")).put("weight", basics.path("weight").asDouble()).put("height", basics.path("height").asDouble());
		return out;
	}

	private static long lastWake(Store s, String who, String date) {
		for (ObjectNode ev : s.eventsOf(Set.of(who), Set.of("sleep"))) if (date.equals(ev.path("date").asText())) return ev.path("time_completed").asLong();
		return 0;
	}

	/** Insight cards read off the day's score: steps and sleep against their goals, meals logged. */
	static List<JsonNode> insights(Store s, String who, String date, JsonNode score) {
		List<JsonNode> out = new ArrayList<>();
		JsonNode steps = score.path("move").path("goals").path("steps"), sleep = score.path("sleep").path("goals").path("total");
		int meals = score.path("meals").path("num_meals").asInt();
		if (steps.path(1).asInt() > 0) {
			int done = steps.path(0).asInt(), goal = steps.path(1).asInt();
			out.add(insight(s, who, date, "move", done >= goal ? "Step goal reached" : "Keep moving",
					done >= goal ? String.format("%,d steps today, past your goal of %,d.", done, goal)
							: String.format("%,d steps so far: %,d to go to your goal of %,d.", done, goal - done, goal),
					"pridarix-up://navigate/move-goal", "Change move goal"));
		}
		if (sleep.path(1).asInt() > 0 && sleep.path(0).asInt() > 0) {
			int done = sleep.path(0).asInt() / 60, goal = sleep.path(1).asInt() / 60;
			out.add(insight(s, who, date, "sleep", done >= goal ? "Well rested" : "Short night",
					String.format("You slept %dh %02dm against your goal of %dh %02dm.", done / 60, done % 60, goal / 60, goal % 60),
					"pridarix-up://navigate/smart-alarm", "Set a smart alarm"));
		}
		out.add(insight(s, who, date, "eat", meals > 0 ? "Meals logged" : "What did you eat?",
				meals > 0 ? String.format("%d meal%s logged today, %.0f calories.", meals, meals == 1 ? "" : "s", score.path("meals").path("calories").asDouble())
						: "Nothing logged yet today. Log a meal to see your food score.",
				"pridarix-up://navigate/meal", "Log a meal"));
		return out;
	}

	/** One insight card; its xid is the same for the user, day and kind, so likes and reads kept under it stay. */
	private static ObjectNode insight(Store s, String who, String date, String kind, String head, String text, String action, String actionText) {
		String xid = "ins-" + who + "-" + date + "-" + kind;
		// the keys of its texts: insights.<kind>.<head in words>.title|head|text
		String key = "insights." + kind + "." + head.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", " ").trim().replace(' ', '_');
		ObjectNode kept = s.insights.computeIfAbsent(xid, x -> obj().put("liked", false).put("disliked", false).put("last_read", 0));
		ObjectNode i = obj().put("xid", xid).put("category", kind).put("group", kind).put("group_key", "insights.group." + kind)
				.put("head", head).put("title", head).put("text", text).put("action_url", action).put("action_url_text", actionText)
				.put("title_key", key + ".title").put("head_key", key + ".head").put("text_key", key + ".text")
				.put("display_location", "feed").put("timestamp", Store.now()).put("score", 1);
		i.setAll(kept);
		i.putArray("client_conditions");
		return i;
	}

	/** POST insights/{xid}/like|unlike|dislike|undislike|read|feedback */
	private JsonNode insightAction(Req r) {
		ObjectNode kept = s.insights.get(r.seg(1));
		if (kept == null || !r.seg(1).startsWith("ins-" + r.me + "-")) throw notFound("insight " + r.seg(1));
		switch (String.valueOf(r.seg(2))) {
			case "like":
			case "unlike":
				return kept.put("liked", r.seg(2).equals("like")).put("disliked", false);
			case "dislike":
			case "undislike":
				return kept.put("disliked", r.seg(2).equals("dislike")).put("liked", false);
			case "read":
				return kept.put("last_read", Store.now());
			case "feedback":
				r.form.forEach((k, v) -> kept.withObjectProperty("feedback").set(k, typed(v.get(0))));
				return kept;
			default:
				throw notFound(String.join("/", r.path));
		}
	}

	private static double v(Map<String, Double> sum, String k) {
		return sum.getOrDefault(k, 0.0);
	}

	/** goals.name = [done, goal] */
	private static void goal(ObjectNode part, String name, double done, JsonNode goal) {
		part.withObjectProperty("goals").putArray(name).add((int) done).add(goal.isNumber() ? goal.intValue() : null);
	}

	/** GET users/{x}/feed (x's own), users/{x}/social (with teammates); POST users/{x}/feed a wall message. */
	private JsonNode feed(Req r) {
		String who = Store.xid(s.user(r.who(1)));
		if (!s.canSee(r.me, who)) throw notFound("feed of " + who);
		if (r.is("POST")) {
			if (r.f("message") == null) throw bad("message");
			ObjectNode msg = newEvent(r.me, "message", Store.now(), Store.now()).put("message", r.f("message"))
					.put("title", r.f("message")).put("wall_xid", who).put("date", Store.day(Store.now(), r.tz)).put("time_updated", Store.now());
			s.notify(who, "wall_post_notification", r.me, obj().put("activity_xid", Store.xid(msg)));
			r.status = 201;
			return s.eventView(msg, r.me);
		}
		Set<String> owners = new HashSet<>(Set.of(who));
		if (r.key.equals("u:social")) owners.addAll(s.friendsOf(who));
		// page_token: a time (s or ms), items before it; date: yyyyMMdd, items on or before it; offset: items already served
		String token = r.q("page_token"), date = r.q("date");
		long before = token == null ? Long.MAX_VALUE : Long.parseLong(token) / (token.length() > 11 ? 1000 : 1);
		int limit = r.qi("limit", 20), offset = r.qi("offset", 0);
		List<ObjectNode> all = new ArrayList<>();
		for (ObjectNode ev : s.events.values())
			if ((owners.contains(Store.owner(ev)) || owners.contains(ev.path("wall_xid").asText())) && ev.path("time_created").asLong() < before
					&& (date == null || ev.path("date").asText().compareTo(date) <= 0) && shown(ev, r.me)) all.add(ev);
		if (who.equals(r.me)) // the smart coach's open conversations, in one's own feeds
			for (ObjectNode c : Coach.open(s, r.me)) if (c.path("time_created").asLong() < before) all.add(c);
		all.sort((a, b) -> Long.compare(b.path("time_created").asLong(), a.path("time_created").asLong()));
		ObjectNode out = obj();
		ArrayNode feed = out.putArray("feed");
		for (ObjectNode ev : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())))
			feed.add(feedView(ev, r.me));
		ObjectNode links = out.putObject("links");
		if (offset + limit < all.size()) {
			StringBuilder next = new StringBuilder(WebApiServer.PREFIX.substring(1) + String.join("/", r.path) + "?limit=" + limit + "&offset=" + (offset + limit));
			if (token != null) next.append("&page_token=").append(token);
			if (date != null) next.append("&date=").append(date);
			links.put("next", next.toString());
		}
		return out;
	}

	/** An event as a feed item: a pledge carries the pledge with its progress, a workout its duration (s) at the top, a sleep or move the band's heart rates over its span;
	 * a sleep whether it reached its owner's goal and its time asleep as its title, a body event without a title its weight;
	 * a partner app's post goes by the feed's app_post, a wellness message names its program and sponsor, a group move its group and steps a day as its review has them. */
	private ObjectNode feedView(ObjectNode ev, String viewer) {
		ObjectNode v = s.eventView(ev, viewer);
		if (ev.path("type").asText().equals("generic")) v.put("type", "app_post");
		if (ev.path("type").asText().equals("wellness_communication"))
			v.put("program_name", ev.path("program").path("name").asText()).put("sponsor_name", ev.path("sponsor").path("name").asText());
		if (ev.path("type").asText().equals("wellness_group_move")) {
			ObjectNode week = Trends.groupMove(s, Store.owner(ev));
			v.put("group_name", week.path("group_name").asText()).put("steps", week.path("average").asInt());
		}
		if (ev.path("type").asText().equals("workout")) v.put("duration", ev.path("details").path("time").asLong());
		if (ev.path("type").asText().equals("move")) v.set("bg_hr_ticks", Trends.backgroundTicks(s, Store.owner(ev), ev.path("time_created").asLong(), ev.path("time_completed").asLong()));
		if (ev.path("type").asText().equals("sleep")) {
			JsonNode d = ev.path("details");
			long asleep = d.path("sound").asLong() + d.path("light").asLong() + d.path("rem").asLong() + d.path("clinical_deep").asLong();
			v.put("reached_goal", asleep >= s.user(Store.owner(ev)).path("up_goals").path("sleep").path("total").asLong())
					.put("title", String.format(Locale.ROOT, "%dh %02dm of sleep", asleep / 3600, asleep / 60 % 60))
					.set("hr_ticks", upArray(Trends.backgroundTicks(s, Store.owner(ev), ev.path("time_created").asLong(), ev.path("time_completed").asLong())));
		}
		if (ev.path("type").asText().equals("body") && !ev.hasNonNull("title")) v.put("title", String.format(Locale.ROOT, "%.1f kg", ev.path("weight").asDouble()));
		if (ev.path("type").asText().equals("pledge")) v.put("title", Pledges.view(s, ev, null).path("title").asText()).set("pledge", Pledges.view(s, ev, null));
		return v;
	}

	/** Pledges once accepted (shared ones to teammates); teammates' events only of the kinds they share. */
	private boolean shown(ObjectNode ev, String viewer) {
		String type = ev.path("type").asText(), owner = Store.owner(ev);
		if (type.equals("pledge")) return ev.path("accepted").asBoolean() && (owner.equals(viewer) || ev.path("shared").asBoolean());
		String flag = SHARE.get(type);
		return owner.equals(viewer) || flag == null || s.user(owner).path(flag).asBoolean(!flag.equals("share_body"));
	}

	/** Glasses of water in a meal: the amount of its water items (sub_type 1). */
	static int glasses(JsonNode meal) {
		int n = 0;
		for (JsonNode item : meal.path("items").path("items")) n += item.path("sub_type").asInt() == 1 ? Math.max(1, item.path("amount").asInt(1)) : 0;
		return n;
	}

	/** Rebuilds the owner's water event of a day from the water in that day's meals. */
	private void water(String owner, String date) {
		ObjectNode water = null;
		for (ObjectNode ev : s.eventsOf(Set.of(owner), Set.of("water"))) if (date.equals(ev.path("date").asText())) water = ev;
		ArrayNode meals = WebApiServer.arr();
		int total = 0;
		for (ObjectNode meal : s.eventsOf(Set.of(owner), Set.of("meal")))
			if (date.equals(meal.path("date").asText()) && glasses(meal) > 0) {
				meals.addObject().put("meal_xid", Store.xid(meal)).put("timestamp", meal.path("time_created").asLong()).put("num_water", glasses(meal));
				total += glasses(meal);
			}
		if (total == 0) {
			if (water != null) s.events.remove(Store.xid(water));
			return;
		}
		if (water == null) water = newEvent(owner, "water", 0, 0);
		water.put("time_created", meals.path(meals.size() - 1).path("timestamp").asLong()).put("time_completed", meals.path(0).path("timestamp").asLong()); // first to last glass (newest meal first)
		ObjectNode d = water.put("date", date).put("time_updated", Store.now()).put("title", total + " glasses of water").put("num_water", total).withObjectProperty("details");
		d.put("num_water", total).set("meals", meals);
	}

	private ObjectNode newEvent(String owner, String type, long start, long end) {
		ObjectNode ev = obj().put("xid", Store.newXid()).put("type", type).put("time_created", start).put("time_completed", end);
		ev.putObject("user").put("xid", owner);
		ev.putObject("details");
		s.events.put(Store.xid(ev), ev);
		return ev;
	}

	/** Puts the posted fields and files into the event and works out what follows from them. */
	private void apply(ObjectNode ev, Req r) {
		ObjectNode d = ev.withObjectProperty("details");
		if (ev.path("type").asText().equals("meal") && r.f("title") == null) ev.remove("title"); // made again from its foods
		r.form.forEach((k, values) -> {
			JsonNode v = typed(values.get(0));
			if (k.equals("share")) ev.set("shared", v);
			else if (k.equals("place_acc")) d.set("accuracy", v);
			else if (k.equals("items")) {
				if (!v.isArray()) throw bad("items");
				v.forEach(item -> ((ObjectNode) item).put("xid", item.path("xid").asText(Store.newXid())));
				ev.set("items", upArray(v));
			} else if (k.equals("sleep_recording")) { // a night's edit: its new span and zone; a recovered night also what the band read
				ev.put("time_created", v.path("start_time").asLong()).put("time_completed", v.path("end_time").asLong());
				d.put("tz", v.path("tz").asText(d.path("tz").asText(null)));
				if (v.path("is_recovered").asBoolean()) night(d, v);
				else if (!d.has("sound")) d.remove("light"); // a night logged by hand counts as light sleep again, over its new span
			} else (TOP.contains(k) ? ev : d).set(k, v);
		});
		r.files.forEach((name, bytes) -> { // photo: the meal's; photo_N: item N's
			JsonNode target = name.equals("photo") ? ev : ev.path("items").path("items").path(name.matches("photo_\\d+") ? Integer.parseInt(name.substring(6)) : -1);
			if (target.isObject()) ((ObjectNode) target).put("image", s.saveImage(bytes));
		});
		derive(ev, r.tz);
		if (List.of("sleep", "workout").contains(ev.path("type").asText())) picture(ev);
		if (ev.path("type").asText().equals("meal")) water(Store.owner(ev), ev.path("date").asText());
	}

	private static void derive(ObjectNode ev, String tz) {
		ObjectNode d = ev.withObjectProperty("details");
		long start = ev.path("time_created").asLong(0) == 0 ? Store.now() : ev.path("time_created").asLong();
		long end = Math.max(start, ev.path("time_completed").asLong());
		ev.put("time_created", start).put("time_completed", end).put("time_updated", Store.now());
		if (!d.hasNonNull("tz") && tz != null) d.put("tz", tz);
		String type = ev.path("type").asText();
		ev.put("date", Store.day(type.equals("sleep") ? end : start, d.path("tz").asText(null))); // a night is the day one wakes
		if (type.equals("workout")) {
			d.put("time", end - start);
			if (!d.has("active_time")) d.put("active_time", end - start);
		} else if (type.equals("sleep")) {
			d.put("duration", end - start).put("asleep_time", start + d.path("time_to_sleep").asLong()).put("awake_time", end);
			// without band phases the night, less falling asleep and awake time, counts as light sleep
			if (!d.has("light") && !d.has("sound"))
				d.put("light", Math.max(0, end - start - d.path("time_to_sleep").asLong() - d.path("awake").asLong()));
		} else if (type.equals("meal")) {
			int drinks = 0;
			List<String> names = new ArrayList<>();
			for (String n : NUTRIENTS) d.put(n, 0.0);
			for (JsonNode item : ev.path("items").path("items")) {
				drinks += List.of("drink", "glass").contains(item.path("type").asText()) ? 1 : 0; // a drink, or a serving in a glass
				for (String n : NUTRIENTS) d.put(n, d.path(n).asDouble() + item.path(n).asDouble());
				if (item.hasNonNull("name")) names.add(item.path("name").asText());
			}
			d.put("num_foods", ev.path("items").path("size").asInt() - drinks).put("num_drinks", drinks);
			// a meal sent without a title is called by its foods, or by its note when it has none
			if (!ev.hasNonNull("title")) ev.put("title", names.isEmpty() ? ev.path("note").asText("") : String.join(", ", names));
		}
	}

	/** What the band read of a night, from its sleep recording, into the night's details. */
	private static void night(ObjectNode d, JsonNode rec) {
		for (String k : Arrays.asList("time_to_sleep", "awakenings", "quality", "nap", "body", "mind", "smart_alarm_fire",
				"suggested_start_time", "suggested_end_time", "sunrise", "sunset")) if (rec.has(k)) d.set(k, rec.get(k));
		for (String[] k : new String[][]{{"light", "light"}, {"sound", "deep"}, {"rem", "rem"}, {"awake", "awake"}, {"clinical_deep", "clinical_deep"}})
			d.put(k[0], rec.path("sleep_secs_" + k[1]).asInt());
	}

	/** POST users/@me/band: recordings become workouts and sleeps, background ticks the day's move. */
	private JsonNode bandUpload(Req r) {
		String tz = r.f("tz") == null ? r.tz : r.f("tz"); // the offset in seconds, else the request's zone
		if (tz != null && tz.matches("-?\\d+")) tz = "GMT" + (tz.equals("0") ? "" : ZoneOffset.ofTotalSeconds(Integer.parseInt(tz)).getId());
		int[] made = new int[3];
		for (String kind : List.of("workout", "sleep")) {
			for (JsonNode rec : typed(r.f(kind + "_recordings"))) {
				String dbid = rec.path("dbid").asText();
				if (s.eventsOf(Set.of(r.me), null).stream().anyMatch(e -> dbid.equals(e.path("details").path("dbid").asText()))) continue;
				ObjectNode ev = newEvent(r.me, kind, rec.path("start_time").asLong(), rec.path("end_time").asLong());
				ObjectNode d = ev.withObjectProperty("details").put("dbid", dbid).put("tz", rec.path("tz").asText(tz));
				ArrayNode snap = arr();
				for (JsonNode t : rec.path("ticks")) {
					snap.addArray().add(t.path("time").asLong()).add(t.path(kind.equals("sleep") ? "depth" : "steps").asInt());
					if (kind.equals("workout")) addTick(d, t);
				}
				for (JsonNode t : rec.path("hr_ticks")) heartRate(r.me, t.path("time").asLong(), t.path("hr").asInt(), tz);
				if (rec.has("band_type")) ev.putArray("band_types").add(rec.path("band_type").asInt());
				if (kind.equals("sleep")) night(d, rec);
				derive(ev, tz);
				s.snapshots.put(Store.xid(ev), snap);
				picture(ev);
				made[kind.equals("sleep") ? 2 : 0]++;
			}
		}
		Set<String> moved = new HashSet<>();
		for (JsonNode t : typed(r.f("ticks"))) {
			if (!t.has("steps")) continue; // skin-response ticks carry no activity
			long time = t.path("time").asLong();
			ObjectNode move = null;
			for (ObjectNode ev : s.eventsOf(Set.of(r.me), Set.of("move"))) if (Store.day(time, tz).equals(ev.path("date").asText())) move = ev;
			if (move == null) {
				move = newEvent(r.me, "move", time, time);
				s.snapshots.put(Store.xid(move), arr());
				made[1]++;
			}
			ArrayNode snap = s.snapshots.get(Store.xid(move));
			boolean seen = false;
			for (JsonNode p : snap) seen |= p.get(0).asLong() == time;
			if (seen) continue;
			snap.addArray().add(time).add(t.path("steps").asInt()).add(t.path("time_completed").asLong(time));
			heartRate(r.me, time, t.path("hr").asInt(), tz);
			addTick(move.withObjectProperty("details"), t);
			stretches(move.withObjectProperty("details"), snap);
			move.put("time_created", Math.min(move.path("time_created").asLong(), time)).put("time_completed", Math.max(move.path("time_completed").asLong(), time));
			derive(move, tz);
			moved.add(Store.xid(move));
		}
		for (String x : moved) picture(s.events.get(x));
		return obj().put("workouts", made[0]).put("moves", made[1]).put("sleeps", made[2]);
	}

	/**
	 * Draws a sleep's, a workout's or a move's picture on a clear background (the card's colour shows through), a bar
	 * per tick of its snapshot as high as its depth or steps (one band across one without ticks),
	 * and keeps it as the event's image; a picture the app sent stays.
	 */
	private void picture(ObjectNode ev) {
		String xid = Store.xid(ev), own = WebApiServer.PREFIX.substring(1) + "images/" + xid;
		if (!ev.path("image").asText("").isEmpty() && !ev.path("image").asText().equals(own)) return;
		BufferedImage img = new BufferedImage(480, 160, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(255, 255, 255, 176));
		long start = ev.path("time_created").asLong(), span = ev.path("time_completed").asLong() - start + 60, max = 1;
		ArrayNode points = s.snapshots.getOrDefault(xid, arr());
		for (JsonNode p : points) max = Math.max(max, p.get(1).asLong());
		for (JsonNode p : points) {
			int h = (int) (p.get(1).asLong() * 140 / max);
			g.fillRect((int) ((p.get(0).asLong() - start) * 480 / span), 160 - h, (int) Math.max(2, 480 * 60 / span), h);
		}
		if (points.isEmpty()) g.fillRect(0, 80, 480, 80);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.images.put(xid, png.toByteArray());
		ev.put("image", own);
	}

	/** Keeps a background heart-rate reading of the band (none when hr is 0). */
	private void heartRate(String who, long time, int hr, String tz) {
		if (hr > 0) s.misc(who).withArray("bg_hr").addObject().put("time", time).put("hr", hr).put("tz", tz);
	}

	/**
	 * The longest stretches of a day's move with steps and without (s), from its ticks [time, steps, end]: ticks with steps
	 * that follow on each other make one active stretch; the time between active stretches is idle.
	 */
	private static void stretches(ObjectNode d, ArrayNode snap) {
		List<JsonNode> ticks = new ArrayList<>();
		snap.forEach(ticks::add);
		ticks.sort((a, b) -> Long.compare(a.get(0).asLong(), b.get(0).asLong()));
		long active = 0, idle = 0, start = 0, end = 0, still = ticks.get(0).get(0).asLong(), last = still;
		for (JsonNode t : ticks) {
			long from = t.get(0).asLong(), to = Math.max(from, t.path(2).asLong(from));
			last = Math.max(last, to);
			if (t.get(1).asInt() <= 0) continue;
			if (from > end || end == 0) { // a new active stretch
				idle = Math.max(idle, from - still);
				start = from;
			}
			end = Math.max(end, to);
			still = end;
			active = Math.max(active, end - start);
		}
		d.put("longest_active", active).put("longest_idle", Math.max(idle, last - still));
	}

	/** Adds one activity tick (distance in metres) to a move or workout. */
	private static void addTick(ObjectNode d, JsonNode t) {
		d.put("steps", d.path("steps").asInt() + t.path("steps").asInt()).put("calories", d.path("calories").asDouble() + t.path("calories").asDouble())
				.put("km", d.path("km").asDouble() + t.path("distance").asDouble() / 1000)
				.put("active_time", d.path("active_time").asLong() + t.path("active_time").asLong());
	}
}

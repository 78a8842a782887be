/*
 * Part of the web API stand-in (not the real service): pledges — one a day offered to each user in
 * the day's score (water or steps, by turns: the Home water card takes any "eat" pledge in progress
 * as water, so the app's meal pledge, an "eat" one too, is only kept when stored or repeated),
 * accepted, declined, repeated for the next day or made private; their progress is read off the
 * user's kept events of that day. A pledge is kept as an event of type "pledge", so its comments,
 * emotions and feed entry go through Events; the feed entry holds the pledge, whose "type" is the
 * pledge's own (pledge_water, ...).
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.ApiError;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.typed;

final class Pledges implements WebApiServer.Family {

	/** type, category, unit, what is pledged, the unit of one; the first OFFERED are offered by turns */
	private static final String[][] KINDS = {{"pledge_water", "eat", "glasses", "drink %d glasses of water", "glass"},
			{"pledge_stepgoal", "move", "steps", "walk %,d steps", "step"}, {"pledge_calorie", "eat", "meals", "log %d meals", "meal"}};
	private static final int OFFERED = 2;

	private final Store s;
	private final WebApiServer.Family events;

	Pledges(Store s, WebApiServer.Family events) {
		this.s = s;
		this.events = events;
	}

	@Override
	public String[] keys() {
		return new String[]{"pledges", "u:pledges"};
	}

	@Override
	public JsonNode handle(Req r) {
		if (r.key.equals("u:pledges")) { // GET users/@me/pledges: today's and the accepted ones still running
			if (!r.is("GET")) throw badMethod(r);
			offer(s, r.me, Store.day(Store.now(), r.tz));
			ObjectNode out = obj();
			ArrayNode items = out.putArray("items");
			for (ObjectNode p : s.eventsOf(Set.of(r.me), Set.of("pledge"))) {
				String st = view(s, p, r.tz).path("status").asText();
				if (st.equals("new") || st.equals("in_progress") || st.equals("completed_active")) items.add(view(s, p, r.tz));
			}
			return out.put("size", items.size());
		}
		ObjectNode p = s.visibleEvent(r.seg(1), r.me);
		if (!p.path("type").asText().equals("pledge")) throw notFound("pledge " + r.seg(1));
		boolean mine = Store.owner(p).equals(r.me);
		String action = String.valueOf(r.seg(2));
		if (action.equals("null") && r.is("GET")) return view(s, p, r.tz);
		if (!mine || !List.of("accept", "decline", "repeat", "privacy").contains(action)) return events.handle(r);
		if (!r.is("POST")) throw badMethod(r);
		switch (action) {
			case "accept":
			case "decline":
				if (p.path("accepted").asBoolean() || p.path("declined").asBoolean())
					throw new ApiError(400, "invalid_request", "pledge_already_answered");
				p.put(action.equals("accept") ? "accepted" : "declined", true).put("time_" + action + "ed", Store.now()).put("time_updated", Store.now());
				if (action.equals("accept")) p.put("shared", true);
				return view(s, p, r.tz);
			case "repeat": { // the same pledge for the day after, accepted
				String next = LocalDate.parse(p.path("date").asText(), DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
				ObjectNode again = make(s, r.me, next, p.path("pledge_type").asText()).put("accepted", true).put("repeated", true)
						.put("time_accepted", Store.now()).put("shared", p.path("shared").asBoolean());
				p.put("repeated", true);
				return view(s, again, r.tz);
			}
			default: // privacy: shared=true|false
				p.put("shared", typed(r.f("shared")).asBoolean());
				return view(s, p, r.tz);
		}
	}

	/** The day's pledge of a user, made when first asked for; none for days gone by. */
	static ObjectNode offer(Store s, String who, String date) {
		for (ObjectNode p : s.eventsOf(Set.of(who), Set.of("pledge")))
			if (p.path("date").asText().equals(date)) return p;
		if (date.compareTo(Store.day(Store.now() - 14 * 3600, null)) < 0) return null; // a day gone by in every zone
		int kind = (int) (LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).toEpochDay() % OFFERED);
		return make(s, who, date, KINDS[kind][0]);
	}

	private static ObjectNode make(Store s, String who, String date, String type) {
		ObjectNode p = obj().put("xid", Store.newXid()).put("type", "pledge").put("pledge_type", type).put("date", date)
				.put("time_created", Store.now()).put("time_updated", Store.now()).put("accepted", false).put("declined", false)
				.put("repeated", false).put("shared", false);
		p.putObject("user").put("xid", who);
		s.events.put(Store.xid(p), p);
		return p;
	}

	/** A pledge as the app reads it: its goal, the day's value so far, its status and texts; its day ends at midnight in tz (the asker's zone; the owner's when null). */
	static ObjectNode view(Store s, ObjectNode p, String tz) {
		String who = Store.owner(p), date = p.path("date").asText(), type = p.path("pledge_type").asText();
		String[] kind = KINDS[0];
		for (String[] k : KINDS) if (k[0].equals(type)) kind = k;
		JsonNode goals = s.user(who).path("up_goals");
		int goal = type.equals("pledge_stepgoal") ? goals.path("move").path("steps").asInt(10000)
				: type.equals("pledge_calorie") ? 3 : 8;
		int value = 0;
		ArrayNode series = WebApiServer.arr();
		TreeMap<Long, Integer> added = new TreeMap<>(); // when each entry ended -> what it added
		for (ObjectNode ev : s.eventsOf(Set.of(who), null)) {
			if (!date.equals(ev.path("date").asText())) continue;
			String t = ev.path("type").asText();
			int before = value;
			if (type.equals("pledge_stepgoal") && (t.equals("move") || t.equals("workout"))) value += ev.path("details").path("steps").asInt();
			if (type.equals("pledge_calorie") && t.equals("meal")) { // each meal logged, with its calories and photo
				value++;
				series.addObject().put("xid", Store.xid(ev)).put("timestamp", ev.path("time_created").asLong())
						.put("count", (int) Math.round(ev.path("details").path("calories").asDouble())).put("image", ev.path("image").asText(null));
			}
			if (type.equals("pledge_water") && t.equals("meal")) {
				int glasses = Events.glasses(ev);
				value += glasses;
				if (glasses > 0) series.addObject().put("xid", Store.xid(ev)).put("timestamp", ev.path("time_created").asLong()).put("count", glasses);
			}
			if (value > before) added.merge(ev.path("time_completed").asLong(ev.path("time_created").asLong()), value - before, Integer::sum);
		}
		long reachedAt = 0; // the time the entry that made the goal ended
		int sum = 0;
		for (Map.Entry<Long, Integer> e : added.entrySet()) if (reachedAt == 0 && (sum += e.getValue()) >= goal) reachedAt = e.getKey();
		boolean over = date.compareTo(Store.day(Store.now(), s.tzOf(who))) < 0, reached = value >= goal;
		String status = p.path("declined").asBoolean() ? "declined" : !p.path("accepted").asBoolean() ? (over ? "expired" : "new")
				: reached ? (over ? "completed_expired" : "completed_active") : over ? "incomplete_expired" : "in_progress";
		ObjectNode v = s.eventView(p, who);
		if (status.startsWith("completed")) v.put("time_completed", Math.max(reachedAt, p.path("time_accepted").asLong())); // reached, at the earliest when taken
		v.put("type", type).put("status", status).put("goal", goal).put("value", value).put("goal_reached", reached)
				.put("category", kind[1]).put("content_key", type).put("is_multi_day", false).put("is_multi_day_end", false)
				.put("time_pledge_ended", LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(Store.zone(tz != null ? tz : s.tzOf(who))).toEpochSecond());
		String what = String.format(kind[3], goal);
		v.put("title", "Pledge to " + what);
		String[] card = !p.path("accepted").asBoolean() ? new String[]{"Today, " + what + "?", "Pledge to " + what + " today. Your progress shows here as you log it."}
				: status.equals("in_progress") ? new String[]{"Your pledge today: " + what, "Your progress shows here as you log it."}
				: new String[]{(reached ? "You kept your pledge to " : "Your pledge has ended: ") + what, String.format("You logged %,d of %,d %s.", value, goal, kind[2])};
		v.putObject("content").put("insight_teaser_title", "Take a pledge").put("insight_card_title", card[0])
				.put("insight_card_body", card[1])
				.put("detail_title", "Pledge to " + what).put("detail_subtitle", String.format("%,d of %,d %s", value, goal, kind[2]))
				.put("detail_status", reached ? "Goal reached" : String.format("%,d %s to go", goal - value, kind[goal - value == 1 ? 4 : 2]))
				.put("detail_body", "Progress counts what you log on "
						+ LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.ofPattern("MMM d", Locale.US)) + ".");
		v.set("timeseries_data", series);
		v.putArray("schedule").addObject().put("xid", Store.xid(p)).put("date", date).put("status", status).put("goal", goal).put("value", value)
				.put("accepted", p.path("accepted").asBoolean()).put("declined", p.path("declined").asBoolean()).put("repeated", p.path("repeated").asBoolean())
				.put("time_created", p.path("time_created").asLong()).put("time_accepted", p.path("time_accepted").asLong());
		return v;
	}

	/** The pledge insight card of a day's score: the day's pledge while it is open. */
	static List<JsonNode> insights(Store s, String who, String date, String tz) {
		List<JsonNode> out = new ArrayList<>();
		ObjectNode p = date.equals(Store.day(Store.now(), tz)) ? offer(s, who, date) : null;
		if (p == null || p.path("declined").asBoolean()) return out;
		ObjectNode v = view(s, p, tz);
		String key = "pledges." + p.path("pledge_type").asText() + ".";
		ObjectNode i = obj().put("xid", "ins-" + who + "-" + date + "-pledge").put("category", v.path("category").asText())
				.put("group", "pledge").put("group_key", "insights.group.pledge").put("display_location", "feed")
				.put("title", v.path("content").path("insight_teaser_title").asText()).put("title_key", key + "insight_teaser_title")
				.put("head", v.path("content").path("insight_card_title").asText()).put("head_key", key + "insight_card_title")
				.put("text", v.path("content").path("insight_card_body").asText()).put("text_key", key + "insight_card_body")
				.put("timestamp", p.path("time_created").asLong()).put("score", 2);
		i.putArray("client_conditions");
		i.setAll(s.insights.computeIfAbsent(Store.xid(i), x -> obj().put("liked", false).put("disliked", false).put("last_read", 0)));
		i.set("pledge", v);
		out.add(i);
		return out;
	}
}

/*
 * Part of the web API stand-in (not the real service): the figures read off a user's kept events —
 * trends per day, week or month, the daily dashboard of steps and sleep, heart rates from the
 * on-demand readings the app posts and the band's background ones, and a team's week of steps (group move).
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.typed;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

final class Trends implements WebApiServer.Family {

	private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
	/** Trend field -> where it is summed from: event type and detail key. */
	private static final String[][] FIELDS = {{"m_steps", "move", "steps"}, {"m_distance", "move", "km"},
			{"m_calories", "move", "calories"}, {"m_active_time", "move", "active_time"}, {"m_workout_time", "workout", "time"},
			{"s_duration", "sleep", "duration"}, {"s_sound", "sleep", "sound"}, {"s_light", "sleep", "light"}, {"s_rem", "sleep", "rem"},
			{"s_awake", "sleep", "awake"}, {"s_clinical_deep", "sleep", "clinical_deep"}, {"s_quality", "sleep", "quality"},
			{"e_calories", "meal", "calories"}, {"e_protein", "meal", "protein"}, {"e_fiber", "meal", "fiber"}, {"e_sodium", "meal", "sodium"},
			{"e_sugar", "meal", "sugar"}, {"e_calcium", "meal", "calcium"}, {"e_cholesterol", "meal", "cholesterol"},
			{"e_carbs", "meal", "carbohydrate"}, {"e_total_fat", "meal", "fat"}, {"e_sat_fat", "meal", "saturated_fat"},
			{"e_unsat_fat", "meal", "unsaturated_fat"}};

	private final Store s;

	Trends(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"u:trends", "u:dailydashboard", "u:heartrates", "u:ondemand_hr", "upforgroups"};
	}

	@Override
	public JsonNode handle(Req r) {
		switch (r.key) {
			case "u:trends":
				return trends(r);
			case "u:dailydashboard":
				return dashboard(r);
			case "u:heartrates":
				return heartRates(r);
			case "u:ondemand_hr": { // POST bid, hr, time, tz, band_type, fw_version, estimates
				if (!r.is("POST")) throw badMethod(r);
				ObjectNode tick = obj().put("time", typed(r.f("time")).asLong(Store.now())).put("hr", typed(r.f("hr")).asInt())
						.put("band_type", r.f("band_type")).put("tz", r.f("tz") == null ? r.tz : r.f("tz"));
				if (tick.path("hr").asInt() <= 0) throw WebApiServer.bad("hr");
				s.misc(r.me).withArray("hr").add(tick);
				r.status = 201;
				return tick.deepCopy();
			}
			default: // GET upforgroups/groupmove/{user or team}
				if (!"groupmove".equals(r.seg(1))) throw notFound(String.join("/", r.path));
				return groupMove(r);
		}
	}

	/** The sums of one user's day, by trend field. */
	private static ObjectNode day(Store s, String who, String date) {
		ObjectNode t = obj();
		for (ObjectNode ev : s.eventsOf(Set.of(who), null)) {
			if (!date.equals(ev.path("date").asText())) continue;
			String type = ev.path("type").asText();
			for (String[] f : FIELDS)
				if (f[1].equals(type) || f[1].equals("move") && type.equals("workout") && !f[2].equals("time"))
					t.put(f[0], t.path(f[0]).asDouble() + ev.path("details").path(f[2]).asDouble());
			if (type.equals("sleep")) t.put("s_asleep_time", ev.path("details").path("asleep_time").asLong())
					.put("s_awake_time", ev.path("details").path("awake_time").asLong());
			if (type.equals("body") && ev.has("weight")) t.put("weight", ev.path("weight").asDouble());
		}
		return t;
	}

	/** users/{x}/trends?end_date=&range=d&range_duration=N&bucket_size=d|w|m : [[date, figures], ...], a bucket's figures the mean of its days with data. */
	private JsonNode trends(Req r) {
		String who = Store.xid(s.user(r.who(1)));
		if (!s.canSee(r.me, who)) throw notFound("trends of " + who);
		LocalDate end = r.q("end_date") == null ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(r.q("end_date"), DAY);
		int days = Math.max(1, r.qi("range_duration", 30)) * ("w".equals(r.q("range")) ? 7 : "m".equals(r.q("range")) ? 30 : 1);
		String bucket = r.q("bucket_size") == null ? "d" : r.q("bucket_size");
		Map<String, List<ObjectNode>> buckets = new TreeMap<>();
		String earliest = null;
		for (LocalDate d = end.minusDays(days - 1); !d.isAfter(end); d = d.plusDays(1)) {
			ObjectNode t = day(s, who, d.format(DAY));
			if (t.isEmpty()) continue;
			LocalDate start = bucket.equals("w") ? d.with(DayOfWeek.MONDAY) : bucket.equals("m") ? d.withDayOfMonth(1) : d;
			buckets.computeIfAbsent(bucket.equals("m") ? start.format(MONTH) : start.format(DAY), x -> new ArrayList<>()).add(t); // a month is keyed yyyyMM
			if (earliest == null) earliest = d.format(DAY);
		}
		ObjectNode out = obj().put("earliest", earliest);
		out.putObject("links");
		ArrayNode data = out.putArray("data");
		buckets.forEach((date, list) -> {
			ObjectNode mean = obj();
			for (ObjectNode t : list) t.properties().forEach(e -> mean.put(e.getKey(), mean.path(e.getKey()).asDouble() + e.getValue().asDouble() / list.size()));
			data.addArray().add(date).add(mean);
		});
		return out;
	}

	/** users/@me/dailydashboard/steps|sleepduration?date= : the seven days up to date, with their goals. */
	private JsonNode dashboard(Req r) {
		boolean sleep = "sleepduration".equals(r.seg(3));
		if (!sleep && !"steps".equals(r.seg(3))) throw notFound(String.join("/", r.path));
		LocalDate end = r.q("date") == null ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(r.q("date"), DAY);
		int goal = r.user.path("up_goals").path(sleep ? "sleep" : "move").path(sleep ? "total" : "steps").asInt();
		ObjectNode out = obj().put("date", Integer.parseInt(end.format(DAY))).put("type", sleep ? 1 : 0);
		ArrayNode days = out.putArray("days");
		int sum = 0, counted = 0, most = goal;
		for (LocalDate d = end.minusDays(6); !d.isAfter(end); d = d.plusDays(1)) {
			ObjectNode t = day(s, r.me, d.format(DAY));
			int value = sleep ? t.path("s_sound").asInt() + t.path("s_light").asInt() + t.path("s_rem").asInt() + t.path("s_clinical_deep").asInt()
					: t.path("m_steps").asInt();
			days.addObject().put("xid", r.me + "-" + d.format(DAY)).put("date", Integer.parseInt(d.format(DAY))).put("value", value)
					.put("goal", goal).put("type", sleep ? 1 : 0).put("resting_heartrate", restingRate(s, r.me, d.format(DAY)));
			sum += value;
			counted += value > 0 ? 1 : 0;
			most = Math.max(most, value);
		}
		// the value a full bar stands for: the largest day or the goal, with half again to spare for the labels
		return out.put("average", counted == 0 ? 0 : sum / counted).put("right_edge", Math.max(1, most + most / 2));
	}

	/** The user's readings on a day (yyyyMMdd in each reading's zone): on-demand ("hr") or the band's background ones ("bg_hr"). */
	private static List<JsonNode> readings(Store s, String who, String date, String kind) {
		List<JsonNode> out = new ArrayList<>();
		for (JsonNode t : s.misc(who).withArray(kind))
			if (date.equals(Store.day(t.path("time").asLong(), t.path("tz").asText(null)))) out.add(t);
		return out;
	}

	/** The time of a day's latest reading; 0 without readings. */
	static long lastReading(Store s, String who, String date) {
		long last = 0;
		for (JsonNode t : readings(s, who, date, "hr")) last = Math.max(last, t.path("time").asLong());
		return last;
	}

	/** The band's background readings from start to end (s), as ticks {time, hr}. */
	static ArrayNode backgroundTicks(Store s, String who, long start, long end) {
		ArrayNode out = WebApiServer.arr();
		for (JsonNode t : s.misc(who).withArray("bg_hr"))
			if (t.path("time").asLong() >= start && t.path("time").asLong() <= end) out.addObject().put("time", t.path("time").asLong()).put("hr", t.path("hr").asInt());
		return out;
	}

	/** A day's resting rate: its lowest reading; 0 without readings. */
	static int restingRate(Store s, String who, String date) {
		int min = 0;
		for (JsonNode t : readings(s, who, date, "hr")) min = min == 0 ? t.path("hr").asInt() : Math.min(min, t.path("hr").asInt());
		return min;
	}

	/** users/@me/heartrates?start_time=&end_time=&limit= : one item a day with readings, and the insight cards they give. */
	private JsonNode heartRates(Req r) {
		long from = r.query.containsKey("start_time") ? Long.parseLong(r.q("start_time")) : 0, to = r.query.containsKey("end_time") ? Long.parseLong(r.q("end_time")) : Long.MAX_VALUE;
		Set<String> dates = new HashSet<>();
		for (JsonNode t : s.misc(r.me).withArray("hr"))
			if (t.path("time").asLong() >= from && t.path("time").asLong() <= to) dates.add(Store.day(t.path("time").asLong(), t.path("tz").asText(null)));
		List<JsonNode> items = new ArrayList<>();
		ArrayNode insights = WebApiServer.arr();
		for (String date : new TreeSet<>(dates).descendingSet()) {
			if (items.size() >= r.qi("limit", 1000)) break;
			List<JsonNode> day = readings(s, r.me, date, "hr");
			// a day's item is created at the day's start, so the trend's "on or before the day" (time_created <= its start) holds it
			ObjectNode item = obj().put("xid", "hr-" + r.me + "-" + date).put("type", "heartrate").put("date", date)
					.put("time_created", LocalDate.parse(date, DAY).atStartOfDay(Store.zone(day.get(0).path("tz").asText(null))).toEpochSecond())
					.put("resting_heartrate", restingRate(s, r.me, date));
			item.putObject("details").put("tz", day.get(0).path("tz").asText(null));
			item.set("user", s.view(r.me, r.me));
			ArrayNode ticks = item.putArray("ondemand_hr_ticks");
			int sum = 0, max = 0;
			for (JsonNode t : day) {
				ticks.addObject().put("time", t.path("time").asLong()).put("hr", t.path("hr").asInt()).put("band_type", t.path("band_type").asText(null));
				sum += t.path("hr").asInt();
				max = Math.max(max, t.path("hr").asInt());
			}
			// the band's background readings of the day, those taken in one of the user's sleeps apart
			ArrayNode moveTicks = item.putArray("bg_move_day_hr_ticks"), sleepTicks = item.putArray("bg_sleep_day_hr_ticks");
			for (JsonNode t : readings(s, r.me, date, "bg_hr")) {
				boolean asleep = false;
				for (ObjectNode sl : s.eventsOf(Set.of(r.me), Set.of("sleep")))
					asleep |= t.path("time").asLong() >= sl.path("time_created").asLong() && t.path("time").asLong() <= sl.path("time_completed").asLong();
				(asleep ? sleepTicks : moveTicks).addObject().put("time", t.path("time").asLong()).put("hr", t.path("hr").asInt());
			}
			item.putObject("background_hr_stats").put("avg", sum / day.size()).put("max", max).put("min", restingRate(s, r.me, date));
			items.add(item);
			insights.addObject().put("xid", "ins-" + r.me + "-" + date + "-heartrate").put("category", "heartrate").put("group", "heartrate")
					.put("group_key", "insights.group.heartrate").put("display_location", "summary_hr_day")
					.put("timestamp", day.get(0).path("time").asLong()).put("head", "Resting heart rate").put("title", "Resting heart rate")
					.put("title_key", "insights.heartrate.resting.title").put("head_key", "insights.heartrate.resting.head").put("text_key", "insights.heartrate.resting.text")
					.put("text", String.format("Your lowest reading on this day was %d bpm, out of %d reading%s averaging %d bpm.",
							restingRate(s, r.me, date), day.size(), day.size() == 1 ? "" : "s", sum / day.size()))
					.putArray("client_conditions");
		}
		ObjectNode out = upArray(items);
		out.putObject("links");
		out.putObject("info").set("insight", insights);
		return out;
	}

	private JsonNode groupMove(Req r) {
		ObjectNode ev = s.events.get(String.valueOf(r.seg(2)));
		String who = ev != null ? Store.owner(ev) : Store.xid(s.user(r.who(2)));
		if (!s.canSee(r.me, who)) throw notFound("group move " + r.seg(2));
		return groupMove(s, who);
	}

	/** The week (Monday on) of a user and their teammates: the user's steps against the group's mean, day by day. */
	static ObjectNode groupMove(Store s, String who) {
		Set<String> group = new HashSet<>(s.friendsOf(who));
		group.add(who);
		LocalDate monday = LocalDate.now(ZoneOffset.UTC).with(DayOfWeek.MONDAY);
		ObjectNode out = obj().put("xid", "gm-" + who + "-" + monday.format(DAY)).put("type", "wellness_group_move")
				.put("group_name", s.user(who).path("first").asText() + "'s team")
				.put("time_started", monday.atStartOfDay().toEpochSecond(ZoneOffset.UTC)).put("time_ended", monday.plusDays(7).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - 1) // Sunday's last second
				.put("goal", s.user(who).path("up_goals").path("move").path("steps").asInt());
		ObjectNode byDay = out.putObject("average_steps_by_day");
		int mine = 0, all = 0, best = -1, days = 0;
		double km = 0, active = 0;
		for (int i = 0; i < 7; i++) {
			String date = monday.plusDays(i).format(DAY);
			int sum = 0;
			for (String u : group) {
				sum += day(s, u, date).path("m_steps").asInt();
				active += day(s, u, date).path("m_active_time").asDouble();
			}
			if (!monday.plusDays(i).isAfter(LocalDate.now(ZoneOffset.UTC))) days++; // the week's days so far
			int own = day(s, who, date).path("m_steps").asInt();
			long at = monday.plusDays(i).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000;
			byDay.put(String.valueOf(at), sum / group.size());
			mine += own;
			km += day(s, who, date).path("m_distance").asDouble();
			all += sum;
			if (own > best) {
				best = own;
				out.put("best_day", at / 1000); // seconds, as the review formats it
			}
		}
		// a member's steps and active time (s) a day, on the week's days so far
		return out.put("performance", mine).put("average", all / group.size() / days).put("activity_average", (int) (active / group.size() / days))
				.put("delta", mine - all / group.size()).put("distance", (int) Math.round(km * 1000));
	}
}

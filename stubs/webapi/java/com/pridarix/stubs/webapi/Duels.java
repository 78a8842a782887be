/*
 * Part of the web API stand-in (not the real service): step duels between teammates under duel/ —
 * invitations and their answers, the matches scored from the players' held steps, their history,
 * score series and comments, forfeits, each user's record and statistics, and the teammates to duel.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.ApiError;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static com.pridarix.stubs.webapi.WebApiServer.arr;
import static com.pridarix.stubs.webapi.WebApiServer.bad;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

/**
 * Handles duel/ routes, first running refresh on every stored match: it expires invites past their
 * expiration time, rescores active matches from the players' steps, and ends those past the first
 * player's end time. Matches, invites and comments live in the Store's shared duels, duelInvites
 * and duelComments collections. An invite creates a match in matchmaking; accepting makes it
 * active and gives both players start and end times, while rejecting or cancelling ends it as
 * cancelled. sees decides visibility: the players, plus a player's teammates when the match is
 * public. Scores, hourly series, records and statistics come from move and workout events, using
 * held band ticks when there are any.
 */
final class Duels implements WebApiServer.Family {

	private final Store s;

	Duels(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"duel"};
	}

	@Override
	public JsonNode handle(Req r) {
		s.duels.values().forEach(this::refresh);
		String id = r.seg(2);
		switch (String.valueOf(r.seg(1))) {
			case "matches":
				if (id == null) return r.is("POST") ? invite(r) : matches(r, r.me);
				return match(r, duel(id, r.me));
			case "match_invites":
				return id == null ? invites(r) : answer(r, id);
			case "comments":
				return id == null ? comment(r) : find(s.duelComments, id, r.me).deepCopy();
			case "players":
				return player(r, id);
			case "suggestions": { // teammates not in a running duel with the caller
				List<JsonNode> out = new ArrayList<>();
				for (String f : s.friendsOf(r.me))
					if (!dueling(r.me, f)) out.add(obj().put("xid", f).set("player", s.view(f, r.me)));
				return upArray(out);
			}
			case "users":
				return user(r, r.who(2));
			default:
				throw notFound(String.join("/", r.path));
		}
	}

	/** duel/matches/{id}[/history|comments|details|notify] */
	private JsonNode match(Req r, ObjectNode duel) {
		switch (String.valueOf(r.seg(3))) {
			case "null":
				return duel.deepCopy();
			case "history":
				return history(duel);
			case "comments": {
				ArrayNode out = arr();
				for (ObjectNode c : s.duelComments) if (c.path("match_xid").asText().equals(Store.xid(duel))) out.add(c);
				return out;
			}
			case "details": {
				ObjectNode out = obj();
				for (JsonNode p : duel.path("players")) {
					ObjectNode scores = out.withArray("player_scores").addObject().put("xid", Store.xid(p));
					for (long[] point : series(duel, p)) scores.withArray("scores").addObject().put("time", point[0]).put("score", point[1]);
					ObjectNode said = out.withArray("player_comments").addObject().put("xid", Store.xid(p));
					said.putArray("comments");
					for (ObjectNode c : s.duelComments)
						if (c.path("match_xid").asText().equals(Store.xid(duel)) && c.path("player_xid").asText().equals(Store.xid(p))) said.withArray("comments").add(c);
				}
				Map<String, ArrayNode> byUser = new LinkedHashMap<>();
				for (ObjectNode c : s.duelComments)
					if (c.path("match_xid").asText().equals(Store.xid(duel)) && !plays(duel, c.path("uid").asText()))
						byUser.computeIfAbsent(c.path("uid").asText(), x -> arr()).add(c);
				out.putArray("user_comments");
				byUser.forEach((uid, list) -> out.withArray("user_comments").addObject().put("xid", uid).set("comments", list));
				return out;
			}
			case "notify": // share notify: the app's inbox has no type for it, so nothing is kept
				return obj();
			default:
				throw notFound(String.join("/", r.path));
		}
	}

	/** The hours of a match so far: each player's steps since the start, [time, score]. */
	private List<long[]> series(JsonNode duel, JsonNode p) {
		List<long[]> out = new ArrayList<>();
		long start = p.path("start_time").asLong(), end = Math.min(Store.now(), p.path("end_time").asLong());
		for (long t = start + 3600; start > 0 && t < end + 3600; t += 3600)
			out.add(new long[]{Math.min(t, end), steps(p.path("uid").asText(), start, Math.min(t, end))});
		return out;
	}

	/** A match's history, newest first: invited, started, lead changes by the hour, comments, the end. */
	private JsonNode history(ObjectNode duel) {
		List<ObjectNode> items = new ArrayList<>();
		JsonNode p1 = duel.path("players").path(0), p2 = duel.path("players").path(1), inv = duel.path("match_invites").path(0);
		items.add(item(duel, "duel_pending", inv.path("time_created").asLong(), 0, 0, null));
		if (p1.path("start_time").asLong() > 0) {
			items.add(item(duel, "duel_started", p1.path("start_time").asLong(), 0, 0, null));
			List<long[]> s1 = series(duel, p1), s2 = series(duel, p2);
			String leader = null;
			int changes = 0;
			for (int i = 0; i < Math.min(s1.size(), s2.size()); i++) {
				String now = s1.get(i)[1] == s2.get(i)[1] ? leader : Store.xid(s1.get(i)[1] > s2.get(i)[1] ? p1 : p2);
				if (now != null && !now.equals(leader)) {
					items.add(item(duel, leader == null ? "initial_lead" : "lead_change", s1.get(i)[0], s1.get(i)[1], s2.get(i)[1], now)
							.put("lead_count", ++changes));
					leader = now;
				}
			}
		}
		for (ObjectNode c : s.duelComments) {
			if (!c.path("match_xid").asText().equals(Store.xid(duel))) continue;
			ObjectNode u = s.user(c.path("uid").asText());
			ObjectNode it = item(duel, plays(duel, c.path("uid").asText()) ? "player_comment" : "user_comment", c.path("time_created").asLong(), 0, 0, null)
					.put("comment_xid", Store.xid(c)).put("comment", c.path("message").asText("")).put("commenter_xid", c.path("uid").asText())
					.put("commenter_first", u.path("first").asText()).put("commenter_image", u.path("image").asText(null))
					.put("commenter_gender", "female".equalsIgnoreCase(u.path("basic_info").path("gender").asText()) ? 1 : 0);
			it.set("feeling", c.get("feeling"));
			items.add(it);
		}
		String status = duel.path("status").asText();
		if (status.equals("ended")) {
			String surrendered = null;
			for (JsonNode p : duel.path("players")) if (p.path("status").asText().equals("cancelled")) surrendered = Store.xid(p);
			items.add(item(duel, surrendered != null ? "duel_surrendered" : "duel_ended", p1.path("closeout_time").asLong(),
					p1.path("score").asLong(), p2.path("score").asLong(), null).put("surrendered_xid", surrendered));
		}
		items.sort((a, b) -> Long.compare(a.path("time").asLong(), b.path("time").asLong())); // stable: same-second items keep their order
		Collections.reverse(items);
		ObjectNode out = obj();
		out.putArray("duel_history").addAll(items);
		return out;
	}

	private static ObjectNode item(ObjectNode duel, String type, long time, long score1, long score2, String leader) {
		JsonNode p1 = duel.path("players").path(0), p2 = duel.path("players").path(1);
		long left = Math.max(0, p1.path("end_time").asLong() - time);
		return obj().put("type", type).put("time", time).put("period_xid", Store.xid(duel) + "-" + time)
				.put("player_1_xid", Store.xid(p1)).put("player_2_xid", Store.xid(p2)).put("player_1_score", score1).put("player_2_score", score2)
				.put("leader_xid", leader).put("period_duration", 3600).put("days_remaining", left / 86400).put("hours_remaining", left % 86400 / 3600);
	}

	/** POST duel/comments: match_xid, player_xid, feeling (hooray|boo) and/or message; by a player, or a teammate of one on a public match. */
	private JsonNode comment(Req r) {
		if (!r.is("POST")) throw WebApiServer.badMethod(r);
		ObjectNode duel = s.duels.get(String.valueOf(r.f("match_xid")));
		if (duel == null || !plays(duel, r.me) && !(duel.path("privacy").asText().equals("public") && sees(duel, r.me))) throw bad("match_xid");
		if (r.f("feeling") == null && (r.f("message") == null || r.f("message").isEmpty())) throw bad("message");
		if (r.f("feeling") != null && !Set.of("hooray", "boo").contains(r.f("feeling").toLowerCase())) throw bad("feeling");
		ObjectNode c = obj().put("xid", Store.newXid()).put("match_xid", Store.xid(duel)).put("player_xid", r.f("player_xid"))
				.put("uid", r.me).put("time_created", Store.now()).put("message", r.f("message"))
				.put("feeling", r.f("feeling") == null ? null : r.f("feeling").toUpperCase());
		s.duelComments.add(c);
		r.status = 201;
		return c.deepCopy();
	}

	private ObjectNode find(List<ObjectNode> list, String id, String me) {
		for (ObjectNode c : list) if (Store.xid(c).equals(id) && sees(s.duels.get(c.path("match_xid").asText()), me)) return c;
		throw notFound("comment " + id);
	}

	/** duel/players/{xid}: GET the player; POST dismiss=true hides an ended match from its player, status=cancelled forfeits. */
	private JsonNode player(Req r, String id) {
		for (ObjectNode duel : s.duels.values())
			for (JsonNode p : duel.path("players")) {
				if (!Store.xid(p).equals(id)) continue;
				if (r.is("GET")) {
					if (!sees(duel, r.me)) break;
					return p.deepCopy();
				}
				if (!p.path("uid").asText().equals(r.me)) break;
				if ("true".equals(r.f("dismiss"))) ((ObjectNode) p).put("dismissed", true);
				else if ("cancelled".equals(r.f("status"))) {
					if (!duel.path("status").asText().equals("active")) throw new ApiError(400, "invalid_request", "match_" + duel.path("status").asText());
					end(duel, "ended", null);
					((ObjectNode) p).put("status", "cancelled");
				} else throw bad("status");
				return p.deepCopy();
			}
		throw notFound("player " + id);
	}

	/** duel/users/{x}[/matches|record|statistics|foes|opponents]; POST duel/users/{x}: the caller joins duels. */
	private JsonNode user(Req r, String who) {
		ObjectNode u = s.user(who);
		switch (String.valueOf(r.seg(3))) {
			case "null": {
				if (!who.equals(r.me)) throw WebApiServer.badMethod(r);
				s.misc(r.me).put("duels_joined", Store.now());
				ObjectNode d = obj().put("xid", who).put("type", "user");
				for (String k : List.of("image", "first", "last", "name")) d.set(k, u.get(k));
				return d.put("short_name", u.path("first").asText());
			}
			case "matches":
				return matches(r, who);
			case "record": {
				int[] wlt = record(who);
				return obj().put("uid", who).put("wins", wlt[0]).put("losses", wlt[1]).put("ties", wlt[2]);
			}
			case "statistics":
				return obj().set("stats", stats(who));
			case "foes":
			case "opponents": { // teammates to duel, with their statistics
				ObjectNode out = obj();
				List<JsonNode> foes = new ArrayList<>();
				for (String f : s.friendsOf(r.me)) {
					ObjectNode o = obj().put("xid", f).put("gender", "female".equalsIgnoreCase(s.user(f).path("basic_info").path("gender").asText()) ? 1 : 0);
					for (String k : List.of("first", "last", "name", "image")) o.set(k, s.user(f).get(k));
					if (r.seg(3).equals("foes")) o.set("stats", stats(f));
					foes.add(o);
				}
				if (r.seg(3).equals("opponents")) return out.set("friends", upArray(foes));
				out.putArray("networks").add("up");
				if (s.misc(r.me).has("addressbook")) out.withArray("networks").add("addressbook");
				out.set("connections", upArray(foes));
				List<JsonNode> free = new ArrayList<>();
				for (JsonNode f : foes) if (!dueling(r.me, Store.xid(f))) free.add(f);
				out.set("suggestion", upArray(free));
				return out;
			}
			default:
				throw notFound(String.join("/", r.path));
		}
	}

	/** wins, losses, ties over a user's ended matches; a forfeit counts as a loss for the one who gave up. */
	private int[] record(String who) {
		int[] wlt = new int[3];
		for (ObjectNode d : s.duels.values()) {
			if (!plays(d, who) || !d.path("status").asText().equals("ended")) continue;
			JsonNode me = null, other = null;
			for (JsonNode p : d.path("players")) if (p.path("uid").asText().equals(who)) me = p; else other = p;
			int cmp = me.path("status").asText().equals("cancelled") ? -1 : other.path("status").asText().equals("cancelled") ? 1
					: Integer.compare(me.path("score").asInt(), other.path("score").asInt());
			wlt[cmp > 0 ? 0 : cmp < 0 ? 1 : 2]++;
		}
		return wlt;
	}

	/** A user's duel statistics: wins, losses, streaks of wins, mean daily steps and best 1-, 3- and 7-day step totals. */
	private ArrayNode stats(String who) {
		int[] wlt = record(who);
		Map<String, Integer> daily = new TreeMap<>();
		for (ObjectNode ev : s.eventsOf(Set.of(who), Set.of("move", "workout"))) daily.merge(ev.path("date").asText(), ev.path("details").path("steps").asInt(), Integer::sum);
		List<Integer> days = new ArrayList<>(daily.values());
		int[] best = new int[8];
		for (int n : new int[]{1, 3, 7})
			for (int i = 0; i + n <= days.size(); i++) best[n] = Math.max(best[n], days.subList(i, i + n).stream().mapToInt(Integer::intValue).sum());
		List<ObjectNode> ended = new ArrayList<>();
		for (ObjectNode d : s.duels.values()) if (plays(d, who) && d.path("status").asText().equals("ended")) ended.add(d);
		ended.sort((a, b) -> Long.compare(a.path("players").path(0).path("closeout_time").asLong(), b.path("players").path(0).path("closeout_time").asLong()));
		int streak = 0, longest = 0;
		for (ObjectNode d : ended) {
			JsonNode me = null, other = null;
			for (JsonNode p : d.path("players")) if (p.path("uid").asText().equals(who)) me = p; else other = p;
			boolean won = !me.path("status").asText().equals("cancelled") && (other.path("status").asText().equals("cancelled") || me.path("score").asInt() > other.path("score").asInt());
			streak = won ? streak + 1 : 0;
			longest = Math.max(longest, streak);
		}
		ArrayNode out = arr();
		Object[][] stats = {{"wins", wlt[0]}, {"losses", wlt[1]}, {"current_streak", streak}, {"longest_streak", longest},
				{"avg_steps", days.isEmpty() ? 0 : days.stream().mapToInt(Integer::intValue).sum() / days.size()},
				{"one_day_step_record", best[1]}, {"three_day_step_record", best[3]}, {"seven_day_step_record", best[7]}};
		for (Object[] st : stats) out.addObject().put("stat_type", (String) st[0]).put("value", (int) st[1]);
		return out;
	}

	private boolean dueling(String a, String b) {
		for (ObjectNode d : s.duels.values())
			if (plays(d, a) && plays(d, b) && Set.of("matchmaking", "active").contains(d.path("status").asText())) return true;
		return false;
	}

	/** The players, and their teammates when the match is public. */
	private boolean sees(ObjectNode duel, String me) {
		if (duel == null) return false;
		if (plays(duel, me)) return true;
		if (!duel.path("privacy").asText().equals("public")) return false;
		for (JsonNode p : duel.path("players")) if (s.friendsOf(p.path("uid").asText()).contains(me)) return true;
		return false;
	}

	/** POST duel/matches: user_xid (caller and teammate), length_minutes, privacy. */
	private JsonNode invite(Req r) {
		String to = null;
		for (String p : r.form.getOrDefault("user_xid", List.of())) if (!p.equals(r.me) && !p.equals("@me")) to = p;
		if (to == null || !s.friendsOf(r.me).contains(to)) throw bad("user_xid");
		if (!String.valueOf(r.f("length_minutes")).matches("\\d{1,6}")) throw bad("length_minutes");
		for (ObjectNode d : s.duels.values())
			if (plays(d, r.me) && plays(d, to) && Set.of("matchmaking", "active").contains(d.path("status").asText()))
				throw new ApiError(400, "invalid_request", "already_dueling");
		ObjectNode duel = obj().put("xid", Store.newXid()).put("status", "matchmaking").put("type", "steps")
				.put("length_minutes", Integer.parseInt(r.f("length_minutes"))).put("privacy", "private".equals(r.f("privacy")) ? "private" : "public");
		for (String uid : List.of(r.me, to))
			duel.withArray("players").add(names(obj(), "", uid).put("xid", Store.newXid()).put("uid", uid).put("status", "waiting")
					.put("role", uid.equals(to) ? "opponent" : "challenger").put("score", 0).put("friend", true));
		ObjectNode inv = obj().put("xid", Store.newXid()).put("status", "invited").put("match_xid", Store.xid(duel)).put("from_uid", r.me)
				.put("to_uid", to).put("time_created", Store.now()).put("expiration_time", Store.now() + 24 * 3600);
		names(names(inv, "from_", r.me), "to_", to);
		duel.putArray("match_invites").add(inv);
		s.duels.put(Store.xid(duel), duel);
		s.duelInvites.put(Store.xid(inv), inv);
		s.notify(to, "duel_invite_notification", r.me, obj().put("activity_xid", Store.xid(inv)));
		r.status = 201;
		return inv.deepCopy();
	}

	private ObjectNode names(ObjectNode n, String prefix, String uid) {
		ObjectNode u = s.user(uid);
		n.set(prefix + "image", u.get("image"));
		return n.put(prefix + "first", u.path("first").asText()).put(prefix + "last", u.path("last").asText())
				.put(prefix + "gender", "female".equalsIgnoreCase(u.path("basic_info").path("gender").asText()) ? 1 : 0);
	}

	/** GET duel/match_invites?status= : the invites to the caller. */
	private JsonNode invites(Req r) {
		List<JsonNode> mine = new ArrayList<>();
		int unacknowledged = 0;
		for (ObjectNode i : s.duelInvites.values())
			if (i.path("to_uid").asText().equals(r.me) && (r.q("status") == null || r.q("status").equals(i.path("status").asText()))) {
				mine.add(i);
				unacknowledged += i.path("acknowledged").asBoolean() ? 0 : 1;
				i.put("acknowledged", true);
			}
		return upArray(mine).put("unacknowledged", unacknowledged);
	}

	/** GET duel/match_invites/{id}; POST status: the invitee accepts or rejects, the inviter cancels. */
	private JsonNode answer(Req r, String id) {
		ObjectNode inv = s.duelInvites.get(id);
		if (inv == null || !Set.of(inv.path("to_uid").asText(), inv.path("from_uid").asText()).contains(r.me)) throw notFound("invite " + id);
		if (r.is("GET")) return inv.deepCopy();
		String status = String.valueOf(r.f("status"));
		if (!inv.path("status").asText().equals("invited")) throw new ApiError(400, "invalid_request", "invite_" + inv.path("status").asText());
		if (inv.path("to_uid").asText().equals(r.me) ? !Set.of("accepted", "rejected").contains(status) : !status.equals("cancelled"))
			throw bad("status");
		ObjectNode duel = s.duels.get(inv.path("match_xid").asText());
		inv.put("status", status);
		if (!status.equals("accepted")) end(duel, "cancelled", inv);
		else duel.put("status", "active").putArray("match_invites").add(inv.deepCopy());
		for (JsonNode p : duel.path("players"))
			if (status.equals("accepted")) ((ObjectNode) p).put("status", "active").put("start_time", Store.now())
					.put("end_time", Store.now() + duel.path("length_minutes").asLong() * 60);
		return inv.deepCopy();
	}

	/** A user's matches the caller may see (?status=a&status=b or a,b; ?size=), newest first; dismissed ones left out for their player. */
	private JsonNode matches(Req r, String who) {
		List<JsonNode> out = new ArrayList<>();
		List<ObjectNode> all = new ArrayList<>(s.duels.values());
		Collections.reverse(all);
		for (ObjectNode d : all)
			if (plays(d, who) && sees(d, r.me) && (r.q("status") == null || r.qs("status").contains(d.path("status").asText()))
					&& !dismissed(d, r.me) && out.size() < r.qi("size", 50)) out.add(d.deepCopy());
		ObjectNode list = upArray(out);
		list.putObject("links");
		return list;
	}

	private ObjectNode duel(String id, String me) {
		ObjectNode duel = s.duels.get(id);
		if (duel == null || !sees(duel, me)) throw notFound("match " + id);
		return duel;
	}

	private static boolean dismissed(ObjectNode duel, String me) {
		for (JsonNode p : duel.path("players")) if (p.path("uid").asText().equals(me)) return p.path("dismissed").asBoolean();
		return false;
	}

	private static boolean plays(ObjectNode duel, String xid) {
		for (JsonNode p : duel.path("players")) if (p.path("uid").asText().equals(xid)) return true;
		return false;
	}

	/** Expires stale invites, scores active matches from the players' steps, ends those past their end. */
	private void refresh(ObjectNode duel) {
		ObjectNode inv = (ObjectNode) duel.path("match_invites").path(0);
		if (duel.path("status").asText().equals("matchmaking") && Store.now() > inv.path("expiration_time").asLong())
			end(duel, "cancelled", s.duelInvites.get(Store.xid(inv)).put("status", "expired"));
		if (!duel.path("status").asText().equals("active")) return;
		for (JsonNode p : duel.path("players"))
			((ObjectNode) p).put("score", steps(p.path("uid").asText(), p.path("start_time").asLong(), p.path("end_time").asLong()))
					.put("last_updated_time", Store.now());
		if (Store.now() >= duel.path("players").path(0).path("end_time").asLong()) end(duel, "ended", null);
	}

	/** Sets the match's and its players' status, and its copy of the invite. */
	private static void end(ObjectNode duel, String status, ObjectNode inv) {
		duel.put("status", status);
		for (JsonNode p : duel.path("players")) ((ObjectNode) p).put("status", status).put("closeout_time", Store.now());
		if (inv != null) duel.putArray("match_invites").add(inv.deepCopy());
	}

	/** Steps in [start, end): band ticks where held, else whole moves and workouts begun in the window. */
	private int steps(String who, long start, long end) {
		int steps = 0;
		for (ObjectNode ev : s.eventsOf(Set.of(who), Set.of("move", "workout"))) {
			ArrayNode ticks = s.snapshots.getOrDefault(Store.xid(ev), arr());
			for (JsonNode t : ticks) steps += t.get(0).asLong() >= start && t.get(0).asLong() < end ? t.get(1).asInt() : 0;
			long t = ev.path("time_created").asLong();
			if (ticks.isEmpty() && t >= start && t < end) steps += ev.path("details").path("steps").asInt();
		}
		return steps;
	}
}

/*
 * Part of the web API stand-in (not the real service): step duels between teammates under duel/ —
 * invitations and their answers, and the matches, scored from the players' held steps.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.ApiError;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.pridarix.stubs.webapi.WebApiServer.arr;
import static com.pridarix.stubs.webapi.WebApiServer.bad;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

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
				if (id == null) return r.is("POST") ? invite(r) : matches(r);
				return duel(id, r.me).deepCopy();
			case "match_invites":
				return id == null ? invites(r) : answer(r, id);
			default:
				throw notFound(String.join("/", r.path));
		}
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

	/** The caller's matches (?status=a,b ?size=). */
	private JsonNode matches(Req r) {
		List<JsonNode> out = new ArrayList<>();
		for (ObjectNode d : s.duels.values())
			if (plays(d, r.me) && (r.q("status") == null || List.of(r.q("status").split(",")).contains(d.path("status").asText()))
					&& out.size() < r.qi("size", 50)) out.add(d.deepCopy());
		ObjectNode list = upArray(out);
		list.putObject("links");
		return list;
	}

	private ObjectNode duel(String id, String me) {
		ObjectNode duel = s.duels.get(id);
		if (duel == null || !plays(duel, me)) throw notFound("match " + id);
		return duel;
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

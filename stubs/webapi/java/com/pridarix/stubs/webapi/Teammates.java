/*
 * Part of the web API stand-in (not the real service): teammate invitations, accepting, declining
 * and removing teammates, teammate lists and the step leaderboard, user search, finding people by
 * the address book and Facebook, e-mail invitations, and the notification inbox.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.ApiError;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.pridarix.stubs.webapi.WebApiServer.arr;
import static com.pridarix.stubs.webapi.WebApiServer.bad;
import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.typed;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

final class Teammates implements WebApiServer.Family {

	private final Store s;

	Teammates(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"u:friends", "u:mutualFriends", "u:search", "u:teamInvitations", "u:externalFriends",
				"u:acceptTeamInvitation", "u:friendRequests", "friends", "u:notifications", "inboxitems", "u:acknowledgement"};
	}

	@Override
	public JsonNode handle(Req r) {
		String me = r.me;
		List<ObjectNode> inbox = s.inbox.computeIfAbsent(me, x -> new ArrayList<>());
		switch (r.key) {
			case "u:friends": { // teammates, and to oneself the invitations waiting for an answer
				if ("aggregates".equals(r.seg(3))) return leaderboard(r);
				String who = Store.xid(s.user(r.who(1)));
				if (!s.canSee(me, who)) throw notFound("teammates of " + who);
				List<JsonNode> requests = new ArrayList<>();
				int unacknowledged = 0;
				for (ObjectNode i : s.invitations) {
					if (!who.equals(me) || !i.path("to").asText().equals(me)) continue;
					ObjectNode q = obj().put("xid", Store.xid(i)).put("time_created", i.path("time_created").asLong());
					q.set("description", i.get("description"));
					q.set("user", s.view(i.path("from").asText(), me));
					requests.add(q);
					if (!i.path("acknowledged").asBoolean()) unacknowledged++;
				}
				ObjectNode out = obj().put("unacknowledged_count", unacknowledged);
				out.set("friends", upArray(s.views(s.friendsOf(who), me)));
				out.set("requests", upArray(requests));
				return out;
			}
			case "u:externalFriends":
				return external(r);
			case "u:mutualFriends": {
				List<String> mutual = new ArrayList<>(s.friendsOf(Store.xid(s.user(r.who(1)))));
				mutual.retainAll(s.friendsOf(me));
				return upArray(s.views(mutual, me));
			}
			case "u:search": {
				String q = String.valueOf(r.q("q")).toLowerCase(Locale.ROOT);
				List<String> found = new ArrayList<>();
				for (ObjectNode u : s.users.values())
					if (!Store.xid(u).equals(me) && (u.path("name").asText() + " " + u.path("email").asText()).toLowerCase(Locale.ROOT).contains(q)
							&& found.size() < r.qi("page_size", 30)) found.add(Store.xid(u));
				ObjectNode out = obj().put("q", r.q("q"));
				out.set("results", upArray(s.views(found, me)));
				return out;
			}
			case "u:teamInvitations": { // POST users/{x}/teamInvitations: ask x to be a teammate
				String to = Store.xid(s.user(r.who(1)));
				if (!r.is("POST")) throw badMethod(r);
				if (to.equals(me) || s.friendsOf(me).contains(to)) throw new ApiError(400, "invalid_request", "already_teammates");
				ObjectNode inv = s.invitation(me, to);
				if (inv == null) {
					s.invitations.add(inv = obj().put("xid", Store.newXid()).put("from", me).put("to", to)
							.put("description", r.f("description")).put("time_created", Store.now()));
					s.notify(to, "primary_team_invitation", me, obj().put("activity_xid", Store.xid(inv)));
				}
				return inv.deepCopy();
			}
			case "u:acceptTeamInvitation": // by invitation_xid, or by the inviter's team_xid
				for (ObjectNode i : s.invitations) {
					String from = i.path("from").asText();
					if (!i.path("to").asText().equals(me) || !(Store.xid(i).equals(r.f("invitation_xid"))
							|| s.user(from).path("primary_team_xid").asText().equals(r.f("team_xid")))) continue;
					s.invitations.removeIf(x -> pair(x, me, from));
					s.friendsOf(me).add(from);
					s.friendsOf(from).add(me);
					ObjectNode hide = s.misc(me).withObjectProperty("hidden_activity").putObject(from);
					for (String k : List.of("hide_sleep_activity", "hide_eat_activity", "hide_move_activity")) hide.set(k, typed(r.f(k)));
					s.notify(from, "friend_accepted_notification", me, obj());
					return obj();
				}
				throw notFound("invitation");
			case "u:friendRequests": // DELETE users/{other}/friendRequests: decline theirs or withdraw mine
				if (!s.invitations.removeIf(i -> pair(i, me, r.who(1)))) throw notFound("invitation");
				return obj();
			case "friends": // DELETE friends/{xid}
				if (!s.friendsOf(me).remove(r.seg(1))) throw notFound("teammate " + r.seg(1));
				s.friendsOf(r.seg(1)).remove(me);
				return obj();
			case "u:acknowledgement":
				if (r.f("notifications") != null) inbox.forEach(n -> n.put("acknowledged", true));
				if (r.f("friend_requests") != null)
					s.invitations.stream().filter(i -> i.path("to").asText().equals(me)).forEach(i -> i.put("acknowledged", true));
				return obj();
			case "inboxitems": // POST inboxitems/{xid}/isRead (is_read), POST inboxitems/deletemulti (xids)
				if ("deletemulti".equals(r.seg(1))) {
					JsonNode xids = typed(r.f("xids"));
					if (!xids.isArray()) throw bad("xids");
					xids.forEach(x -> inbox.removeIf(n -> Store.xid(n).equals(x.asText())));
					return obj();
				}
				for (ObjectNode n : inbox)
					if (Store.xid(n).equals(r.seg(1))) return n.put("is_read", typed(r.f("is_read")).asBoolean() ? 1 : 0).deepCopy();
				throw notFound("notification " + r.seg(1));
			default: { // GET users/@me/notifications?limit=
				int read = 0, unacked = 0;
				for (ObjectNode n : inbox) {
					read += n.path("is_read").asInt();
					unacked += n.path("acknowledged").asBoolean() ? 0 : 1;
				}
				long requests = s.invitations.stream().filter(i -> i.path("to").asText().equals(me)).count();
				ObjectNode out = obj().put("total_count", inbox.size()).put("read_count", read).put("unread_count", inbox.size() - read)
						.put("unacknowledged_count", unacked).put("notifications_total_count", inbox.size())
						.put("notifications_read_count", read).put("notifications_unread_count", inbox.size() - read)
						.put("requests_total_count", requests).put("requests_unread_count", requests);
				for (int i = inbox.size() - 1; i >= Math.max(0, inbox.size() - r.qi("limit", 10)); i--) out.withArray("inbox").add(inbox.get(i));
				out.withArray("inbox");
				out.putObject("links");
				return out;
			}
		}
	}

	/** users/@me/friends/aggregates[?start_date=&end_date=] : the caller's and teammates' steps over the days (the last seven by default). */
	private JsonNode leaderboard(Req r) {
		String end = r.q("end_date") == null ? Store.day(Store.now(), r.tz) : r.q("end_date");
		String start = r.q("start_date") == null ? Store.day(Store.now() - 6 * 86400, r.tz) : r.q("start_date");
		List<String> who = new ArrayList<>(s.friendsOf(r.me));
		who.add(r.me);
		List<JsonNode> entries = new ArrayList<>();
		for (String x : who) {
			int steps = 0;
			for (ObjectNode ev : s.eventsOf(Set.of(x), Set.of("move", "workout"))) {
				String d = ev.path("date").asText();
				if (d.compareTo(start) >= 0 && d.compareTo(end) <= 0) steps += ev.path("details").path("steps").asInt();
			}
			ObjectNode u = s.user(x), e = obj().put("xid", x);
			for (String k : List.of("name", "first", "last", "image")) e.set(k, u.get(k));
			e.putObject("aggregates").put("step_total", steps);
			entries.add(e);
		}
		entries.sort((a, b) -> b.path("aggregates").path("step_total").asInt() - a.path("aggregates").path("step_total").asInt());
		return obj().put("start_date", start).put("end_date", end).set("friends", upArray(entries));
	}

	/**
	 * users/@me/externalFriends: the people found through the linked networks (address book, Facebook);
	 * /addressbook POST contacts={"email":[hash...]} keeps the caller's contacts, DELETE forgets them;
	 * /invites POST invitees=[{"email":..}], context: the e-mail invitations sent.
	 */
	private JsonNode external(Req r) {
		ObjectNode mine = s.misc(r.me);
		String what = String.valueOf(r.seg(3));
		if (what.equals("addressbook")) {
			if (r.is("DELETE")) mine.remove("addressbook");
			else if (r.is("POST")) {
				JsonNode contacts = typed(r.f("contacts"));
				if (!contacts.path("email").isArray()) throw bad("contacts");
				mine.set("addressbook", contacts.path("email"));
			} else throw badMethod(r);
			return obj().put("contacts", mine.path("addressbook").size());
		}
		if (what.equals("invites")) {
			if (!r.is("POST") || r.f("invitees") == null) throw bad("invitees");
			ArrayNode sent = mine.withArray("email_invites");
			for (JsonNode to : typed(r.f("invitees")).isArray() ? typed(r.f("invitees")) : arr().add(r.f("invitees")))
				sent.addObject().put("invitee", to.path("email").asText(to.asText())).put("context", r.f("context")).put("time_created", Store.now());
			return obj().put("sent", sent.size());
		}
		if (!r.is("GET")) throw badMethod(r);
		ObjectNode out = obj();
		ArrayNode networks = out.putArray("networks");
		networks.add("up");
		if (mine.has("addressbook")) networks.add("addressbook");
		if (mine.has("facebook")) networks.add("facebook");
		List<JsonNode> found = new ArrayList<>();
		for (ObjectNode u : s.users.values()) {
			String hash = emailHash(u.path("email").asText());
			if (Store.xid(u).equals(r.me) || !mine.path("addressbook").toString().contains("\"" + hash + "\"")) continue;
			found.add(s.view(Store.xid(u), r.me).put("email_hash", hash));
		}
		out.set("friends", upArray(found));
		return out;
	}

	/** The app's address-book hash of an e-mail address (AddressBookContact.hash), so contacts are matched without sending addresses. */
	static String emailHash(String email) {
		if (email.isEmpty()) return null;
		long h = (byte) email.charAt(0) << 7;
		for (int i = 0; i < email.length(); i++) h = (1000003 * h) ^ (byte) email.charAt(i) ^ email.length();
		return String.valueOf(h == -1 ? -2 : h);
	}

	private static boolean pair(JsonNode inv, String a, String b) {
		String from = inv.path("from").asText(), to = inv.path("to").asText();
		return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
	}
}

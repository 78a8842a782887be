/*
 * Part of the web API stand-in (not the real service): the smart coach — the conversations kept in
 * webapi/config.json ("coach"), each user's acceptance of them and answers to their questions.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.Req;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.pridarix.stubs.webapi.WebApiServer.bad;
import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;

/**
 * Serves the coach routes over the conversations read from the config: it lists the caller's own
 * conversations, records an accept or decline for a conversation, and records a 1-based answer for
 * a question. Each user's state sits in the "coach" object of their misc store, keyed by
 * conversation or question xid, and view overlays it on a copy of the conversation. open feeds
 * conversations that have no entry there into the feed, dated from the user's creation time plus
 * their 1-based position.
 */
final class Coach implements WebApiServer.Family {

	private final Store s;

	Coach(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"u:questions", "conversations", "questions"};
	}

	@Override
	public JsonNode handle(Req r) {
		ObjectNode mine = s.misc(r.me).withObjectProperty("coach");
		switch (r.key) {
			case "u:questions": { // GET users/{x}/questions: one's own conversations, answers filled in
				if (!r.me.equals(r.who(1))) throw notFound("questions of " + r.seg(1));
				ObjectNode out = obj();
				ArrayNode items = out.putArray("items");
				for (JsonNode c : s.config.path("coach")) items.add(view(c, mine));
				return out.put("size", items.size());
			}
			case "conversations": { // POST conversations/{xid}/accept|decline
				JsonNode c = find("xid", r.seg(1));
				if (!r.is("POST") || !Set.of("accept", "decline").contains(String.valueOf(r.seg(2)))) throw badMethod(r);
				mine.put(Store.xid(c), r.seg(2).equals("accept") ? "accepted" : "declined");
				return view(c, mine);
			}
			default: { // POST questions/{xid} option_num (1-based)
				if (!r.is("POST")) throw badMethod(r);
				JsonNode q = null;
				for (JsonNode c : s.config.path("coach")) for (JsonNode x : c.path("questions")) if (Store.xid(x).equals(r.seg(1))) q = x;
				if (q == null) throw notFound("question " + r.seg(1));
				int option = r.f("option_num") == null ? 0 : Integer.parseInt(r.f("option_num"));
				if (option < 1 || option > q.path("options").size()) throw bad("option_num");
				mine.putObject(Store.xid(q)).put("answer", option).put("time_answered", Store.now());
				return obj().put("xid", Store.xid(q)).put("answer", option);
			}
		}
	}

	/** The conversations the user neither took up nor declined, as feed items ("conversation") dated from the user's joining. */
	static List<ObjectNode> open(Store s, String me) {
		List<ObjectNode> out = new ArrayList<>();
		ObjectNode mine = s.misc(me).withObjectProperty("coach");
		long joined = s.user(me).path("time_created").asLong();
		int i = 0;
		for (JsonNode c : s.config.path("coach")) {
			i++;
			if (mine.has(Store.xid(c))) continue;
			ObjectNode ev = obj().put("xid", "feed-" + Store.xid(c) + "-" + me).put("type", "conversation").put("time_created", joined + i).put("time_updated", joined + i)
					.put("title", c.path("title_start").asText());
			ev.putObject("user").put("xid", me);
			ev.set("conversation", view(c, mine));
			out.add(ev);
		}
		return out;
	}

	private JsonNode find(String field, String value) {
		for (JsonNode c : s.config.path("coach")) if (c.path(field).asText().equals(value)) return c;
		throw notFound("conversation " + value);
	}

	private static ObjectNode view(JsonNode c, ObjectNode mine) {
		ObjectNode v = c.deepCopy();
		v.put("conversation_status", mine.path(Store.xid(c)).asText(null));
		for (JsonNode q : v.path("questions"))
			((ObjectNode) q).put("answer", mine.path(Store.xid(q)).path("answer").asInt()).put("time_answered", mine.path(Store.xid(q)).path("time_answered").asLong());
		return v;
	}
}

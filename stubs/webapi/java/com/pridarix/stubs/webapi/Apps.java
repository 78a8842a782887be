/*
 * Part of the web API stand-in (not the real service): the partner-app gallery — the apps kept in
 * webapi/config.json ("apps"), their categories, which of them each user connected, and the
 * featured banner and logo this server draws for them.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

final class Apps implements WebApiServer.Family {

	private final Store s;

	Apps(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"apps"};
	}

	@Override
	public JsonNode handle(Req r) {
		if (r.seg(1) == null) return list(r);
		JsonNode app = null;
		for (JsonNode a : s.config.path("apps")) if (Store.xid(a).equals(r.seg(1))) app = a;
		if (app == null) throw notFound("app " + r.seg(1));
		ObjectNode joined = s.misc(r.me).withObjectProperty("apps");
		switch (String.valueOf(r.seg(2))) {
			case "null":
				if (!r.is("GET")) throw badMethod(r);
				return view(app, r.me);
			case "site": // the end of the app's sign-in: the caller is connected
				joined.put(Store.xid(app), Store.now());
				return view(app, r.me);
			case "membership": // DELETE: disconnect
				if (!r.is("DELETE")) throw badMethod(r);
				if (joined.remove(Store.xid(app)) == null) throw notFound("membership of " + r.seg(1));
				return obj();
			default:
				throw notFound(String.join("/", r.path));
		}
	}

	/** GET apps[?category=][?installed=true] : the apps, the featured one, and the categories, each with its list's path. */
	private JsonNode list(Req r) {
		List<JsonNode> apps = new ArrayList<>();
		Map<String, JsonNode> categories = new LinkedHashMap<>();
		for (JsonNode a : s.config.path("apps")) {
			String cat = a.path("category").asText();
			categories.putIfAbsent(cat, obj().put("xid", "category-" + cat).put("name", Character.toUpperCase(cat.charAt(0)) + cat.substring(1))
					.put("name_key", cat).put("type", "category").put("url", "apps?category=" + cat));
			ObjectNode v = view(a, r.me);
			if ((r.q("category") == null || r.q("category").equals(cat)) && (!"true".equals(r.q("installed")) || v.path("installed").asBoolean()))
				apps.add(v);
		}
		ObjectNode out = obj().put("name_key", r.q("category") == null ? "apps" : r.q("category"));
		out.set("featured", upArray(apps.isEmpty() ? List.of() : List.of(apps.get(0))));
		out.set("apps", upArray(apps));
		out.set("categories", upArray(categories.values()));
		return out;
	}

	private ObjectNode view(JsonNode app, String me) {
		ObjectNode v = app.deepCopy();
		v.remove("category");
		return v.put("type", "app").put("name_key", Store.xid(app)).put("url", "apps/" + Store.xid(app)).put("user_xid", me)
				.put("installed", s.misc(me).path("apps").has(Store.xid(app))).put("container", "web").put("banner_image", s.plainImage("app-banner", 320, 160, 0x3949AB))
				.put("logo", s.plainImage("app-logo", 96, 96, 0x00796B));
	}
}

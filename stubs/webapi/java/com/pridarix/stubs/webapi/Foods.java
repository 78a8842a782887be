/*
 * Part of the web API stand-in (not the real service): foods — search, barcode look-up, one food,
 * categories and their foods, the library (the caller's foods, then the most logged), the caller's
 * frequent foods, all over webapi/foods.json — and the
 * places the caller logged meals at.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;
import static com.pridarix.stubs.webapi.WebApiServer.upArray;

final class Foods implements WebApiServer.Family {

	private static final int PAGE = 20;

	private final Store s;

	Foods(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"foods", "foodcategories", "u:frequentMeals", "places"};
	}

	@Override
	public JsonNode handle(Req r) {
		if (!r.is("GET")) throw badMethod(r);
		switch (r.key) {
			case "foods":
				if ("search".equals(r.seg(1))) return search(r);
				if ("barcode".equals(r.seg(1))) return scan(find("barcode", String.valueOf(r.q("code"))));
				return scan(find("xid", String.valueOf(r.seg(1))));
			case "foodcategories": {
				if (r.seg(1) == null) {
					Map<String, JsonNode> cats = new LinkedHashMap<>();
					for (JsonNode f : s.foods)
						cats.computeIfAbsent(f.path("category_xid").asText(), x -> obj().put("xid", x).put("category_xid", x)
								.put("name", f.path("category").asText()).put("type", "category"));
					return upArray(cats.values());
				}
				if (s.library.path("category_xid").asText().equals(r.seg(1))) return library(r);
				List<JsonNode> in = new ArrayList<>();
				for (JsonNode f : s.foods) if (f.path("category_xid").asText().equals(r.seg(1))) in.add(f);
				if (in.isEmpty()) throw notFound("category " + r.seg(1));
				return page(in, r, "foodcategories/" + r.seg(1) + "/fooditems?");
			}
			case "places":
				return places(r);
			default:
				return frequent(r);
		}
	}

	/** The library: the foods of the caller's meals, most logged first, then the other foods, most logged by everyone first. */
	private JsonNode library(Req r) {
		Map<String, Integer> mine = counts(Set.of(r.me)), all = counts(s.users.keySet());
		List<JsonNode> foods = new ArrayList<>();
		s.foods.forEach(foods::add);
		foods.sort((a, b) -> mine.getOrDefault(b.path("xid").asText(), 0) - mine.getOrDefault(a.path("xid").asText(), 0) != 0
				? mine.getOrDefault(b.path("xid").asText(), 0) - mine.getOrDefault(a.path("xid").asText(), 0)
				: all.getOrDefault(b.path("xid").asText(), 0) - all.getOrDefault(a.path("xid").asText(), 0));
		ObjectNode out = (ObjectNode) page(foods, r, "foodcategories/" + r.seg(1) + "/fooditems?");
		for (JsonNode item : out.path("items")) {
			String section = mine.containsKey(item.path("xid").asText()) ? "my_library" : "popular";
			((ObjectNode) item).put("section_type", section).put("section", s.library.path(section).asText());
		}
		return out;
	}

	/** food xid -> how often the users logged it. */
	private Map<String, Integer> counts(Set<String> users) {
		Map<String, Integer> counts = new HashMap<>();
		for (ObjectNode meal : s.eventsOf(users, Set.of("meal")))
			for (JsonNode item : meal.path("items").path("items")) counts.merge(item.path("food_xid").asText(), 1, Integer::sum);
		return counts;
	}

	/** Foods whose name, brand or category hold every word of q. */
	private JsonNode search(Req r) {
		String q = String.valueOf(r.q("q")).toLowerCase(Locale.ROOT).trim();
		List<JsonNode> hits = new ArrayList<>();
		for (JsonNode f : s.foods) {
			String text = (f.path("name").asText() + " " + f.path("brand").asText() + " " + f.path("category").asText())
					.toLowerCase(Locale.ROOT);
			boolean all = !q.isEmpty();
			for (String w : q.split("\\s+")) all &= text.contains(w);
			if (all) hits.add(f);
		}
		return page(hits, r, "foods/search?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&");
	}

	/** One page (?page=, from 1) of foods as list items, with the next page's link. */
	private static JsonNode page(List<JsonNode> foods, Req r, String next) {
		int page = Math.max(1, r.qi("page", 1));
		List<JsonNode> items = new ArrayList<>();
		for (JsonNode f : foods.subList(Math.min(foods.size(), (page - 1) * PAGE), Math.min(foods.size(), page * PAGE)))
			items.add(listItem(f));
		ObjectNode out = upArray(items);
		ObjectNode links = out.putObject("links");
		if (page * PAGE < foods.size()) links.put("next", WebApiServer.PREFIX.substring(1) + next + "page=" + (page + 1));
		return out;
	}

	private static ObjectNode listItem(JsonNode f) {
		JsonNode first = f.path("servings").path(0);
		ObjectNode item = obj().put("xid", f.path("xid").asText()).put("food_xid", f.path("xid").asText())
				.put("name", f.path("name").asText()).put("type", f.path("type").asText("food"))
				.put("category_xid", f.path("category_xid").asText()).put("section", f.path("category").asText()).put("section_type", "category")
				.put("calories", first.path("calories").asDouble());
		if (f.hasNonNull("brand")) item.put("brand", f.path("brand").asText());
		item.set("serving", first.deepCopy());
		item.set("servings", upArray(f.path("servings")));
		return item;
	}

	private JsonNode find(String field, String value) {
		for (JsonNode f : s.foods) if (f.path(field).asText().equals(value)) return f;
		throw notFound("food " + value);
	}

	/** A food with all its servings, as the app logs it. */
	private static JsonNode scan(JsonNode f) {
		ObjectNode out = obj().put("food_xid", f.path("xid").asText()).put("name", f.path("name").asText())
				.put("type", f.path("type").asText("food")).put("category", f.path("category").asText())
				.put("category_xid", f.path("category_xid").asText()).put("barcodeString", f.path("barcode").asText(null));
		if (f.hasNonNull("brand")) out.put("brand", f.path("brand").asText());
		List<JsonNode> servings = new ArrayList<>();
		for (JsonNode sv : f.path("servings")) {
			ObjectNode item = sv.deepCopy();
			item.put("xid", sv.path("serving_xid").asText()).put("food_xid", f.path("xid").asText())
					.put("name", f.path("name").asText()).put("type", vessel(f, sv.path("measurement").asText()))
					.put("category_xid", f.path("category_xid").asText()).put("amount", 1);
			servings.add(item);
		}
		out.set("servings", upArray(servings));
		return out;
	}

	/** The vessel a serving is shown in: a glass for drinks, else read off its measurement (scale for weights, cup, bowl, plate). */
	private static String vessel(JsonNode f, String measurement) {
		if (f.path("type").asText().equals("drink")) return "glass";
		if (measurement.endsWith(" g") || measurement.endsWith(" oz")) return "scale";
		return measurement.contains("cup") ? "cup" : measurement.contains("bowl") ? "bowl" : "plate";
	}

	/** The foods in the caller's meals, most often logged first, then the others as popular. */
	private JsonNode frequent(Req r) {
		Map<String, Integer> counts = new HashMap<>();
		Map<String, JsonNode> seen = new HashMap<>();
		for (ObjectNode meal : s.eventsOf(Set.of(r.me), Set.of("meal")))
			for (JsonNode item : meal.path("items").path("items")) {
				String id = item.path("food_xid").asText(item.path("name").asText());
				counts.merge(id, 1, Integer::sum);
				seen.putIfAbsent(id, item);
			}
		List<String> ids = new ArrayList<>(counts.keySet());
		ids.sort((a, b) -> counts.get(b) - counts.get(a));
		List<JsonNode> items = new ArrayList<>();
		for (String id : ids) {
			JsonNode known = null;
			for (JsonNode f : s.foods) if (f.path("xid").asText().equals(id)) known = f;
			// the caller's own, as the library files foods they logged (a quick-logged meal's food is in no category)
			items.add((known != null ? listItem(known) : obj().put("name", seen.get(id).path("name").asText())
					.put("food_xid", seen.get(id).path("food_xid").asText("")).put("calories", seen.get(id).path("calories").asDouble()))
					.put("section_type", "my_library").put("section", s.library.path("my_library").asText()));
		}
		// then the foods the caller never logged, most logged by everyone first: the library's popular grid
		Map<String, Integer> all = counts(s.users.keySet());
		List<JsonNode> others = new ArrayList<>();
		for (JsonNode f : s.foods) if (!counts.containsKey(f.path("xid").asText())) others.add(f);
		others.sort((a, b) -> all.getOrDefault(b.path("xid").asText(), 0) - all.getOrDefault(a.path("xid").asText(), 0));
		for (JsonNode f : others) items.add(listItem(f).put("section_type", "popular").put("section", s.library.path("popular").asText()));
		ObjectNode out = upArray(items);
		out.putObject("links");
		return out;
	}

	/** places/{lat},{lon}[,{acc}][?query=]: the places of the caller's meals, nearest first. */
	private JsonNode places(Req r) {
		String[] at = String.valueOf(r.seg(1)).split(",");
		double lat = at.length > 1 ? Double.parseDouble(at[0]) : 0, lon = at.length > 1 ? Double.parseDouble(at[1]) : 0;
		String q = r.q("query") == null ? "" : r.q("query").toLowerCase(Locale.ROOT);
		Map<String, ObjectNode> byName = new LinkedHashMap<>();
		for (ObjectNode meal : s.eventsOf(Set.of(r.me), Set.of("meal"))) {
			String name = meal.path("place_name").asText("");
			if (name.isEmpty() || !name.toLowerCase(Locale.ROOT).contains(q)) continue;
			double plat = meal.path("place_lat").asDouble(), plon = meal.path("place_lon").asDouble();
			byName.putIfAbsent(name, obj().put("name", name).put("lat", plat).put("lon", plon).put("type", "custom")
					.put("category", "custom").put("distance", (float) metres(lat, lon, plat, plon)));
		}
		List<ObjectNode> near = new ArrayList<>(byName.values());
		near.sort((a, b) -> Double.compare(a.path("distance").asDouble(), b.path("distance").asDouble()));
		ObjectNode out = obj();
		out.set("nearby", upArray(near));
		out.set("closest", near.isEmpty() ? null : near.get(0));
		return out;
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
	}
}

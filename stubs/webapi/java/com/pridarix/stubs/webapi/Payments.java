/*
 * Part of the web API stand-in (not the real service): the band's payment tag under
 * merchants/amex/tags/. No card issuer stands behind it, so no card is ever linked: a tag reads
 * "unlinked", linking or applying leads to this server's page saying so, and suspending, resuming
 * or unlinking a tag that has no card is refused.
 */
package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridarix.stubs.webapi.WebApiServer.ApiError;
import com.pridarix.stubs.webapi.WebApiServer.Req;

import static com.pridarix.stubs.webapi.WebApiServer.bad;
import static com.pridarix.stubs.webapi.WebApiServer.badMethod;
import static com.pridarix.stubs.webapi.WebApiServer.notFound;
import static com.pridarix.stubs.webapi.WebApiServer.obj;

final class Payments implements WebApiServer.Family {

	private final Store s;

	Payments(Store s) {
		this.s = s;
	}

	@Override
	public String[] keys() {
		return new String[]{"merchants"};
	}

	@Override
	public JsonNode handle(Req r) {
		if (!"amex".equals(r.seg(1)) || !"tags".equals(r.seg(2))) throw notFound(String.join("/", r.path));
		if (!r.is("POST")) throw badMethod(r);
		if (r.f("tag_id") == null || r.f("tag_id").isEmpty()) throw bad("tag_id");
		s.misc(r.me).withObjectProperty("payment_tags").put(r.f("tag_id"), String.valueOf(r.f("band_id")));
		switch (String.valueOf(r.seg(3))) {
			case "get":
				return obj().put("tag_id", r.f("tag_id")).put("type", "amex").put("state", "unlinked").put("previously_linked", false)
						.put("info_url", r.site + "legal/payments").put("faq_url", r.site + "legal/payments");
			case "link":
			case "apply":
				return obj().put("url", r.site + "legal/payments");
			case "suspend":
			case "resume":
			case "unlink":
				throw new ApiError(400, "invalid_request", "tag_not_linked");
			default:
				throw notFound(String.join("/", r.path));
		}
	}
}

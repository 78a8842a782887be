/*
 * Plan summary with a helper that builds a size-specific image path.
 */
package com.pridarix.up.datamodel;

import java.net.URI;
import java.net.URISyntaxException;

public class Plan {

	public String xid;
	public String image;
	public String milestones_type;
	public String title;
	public String author_name;

	/**
	 * A relative image path gets a size prefix, so "p/a.png" at 100x50 becomes
	 * "mod/image_100x50/p/a.png". Absolute URIs, null and unparsable strings are returned
	 * unchanged.
	 */
	public String image_mod(int width, int height) {
		String mod = this.image;

		try {
			if (mod != null) {
				URI uri = new URI(mod);
				if (!uri.isAbsolute()) {
					String format = String
							.format("mod/image_%dx%d/", width, height);
					mod = format + mod;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return mod;
	}
}

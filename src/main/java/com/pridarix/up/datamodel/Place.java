/*
 * Models a place from a nearby-places response, with coordinates, type, distance and address. It
 * also carries two fields used only on the client and marked JsonIgnore: a map Marker and a
 * category. Places wraps the nearby list and the single closest entry.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.Marker;
import com.pridarix.framework.orm.Builder;
import com.pridarix.up.utils.JSONDef;

public class Place implements JSONDef {

	public String name;
	public double lat;
	public double lon;

	// "type": "restaurant",
	public String type;
	public float distance;
	public String icon;
	public String address;
	public String city;
	public String state;

	public static final Builder<Place> builder = new Builder<Place>(Place.class);

	public static class Places implements JSONDef {
		public UpArray<Place> nearby;
		public Place closest;
	}

	// ------------------------------------------------------------------------------------------------
	// non-json fields
	// ------------------------------------------------------------------------------------------------
	@JsonIgnore
	public Marker marker;

	/**
	 * Unlike type, which comes from JSON, category is set here only by the two-argument
	 * constructor and takes one of the kPlaceItemCategory* values below.
	 */
	@JsonIgnore
	public String category;

	@JsonIgnore
	public static final String kPlaceItemCategorySearching = "searching";
	@JsonIgnore
	public static final String kPlaceItemCategoryHome = "home";
	@JsonIgnore
	public static final String kPlaceItemCategoryWork = "work";
	@JsonIgnore
	public static final String kPlaceItemCategoryRestaurant = "restaurant";
	@JsonIgnore
	public static final String kPlaceItemCategoryCustom = "custom";
	@JsonIgnore
	public static final String kPlaceItemCategorySpecifyPlace = "specify";

	public Place() {
	}

	@JsonIgnore
	public Place(String name, String category) {
		this.name = name;
		this.category = category;
	}
}

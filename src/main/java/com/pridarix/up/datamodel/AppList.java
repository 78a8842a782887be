package com.pridarix.up.datamodel;

/**
 * JSON model for the app gallery listing. It has no database table of its own.
 */
public class AppList {

    /**
     * The name of the category. The name key to look up into the string definitions.
     */
    public String name_key;

    /**
     * List of featured apps.
     */
    public UpArrayList<AppGallery> featured;

    /**
     * List of all apps w/category specified names.
     */
    public UpArrayList<AppGallery> apps;

    /**
     * List of the categories for the apps along with their respective "name_keys"
     */
    public UpArrayList<AppGallery> categories;
}

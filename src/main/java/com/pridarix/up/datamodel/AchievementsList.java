package com.pridarix.up.datamodel;

/**
 * This class is an intermediate data structure holding a list of achievements and its size.
 *
 */
public class AchievementsList {
    /**
     * The size is carried as received and is not derived from items.length here.
     */
    public int size;
    public Achievement[] items;
}

/*
 * Holds an array of Duel items with a Links object and a size count; toString shows every item
 * through Arrays.toString.
 */
package com.pridarix.up.datamodel.duel;

import com.pridarix.up.datamodel.Links;

import java.util.Arrays;

public class DuelListResponse {

    public Duel[] items;
    public Links links;
    public int size;


    @Override public String toString() {
        return "DuelListResponse{" + "items=" + Arrays.toString(items) + ", links='" + links
                + '\'' + ", size=" + size + '}';
    }
}

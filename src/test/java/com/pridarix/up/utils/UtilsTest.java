package com.pridarix.up.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts the app builds for the screens from what the service sends. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aPledgeStatusWithDoubledOrLeadingSpacesIsCapitalized() {
        assertEquals("Drink  Water!", PledgeUtils.capitalizeWords("drink  water"));
        assertEquals(" Go!", PledgeUtils.capitalizeWords(" go"));
    }
}

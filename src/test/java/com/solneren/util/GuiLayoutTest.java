package com.solneren.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Where the main shop and a category page put N icons; plain arithmetic, no server needed. */
class GuiLayoutTest extends PluginTestBase {

    @Test
    void centresSmallCountsSpacedAndLargerCountsContiguous() {
        assertEquals(0, GuiLayout.calculateSlots(0).length);
        assertArrayEquals(new int[] {22}, GuiLayout.calculateSlots(1));
        assertArrayEquals(new int[] {18, 20, 22, 24, 26}, GuiLayout.calculateSlots(5));
        // Nine seeded categories: 5 over 4, spaced, in rows 1 and 2.
        assertArrayEquals(new int[] {9, 11, 13, 15, 17, 19, 21, 23, 25}, GuiLayout.calculateSlots(9));
        // 11 gives rows of 3, 4, 4, still spaced; 17 gives 5, 6, 6, all contiguous.
        assertArrayEquals(new int[] {11, 13, 15, 19, 21, 23, 25, 28, 30, 32, 34}, GuiLayout.calculateSlots(11));
        assertArrayEquals(new int[] {11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24, 28, 29, 30, 31, 32, 33},
                GuiLayout.calculateSlots(17));
    }

    @Test
    void everyCountGetsDistinctSlotsInTheFirstFiveRows() {
        for (int n = 1; n <= 60; n++) {
            int[] slots = GuiLayout.calculateSlots(n);
            assertEquals(Math.min(n, 45), slots.length, "count " + n);
            assertEquals(slots.length, Arrays.stream(slots).distinct().count(), "count " + n);
            assertTrue(Arrays.stream(slots).allMatch(s -> s >= 0 && s < 45), "count " + n);
        }
    }
}

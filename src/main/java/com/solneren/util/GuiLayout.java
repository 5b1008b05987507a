package com.solneren.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calculates centered GUI slot positions for categories.
 *
 * Algorithm:
 *   Fewer items than available slots: distributes items evenly across rows,
 *     centered vertically and horizontally. Uses spaced columns
 *     (every 2nd column) when each row has 5 or fewer items.
 *   Items filling all available slots: fills all slots contiguously.
 */
public final class GuiLayout {

    private GuiLayout() {}

    private static final int ROW_WIDTH = 9;
    private static final int MAX_SPACED_PER_ROW = 5; // columns 0,2,4,6,8

    /**
     * Calculate slot positions for {@code itemCount} items in a GUI with 5 rows.
     * @return array of slot indices, each in [0, 45)
     */
    public static int[] calculateSlots(int itemCount) {
        return calculateSlots(itemCount, 5);
    }

    public static int[] calculateSlots(int itemCount, int totalRows) {
        if (itemCount <= 0) return new int[0];

        int maxSlots = totalRows * ROW_WIDTH;
        // With as many items as slots or more, every slot is returned in order. Items past
        // maxSlots get no slot.
        if (itemCount >= maxSlots) {
            int[] all = new int[maxSlots];
            for (int i = 0; i < maxSlots; i++) all[i] = i;
            return all;
        }

        // Tiered row count based on item count thresholds:
        //   1–5 items   → 1 row
        //   6–10 items  → 2 rows
        //   11–21 items → 3 rows
        //   22–28 items → 4 rows
        //   29+ items   → 5 rows
        // capped at totalRows
        int numRows = chooseRowCount(itemCount, totalRows);
        // Integer division leaves the smaller gap above. For example, 2 rows in 5 start at row 1,
        // leaving one empty row above and two below.
        int startRow = (totalRows - numRows) / 2;

        // Distribute items evenly, with extra items biased toward the middle rows
        int[] itemsPerRow = distributeEvenly(itemCount, numRows);

        // Check if spaced layout applies (every row has <= 5 items)
        boolean spaced = true;
        // A single row over five makes every row contiguous, so columns stay aligned across rows.
        // For example, 11 items in 3 rows give 3,4,4 and stay spaced, while 17 give 5,6,6 and do
        // not.
        for (int count : itemsPerRow) {
            if (count > MAX_SPACED_PER_ROW) { spaced = false; break; }
        }

        List<Integer> slots = new ArrayList<>();
        for (int r = 0; r < numRows; r++) {
            int rowBase = (startRow + r) * ROW_WIDTH;
            int[] cols = centerInRow(itemsPerRow[r], spaced);
            for (int col : cols) {
                slots.add(rowBase + col);
            }
        }

        // Slots run row by row, left to right, so the i-th slot belongs to the i-th item.
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Choose the number of rows for a given item count using explicit item-count
     * breakpoints:
     *   1 row:  1–5   items
     *   2 rows: 6–10  items
     *   3 rows: 11–21 items
     *   4 rows: 22–28 items
     *   5 rows: 29+   items
     */
    private static int chooseRowCount(int itemCount, int totalRows) {
        int numRows;
        if (itemCount <= 5) {
            numRows = 1;
        } else if (itemCount <= 10) {
            numRows = 2;
        } else if (itemCount <= 21) {
            numRows = 3;
        } else if (itemCount <= 28) {
            numRows = 4;
        } else {
            numRows = 5;
        }
        // With fewer total rows the count is capped, and each row holds more items.
        return Math.min(numRows, totalRows);
    }

    /**
     * Horizontally center n items within a 9-column row.
     * When spaced=true, items are placed on every 2nd column to provide natural spacing.
     */
    private static int[] centerInRow(int n, boolean spaced) {
        if (n <= 0) return new int[0];
        if (n >= ROW_WIDTH) {
            int[] all = new int[ROW_WIDTH];
            for (int i = 0; i < ROW_WIDTH; i++) all[i] = i;
            return all;
        }

        if (spaced && n <= MAX_SPACED_PER_ROW) {
            // Spaced layout: items on every 2nd column, centered horizontally
            int spanWidth = n * 2 - 1; // e.g., 5 items → 9 columns span (0..8)
            // Example: 3 items span 5 columns starting at column 2, giving columns 2, 4 and 6.
            int start = (ROW_WIDTH - spanWidth) / 2;
            int[] cols = new int[n];
            for (int i = 0; i < n; i++) {
                cols[i] = start + i * 2;
            }
            return cols;
        }

        // Contiguous centering
        int start = (ROW_WIDTH - n) / 2;
        int[] cols = new int[n];
        for (int i = 0; i < n; i++) {
            cols[i] = start + i;
        }
        return cols;
    }

    /**
     * Distribute itemCount items across numRows as evenly as possible.
     * When itemCount % numRows != 0, extra items go to rows in order of
     * distance from the middle row.
     */
    private static int[] distributeEvenly(int itemCount, int numRows) {
        int base = itemCount / numRows;
        int extras = itemCount % numRows;
        int[] dist = new int[numRows];
        Arrays.fill(dist, base);
        if (extras == 0) return dist;

        // For an even row count, mid is the upper of the two middle rows. For example, 4 rows give
        // the order 1, 2, 0, 3.
        int mid = (numRows - 1) / 2;
        List<Integer> order = new ArrayList<>();
        order.add(mid);
        int d = 1;
        while (order.size() < numRows) {
            if (mid + d < numRows) order.add(mid + d);
            if (mid - d >= 0) order.add(mid - d);
            d++;
        }

        for (int i = 0; i < extras; i++) {
            dist[order.get(i)]++;
        }
        return dist;
    }
}

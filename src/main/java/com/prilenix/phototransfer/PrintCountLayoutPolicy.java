/*
 * Lays out print counts 0–20 as rows of five, with 20 alone, and labels the toggle for counts
 * 10–20.
 */
package com.prilenix.phototransfer;

final class PrintCountLayoutPolicy {
    private static final int[][] ROWS = new int[][] {
        new int[] {0, 1, 2, 3, 4},
        new int[] {5, 6, 7, 8, 9},
        new int[] {10, 11, 12, 13, 14},
        new int[] {15, 16, 17, 18, 19},
        new int[] {20}
    };

    private PrintCountLayoutPolicy() {
    }

    /**
     * A row index outside 0–4 yields an empty array; otherwise a clone, so callers cannot alter
     * ROWS.
     */
    static int[] countsForRow(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= ROWS.length) {
            return new int[0];
        }
        return ROWS[rowIndex].clone();
    }

    /**
     * Counts 10–20 are exactly the values in rows 2 to 4.
     */
    static boolean isMoreCount(int count) {
        return count >= 10 && count <= 20;
    }

    /**
     * When expanded, the label offers to collapse; when collapsed, it shows a selected count in
     * 10–20, or else the 10–20 range.
     */
    static String moreButtonLabel(int selectedCount, boolean expanded) {
        if (expanded) {
            return "收起更多份数";
        }
        if (isMoreCount(selectedCount)) {
            return "更多份数（已选 " + selectedCount + "）";
        }
        return "更多份数 10-20";
    }
}

/*
 * Picks a print-count button's text colour: a count of zero always gets ZERO_TEXT, and other
 * counts choose by selection state.
 */
package com.prilenix.phototransfer;

final class PrintCountButtonStyle {
    static final int NORMAL_TEXT = 0xFFEAF6FF;
    static final int SELECTED_TEXT = 0xFF07111F;
    static final int ZERO_TEXT = 0xFFC62828;

    private PrintCountButtonStyle() {
    }

    static int textColor(int count, boolean selected) {
        if (count == 0) {
            return ZERO_TEXT;
        }
        return selected ? SELECTED_TEXT : NORMAL_TEXT;
    }
}

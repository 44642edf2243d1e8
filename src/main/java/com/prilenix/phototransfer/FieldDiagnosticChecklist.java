/*
 * Tracks a per-item manual test result for a fixed list of field checks, held in an EnumMap. Every
 * item starts untested, and advance() cycles that item's state. label() and summary() render the
 * states with their Chinese titles; reset() returns all items to untested.
 */
package com.prilenix.phototransfer;

import java.util.EnumMap;

final class FieldDiagnosticChecklist {
    enum State {
        NOT_TESTED("未测"),
        PASS("通过"),
        FAIL("失败");

        final String label;

        State(String label) {
            this.label = label;
        }

        /**
         * Cycles NOT_TESTED → PASS → FAIL and back to NOT_TESTED, so three advances restore the
         * starting state.
         */
        State next() {
            if (this == NOT_TESTED) {
                return PASS;
            }
            if (this == PASS) {
                return FAIL;
            }
            return NOT_TESTED;
        }
    }

    enum Item {
        PHYSICAL_SHUTTER("实体快门"),
        SINGLE_CAPTURE("单拍到达"),
        BURST_QUEUE("连拍排队"),
        RECONNECT("断线重连"),
        COMPUTER_UPLOAD("电脑上传");

        final String title;

        Item(String title) {
            this.title = title;
        }
    }

    /**
     * The constructor and reset() fill every Item key, so state() returns non-null for any
     * non-null item.
     */
    private final EnumMap<Item, State> states = new EnumMap<>(Item.class);

    FieldDiagnosticChecklist() {
        for (Item item : Item.values()) {
            states.put(item, State.NOT_TESTED);
        }
    }

    State state(Item item) {
        return states.get(item);
    }

    State advance(Item item) {
        State next = state(item).next();
        states.put(item, next);
        return next;
    }

    String label(Item item) {
        return item.title + " · " + state(item).label;
    }

    /**
     * Produces one "title=label" line per item in declaration order, with newlines only between
     * entries, for example "实体快门=未测\n单拍到达=通过…".
     */
    String summary() {
        StringBuilder result = new StringBuilder();
        for (Item item : Item.values()) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(item.title).append('=').append(state(item).label);
        }
        return result.toString();
    }

    void reset() {
        for (Item item : Item.values()) {
            states.put(item, State.NOT_TESTED);
        }
    }
}

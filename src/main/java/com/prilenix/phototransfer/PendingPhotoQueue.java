/*
 * Stores items in a LinkedHashMap from key to item, so insertion order gives the head. A key
 * already present rejects the later item instead of replacing it. current peeks at the head and
 * removeCurrent pops it.
 */
package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Thread-safe FIFO queue keyed by each item's stable identity.
 */
final class PendingPhotoQueue<T> {
    interface KeyProvider<T> {
        String keyOf(T value);
    }

    /**
     * Entries are put only for absent keys, so each item keeps the position of its first
     * successful offer.
     */
    private final LinkedHashMap<String, T> items = new LinkedHashMap<>();
    private final KeyProvider<T> keyProvider;

    PendingPhotoQueue(KeyProvider<T> keyProvider) {
        this.keyProvider = Objects.requireNonNull(keyProvider, "keyProvider");
    }

    synchronized boolean offer(T value) {
        Objects.requireNonNull(value, "item");
        String key = requireKey(value);
        // A duplicate key leaves the queued item and its position unchanged.
        if (items.containsKey(key)) {
            return false;
        }
        items.put(key, value);
        return true;
    }

    synchronized T current() {
        return items.isEmpty() ? null : items.values().iterator().next();
    }

    synchronized T removeCurrent() {
        if (items.isEmpty()) {
            return null;
        }
        String key = items.keySet().iterator().next();
        return items.remove(key);
    }

    /**
     * Rebuilds the queue in list order; null entries are skipped, and a later item whose key is
     * already present is dropped.
     */
    synchronized void replaceAll(List<T> values) {
        items.clear();
        if (values == null) {
            return;
        }
        for (T value : values) {
            if (value != null) {
                offer(value);
            }
        }
    }

    synchronized List<T> snapshot() {
        // Callers get an unmodifiable copy in queue order that later queue changes do not affect.
        return Collections.unmodifiableList(new ArrayList<>(items.values()));
    }

    synchronized int size() {
        return items.size();
    }

    synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    synchronized void clear() {
        items.clear();
    }

    private String requireKey(T value) {
        String key = keyProvider.keyOf(value);
        // Whitespace-only keys are rejected, but accepted keys are used untrimmed, so "a" and " a"
        // count as different items.
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Photo queue key must not be empty");
        }
        return key;
    }
}

package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;

/** Orders burst imports so the photos with the lowest order values are uploaded first. */
final class CameraBurstImportPolicy {
    private CameraBurstImportPolicy() {
    }

    /**
     * Returns a sorted copy, ascending by the key, and leaves the input untouched. The sort is
     * stable, so equal keys keep their input order.
     */
    static <T> List<T> oldestFirst(List<T> photos, ToLongFunction<T> objectId) {
        List<T> ordered = new ArrayList<>(photos);
        ordered.sort(Comparator.comparingLong(objectId));
        return ordered;
    }
}

/*
 * Chooses the USB interface and endpoints for PTP from a list of descriptors. select first runs
 * selectMatchingInterface limited to class 0x06, and only then, when the caller allows it, runs it
 * again over every class. Inside an interface it takes the first Bulk IN, the first Bulk OUT and
 * the first Interrupt IN, each copied with its position in the endpoint list. The first interface
 * in list order that has both bulk endpoints wins, and Selection reports that interface's index.
 */
package com.prilenix.phototransfer.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable policy for choosing a PTP bulk interface from USB descriptors.
 *
 * <p>The numeric constants below mirror the USB specification values for classes,
 * endpoint directions and transfer types.</p>
 */
public final class UsbEndpointSelectionPolicy {
    public static final int USB_CLASS_STILL_IMAGE = 0x06;
    public static final int USB_DIR_OUT = 0x00;
    public static final int USB_DIR_IN = 0x80;
    public static final int USB_ENDPOINT_XFER_BULK = 0x02;
    public static final int USB_ENDPOINT_XFER_INT = 0x03;

    private UsbEndpointSelectionPolicy() {}

    /** Selects a standard Still Image interface; throws when no bulk pair exists. */
    public static Selection select(List<InterfaceInfo> interfaces) {
        return select(interfaces, false);
    }

    /**
     * Selects a standard Still Image interface first.
     *
     * <p>When the fallback is allowed and no Still Image interface qualifies, any
     * interface with a Bulk IN and Bulk OUT pair may be chosen.</p>
     */
    public static Selection select(
            List<InterfaceInfo> interfaces, boolean allowNonStillImageBulkFallback) {
        // A null list throws NullPointerException. An empty list, or one with no usable pair, ends
        // in IllegalArgumentException.
        Objects.requireNonNull(interfaces, "interfaces");
        Selection standard = selectMatchingInterface(interfaces, true);
        if (standard != null) return standard;
        if (allowNonStillImageBulkFallback) {
            // This pass ignores the class. Still Image interfaces already lacked a pair, so any
            // match here comes from another class.
            Selection fallback = selectMatchingInterface(interfaces, false);
            if (fallback != null) return fallback;
        }
        throw new IllegalArgumentException(
                "No Still Image interface has Bulk IN and Bulk OUT endpoints");
    }

    private static Selection selectMatchingInterface(
            List<InterfaceInfo> interfaces, boolean requireStillImageClass) {
        for (int i = 0; i < interfaces.size(); i++) {
            // Null entries are rejected only when the scan reaches them, so a null that comes
            // after a matching interface goes unnoticed.
            InterfaceInfo iface = Objects.requireNonNull(interfaces.get(i), "interface");
            if (requireStillImageClass && iface.interfaceClass != USB_CLASS_STILL_IMAGE) {
                continue;
            }
            EndpointInfo bulkIn = null;
            EndpointInfo bulkOut = null;
            EndpointInfo interruptIn = null;
            for (int endpointIndex = 0; endpointIndex < iface.endpoints.size();
                    endpointIndex++) {
                EndpointInfo endpoint = Objects.requireNonNull(
                        iface.endpoints.get(endpointIndex), "endpoint");
                // The else-if chain keeps only the first endpoint of each kind. Later duplicates,
                // and endpoints of any other type or direction, are ignored.
                if (endpoint.type == USB_ENDPOINT_XFER_BULK
                        && endpoint.direction == USB_DIR_IN && bulkIn == null) {
                    bulkIn = endpoint.withEndpointIndex(endpointIndex);
                } else if (endpoint.type == USB_ENDPOINT_XFER_BULK
                        && endpoint.direction == USB_DIR_OUT && bulkOut == null) {
                    bulkOut = endpoint.withEndpointIndex(endpointIndex);
                } else if (endpoint.type == USB_ENDPOINT_XFER_INT
                        && endpoint.direction == USB_DIR_IN && interruptIn == null) {
                    interruptIn = endpoint.withEndpointIndex(endpointIndex);
                }
            }
            // The interrupt endpoint is optional, so a Selection may carry a null interruptIn.
            if (bulkIn != null && bulkOut != null) {
                // Given [class 0x08 with a bulk pair, class 0x06 with Bulk IN, Interrupt IN, Bulk
                // OUT], the standard pass returns index 1, with bulkIn at 0, interruptIn at 1 and
                // bulkOut at 2.
                return new Selection(i, bulkIn, bulkOut, interruptIn);
            }
        }
        return null;
    }

    public static final class Selection {
        /**
         * This is the position in the list passed to select, not a number read from the
         * descriptor.
         */
        public final int interfaceIndex;
        public final EndpointInfo bulkIn;
        public final EndpointInfo bulkOut;
        public final EndpointInfo interruptIn;

        private Selection(int interfaceIndex, EndpointInfo bulkIn,
                EndpointInfo bulkOut, EndpointInfo interruptIn) {
            this.interfaceIndex = interfaceIndex;
            this.bulkIn = bulkIn;
            this.bulkOut = bulkOut;
            this.interruptIn = interruptIn;
        }
    }

    public static final class InterfaceInfo {
        public final int interfaceClass;
        public final List<EndpointInfo> endpoints;

        public InterfaceInfo(int interfaceClass, List<EndpointInfo> endpoints) {
            this.interfaceClass = interfaceClass;
            // Copies the caller's list, so later changes to it do not alter this interface. Null
            // elements are accepted here and rejected only during selection.
            this.endpoints = Collections.unmodifiableList(
                    new ArrayList<>(Objects.requireNonNull(endpoints, "endpoints")));
        }
    }

    public static final class EndpointInfo {
        public final int type;
        public final int direction;
        /**
         * The value is -1 for endpoints built by callers. Only the copies made during selection
         * carry their position in the interface's endpoint list.
         */
        public final int endpointIndex;

        public EndpointInfo(int type, int direction) {
            this(type, direction, -1);
        }

        private EndpointInfo(int type, int direction, int endpointIndex) {
            this.type = type;
            this.direction = direction;
            this.endpointIndex = endpointIndex;
        }

        /**
         * Returns a new instance, so the caller's EndpointInfo keeps -1 and the same descriptor
         * can be reused in another scan.
         */
        private EndpointInfo withEndpointIndex(int endpointIndex) {
            return new EndpointInfo(type, direction, endpointIndex);
        }
    }
}

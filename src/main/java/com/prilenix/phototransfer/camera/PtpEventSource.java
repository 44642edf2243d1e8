package com.prilenix.phototransfer.camera;

import java.io.IOException;

/**
 * Something that can deliver standard PTP events from the USB interrupt endpoint: the USB I/O,
 * the PTP connection built on it, and the camera driver built on that.
 */
public interface PtpEventSource {

    /** An active event subscription. Closing it stops delivery; closing twice is harmless. */
    interface Subscription {
        void close();
    }

    /**
     * Called on the subscription's own thread, not the caller's. After onFailure no more events
     * arrive.
     */
    interface Listener {
        void onEvent(PtpEvent event);

        void onFailure(IOException failure);
    }

    /**
     * False when there is no interrupt endpoint or the source is closed; subscribing then fails.
     */
    boolean supportsStandardEvents();

    Subscription subscribeStandardEvents(Listener listener) throws IOException;
}

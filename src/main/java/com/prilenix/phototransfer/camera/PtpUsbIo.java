package com.prilenix.phototransfer.camera;

import java.io.IOException;

/**
 * The raw USB endpoints of a PTP interface: bulk OUT for write, bulk IN for read, and the
 * interrupt endpoint for events.
 */
public interface PtpUsbIo extends PtpEventSource {

    /**
     * Returns the number of bytes written; zero or a negative value means a timeout or error.
     */
    int write(byte[] buffer, int offset, int length, int timeoutMillis) throws IOException;

    /**
     * Returns the number of bytes read, at most length; zero or a negative value means a timeout
     * or error.
     */
    int read(byte[] buffer, int offset, int length, int timeoutMillis) throws IOException;

    /**
     * Releases the interface; later reads and writes fail with IOException.
     */
    void close();
}

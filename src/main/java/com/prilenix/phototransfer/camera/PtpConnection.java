package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One PTP session channel: runs one transaction at a time. A response other than OK is thrown as
 * PtpException, and a USB failure as PtpTransportException.
 */
public interface PtpConnection extends PtpEventSource {

    /**
     * Runs a transaction and returns its data phase in memory.
     */
    PtpResult execute(int operation, int... parameters) throws IOException;

    /**
     * Runs a transaction and streams its data phase into target. A data phase longer than
     * maximumBytes fails before any of it is written.
     */
    PtpResult executeTo(int operation, OutputStream target, long maximumBytes, int... parameters)
            throws IOException;

    void close() throws IOException;
}

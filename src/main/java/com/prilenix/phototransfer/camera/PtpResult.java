package com.prilenix.phototransfer.camera;

import java.util.Objects;

/**
 * The outcome of a successful PTP transaction. Only data() is read by callers; the other values
 * are kept with it as the transport reported them.
 */
public final class PtpResult {
    private final int responseCode;
    private final byte[] data;
    private final long dataLength;
    private final int[] parameters;

    /**
     * data is empty when the payload was streamed to an OutputStream; dataLength still gives the
     * streamed byte count then. The arrays are not copied.
     */
    public PtpResult(int responseCode, byte[] data, long dataLength, int[] parameters) {
        this.responseCode = responseCode;
        this.data = Objects.requireNonNull(data, "data");
        this.dataLength = dataLength;
        this.parameters = Objects.requireNonNull(parameters, "parameters");
    }

    /**
     * The data phase payload held in memory, or an empty array when there was none or it was
     * streamed.
     */
    public byte[] data() {
        return data;
    }
}

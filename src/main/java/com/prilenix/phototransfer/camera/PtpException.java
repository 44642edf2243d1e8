package com.prilenix.phototransfer.camera;

import java.io.IOException;

/**
 * A PTP protocol failure: either a response code other than OK from the camera, or a container
 * that could not be parsed.
 */
public final class PtpException extends IOException {
    /**
     * Reported when no response code is known, for example for a malformed container.
     */
    private static final int UNKNOWN_RESPONSE_CODE = -1;
    private static final int RESPONSE_DEVICE_BUSY = 0x2019;

    private final int responseCode;

    /**
     * Creates a failure without a response code; responseCode() then returns a negative value.
     */
    public PtpException(String message) {
        this(UNKNOWN_RESPONSE_CODE, message);
    }

    public PtpException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    /**
     * The PTP response code, such as 0x2009 for Invalid_ObjectHandle, or a negative value when the
     * failure did not come from a response container.
     */
    public int responseCode() {
        return responseCode;
    }

    /**
     * True for Device_Busy (0x2019), which callers retry later without ending the session.
     */
    public boolean isDeviceBusy() {
        return responseCode == RESPONSE_DEVICE_BUSY;
    }
}

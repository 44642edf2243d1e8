package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

/**
 * A USB I/O failure during a PTP transaction, tagged with the operation and the phase of the
 * transaction in which it happened. The original I/O failure is kept as the cause.
 */
public final class PtpTransportException extends IOException {

    /** The transaction phases, in the order a transaction runs through them. */
    public enum Phase {
        WRITE_COMMAND,
        READ_INITIAL_RESPONSE,
        READ_DATA,
        READ_FINAL_RESPONSE
    }

    private final int operation;
    private final Phase phase;

    public PtpTransportException(int operation, Phase phase, IOException cause) {
        super("PTP " + operationName(operation) + " failed during "
                + Objects.requireNonNull(phase, "phase")
                + (cause == null || cause.getMessage() == null ? "" : ": " + cause.getMessage()),
                cause);
        this.operation = operation;
        this.phase = phase;
    }

    public int operation() {
        return operation;
    }

    public Phase phase() {
        return phase;
    }

    /**
     * Names the operations this app sends. Any other code is shown as four hex digits, e.g.
     * 0x9116 gives "0x9116" when it is not listed.
     */
    public static String operationName(int operation) {
        switch (operation & 0xffff) {
            case 0x1001:
                return "GetDeviceInfo";
            case 0x1002:
                return "OpenSession";
            case 0x1003:
                return "CloseSession";
            case 0x1004:
                return "GetStorageIDs";
            case 0x1007:
                return "GetObjectHandles";
            case 0x1008:
                return "GetObjectInfo";
            case 0x1009:
                return "GetObject";
            // Vendor operations: Canon EOS tethering and Sony PC Remote.
            case 0x9114:
                return "Canon_EOS_SetRemoteMode";
            case 0x9115:
                return "Canon_EOS_SetEventMode";
            case 0x9116:
                return "Canon_EOS_GetEvent";
            case 0x9201:
                return "Sony_SDIOConnect";
            case 0x9202:
                return "Sony_GetSDIOGetExtDeviceInfo";
            case 0x9209:
                return "Sony_GetAllDevicePropData";
            default:
                return String.format(Locale.US, "0x%04X", operation & 0xffff);
        }
    }
}

package com.prilenix.phototransfer.camera;

/**
 * A standard PTP event, such as ObjectAdded (0x4002) with the new object handle as parameter 0.
 */
public final class PtpEvent {
    private static final int[] NO_PARAMETERS = new int[0];

    private final int code;
    private final int transactionId;
    private final int[] parameters;

    /**
     * A null parameter array is treated as empty. The array is copied.
     */
    public PtpEvent(int code, int transactionId, int[] parameters) {
        this.code = code;
        this.transactionId = transactionId;
        this.parameters = parameters == null ? NO_PARAMETERS : parameters.clone();
    }

    public int code() {
        return code;
    }

    public int transactionId() {
        return transactionId;
    }

    /**
     * A fresh copy per call, so callers cannot alter the event.
     */
    public int[] parameters() {
        return parameters.clone();
    }

    public int parameterCount() {
        return parameters.length;
    }

    /**
     * Parameters are unsigned 32-bit values kept as ints, so 0xFFFFFFFF reads as -1.
     *
     * @throws IndexOutOfBoundsException when index is not below parameterCount()
     */
    public int parameter(int index) {
        if (index < 0 || index >= parameters.length) {
            throw new IndexOutOfBoundsException("PTP event parameter " + index
                    + " of " + parameters.length);
        }
        return parameters[index];
    }
}

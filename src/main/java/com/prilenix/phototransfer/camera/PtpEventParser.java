package com.prilenix.phototransfer.camera;

/**
 * Parses one PTP event container as read from the interrupt endpoint.
 *
 * <p>Layout, little-endian: uint32 container length at 0, uint16 type at 4 (4 = event), uint16
 * event code at 6, uint32 transaction id at 8, then zero to three uint32 parameters.
 */
public final class PtpEventParser {
    private static final int HEADER_LENGTH = 12;
    private static final int EVENT_CONTAINER_TYPE = 4;
    private static final int MAX_PARAMETERS = 3;

    private PtpEventParser() {
    }

    /**
     * Reads the container from the first length bytes of data. Bytes after the declared container
     * length are ignored.
     *
     * @throws PtpException when the container is truncated, is not an event, or has a length that
     *         does not fit the data or the three-parameter limit
     * @throws IllegalArgumentException when data is null or length is outside the array
     */
    public static PtpEvent parse(byte[] data, int length) throws PtpException {
        if (data == null) {
            throw new IllegalArgumentException("PTP event data is null");
        }
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException("PTP event length is outside the data");
        }
        if (length < HEADER_LENGTH) {
            throw malformed("container is truncated");
        }
        long declaredLength = uint32(data, 0);
        // Checked in long, so a declared length above 0x7FFFFFFF cannot wrap negative.
        if (declaredLength < HEADER_LENGTH || declaredLength > length) {
            throw malformed("declared length " + declaredLength
                    + " does not fit " + length + " bytes");
        }
        long parameterBytes = declaredLength - HEADER_LENGTH;
        // For example, 24 bytes give three parameters; 26 or 28 bytes are rejected.
        if (parameterBytes % 4 != 0 || parameterBytes > MAX_PARAMETERS * 4L) {
            throw malformed("invalid container length " + declaredLength);
        }
        int type = uint16(data, 4);
        if (type != EVENT_CONTAINER_TYPE) {
            throw malformed("expected event container, got type " + type);
        }
        int[] parameters = new int[(int) parameterBytes / 4];
        for (int index = 0; index < parameters.length; index++) {
            parameters[index] = (int) uint32(data, HEADER_LENGTH + index * 4);
        }
        return new PtpEvent(uint16(data, 6), (int) uint32(data, 8), parameters);
    }

    private static PtpException malformed(String reason) {
        return new PtpException("Malformed PTP event: " + reason);
    }

    private static int uint16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long uint32(byte[] data, int offset) {
        return (data[offset] & 0xffL)
                | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
    }
}

/*
 * Decodes a Nikon event payload into CameraEvent values, keeping only object-added and
 * capture-complete records and skipping other codes. The whole payload is checked against its
 * declared count before any record is read.
 */
package com.prilenix.phototransfer.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses a Nikon PTP event payload into camera events.
 *
 * <p>The payload is a little-endian uint16 count followed by records of a
 * uint16 event code and a uint32 parameter.
 */
public final class NikonEventParser {
    private static final int HEADER_LENGTH = Short.BYTES;
    private static final int RECORD_LENGTH =
            Short.BYTES + Integer.BYTES;
    private static final int MAX_EVENT_COUNT = 4096;

    private NikonEventParser() {
    }

    public static List<CameraEvent> parse(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("Nikon event payload is null");
        }
        if (payload.length < HEADER_LENGTH) {
            throw new IllegalArgumentException(
                    "Nikon event payload is missing its count");
        }
        final int count = readUint16(payload, 0);
        // Bounds the count; at 4096 the expected length is 24578, far from int overflow.
        if (count > MAX_EVENT_COUNT) {
            throw new IllegalArgumentException(
                    "Nikon event count exceeds limit: " + count);
        }
        // Example: a count of 2 needs 2 * 6 + 2 = 14 bytes; any shorter or longer payload is
        // rejected.
        final int expectedLength = count * RECORD_LENGTH + HEADER_LENGTH;
        if (payload.length != expectedLength) {
            throw new IllegalArgumentException(
                    "Nikon event payload length does not match declared count");
        }
        final List<CameraEvent> events = new ArrayList<>();
        int offset = HEADER_LENGTH;
        for (int i = 0; i < count; i++) {
            final int code = readUint16(payload, offset);
            // The parameter fills a signed int, so handles at or above 0x80000000 arrive negative.
            final int parameter = readUint32(payload, offset + 2);
            // 0x4002 = ObjectAdded, 0x400D = CaptureComplete
            if (code == 0x4002) {
                events.add(CameraEvent.objectAdded(parameter));
            } else if (code == 0x400D) {
                events.add(CameraEvent.captureComplete());
            }
            offset += RECORD_LENGTH;
        }
        // Unmodifiable, and empty when no record carried a recognised code.
        return Collections.unmodifiableList(events);
    }

    private static int readUint16(byte[] value, int offset) {
        // Little-endian: bytes 0x02, 0x00 read as 2.
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    private static int readUint32(byte[] value, int offset) {
        return (value[offset] & 0xff)
                | ((value[offset + 1] & 0xff) << 8)
                | ((value[offset + 2] & 0xff) << 16)
                | ((value[offset + 3] & 0xff) << 24);
    }
}

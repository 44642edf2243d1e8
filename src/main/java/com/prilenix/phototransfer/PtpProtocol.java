/*
 * Encodes and decodes the little-endian pieces of PTP over USB: command containers, 16- and 32-bit
 * integers, uint32 arrays, containers with a 12-byte header, length-prefixed UTF-16LE strings and
 * PTP date strings. Except for parseContainer, which needs a full header, the readers do not throw
 * on short input. They return 0, empty values or clamped lengths instead. The constants are the
 * container types, operations, responses and object formats used by the session and the scanner.
 */
package com.prilenix.phototransfer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

final class PtpProtocol {
    static final int CONTAINER_COMMAND = 0x0001;
    static final int CONTAINER_DATA = 0x0002;
    static final int CONTAINER_RESPONSE = 0x0003;
    static final int CONTAINER_EVENT = 0x0004;

    static final int OPERATION_OPEN_SESSION = 0x1002;
    static final int OPERATION_CLOSE_SESSION = 0x1003;
    static final int OPERATION_GET_STORAGE_IDS = 0x1004;
    static final int OPERATION_GET_OBJECT_HANDLES = 0x1007;
    static final int OPERATION_GET_OBJECT_INFO = 0x1008;
    static final int OPERATION_GET_OBJECT = 0x1009;

    static final int RESPONSE_OK = 0x2001;
    static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;

    static final int FORMAT_ASSOCIATION = 0x3001;
    static final int FORMAT_EXIF_JPEG = 0x3801;
    static final int FORMAT_TIFF = 0x380D;
    static final int FORMAT_JFIF = 0x3808;
    static final int FORMAT_GIF = 0x3807;
    static final int FORMAT_BMP = 0x3804;
    static final int FORMAT_PNG = 0x380B;
    static final int FORMAT_TIFF_EP = 0x3802;

    private PtpProtocol() {
    }

    /**
     * The header is length, type, code and transaction ID, followed by one uint32 per parameter;
     * for example, GetObject with a handle is 12 + 4 = 16 bytes.
     */
    static byte[] commandPacket(int operationCode, int transactionId, int... params) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeUInt32(output, 12 + params.length * 4);
        writeUInt16(output, CONTAINER_COMMAND);
        writeUInt16(output, operationCode);
        writeUInt32(output, transactionId);
        for (int param : params) {
            writeUInt32(output, param);
        }
        return output.toByteArray();
    }

    /**
     * Returns 0 rather than throwing when data is null or the two bytes fall outside it.
     */
    static int readUInt16(byte[] data, int offset) {
        if (data == null || offset + 2 > data.length) {
            return 0;
        }
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * The result is a signed int, so values of 0x80000000 and above come back negative; callers
     * that need the full range widen it with Integer.toUnsignedLong.
     */
    static int readUInt32(byte[] data, int offset) {
        if (data == null || offset + 4 > data.length) {
            return 0;
        }
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * The first uint32 is the element count, clamped to the elements actually present. For
     * example, a 12-byte payload declaring 5 yields 2 values, and a negative count yields none.
     */
    static int[] parseUInt32Array(byte[] payload) {
        if (payload == null || payload.length < 4) {
            return new int[0];
        }
        int declaredCount = readUInt32(payload, 0);
        int availableCount = Math.max(0, (payload.length - 4) / 4);
        int count = Math.min(Math.max(0, declaredCount), availableCount);
        int[] values = new int[count];
        for (int i = 0; i < values.length; i++) {
            values[i] = readUInt32(payload, 4 + i * 4);
        }
        return values;
    }

    /**
     * The payload runs from byte 12 to the declared length, clamped to the array, so a declared
     * length below 12 gives an empty payload. The raw length field is kept unchanged.
     */
    static Container parseContainer(byte[] data) {
        if (data == null || data.length < 12) {
            throw new IllegalArgumentException("PTP 容器长度不足");
        }
        int length = readUInt32(data, 0);
        int safeLength = Math.min(Math.max(length, 12), data.length);
        return new Container(
                length,
                readUInt16(data, 4),
                readUInt16(data, 6),
                readUInt32(data, 8),
                Arrays.copyOfRange(data, 12, safeLength)
        );
    }

    /**
     * Lenient string reader: the count byte includes the null terminator, so (count - 1) × 2 text
     * bytes are decoded. The text is cut short if the array ends, and the next offset is clamped
     * to the array length.
     */
    static StringValue readString(byte[] payload, int offset) {
        if (payload == null || offset >= payload.length) {
            return new StringValue("", offset);
        }
        int count = payload[offset] & 0xFF;
        if (count == 0) {
            return new StringValue("", offset + 1);
        }
        int byteLength = Math.max(0, (count - 1) * 2);
        int available = Math.max(0, Math.min(byteLength, payload.length - offset - 1));
        String text = new String(payload, offset + 1, available, StandardCharsets.UTF_16LE);
        int next = Math.min(payload.length, offset + 1 + count * 2);
        return new StringValue(text, next);
    }

    /**
     * Only the first 15 characters are used, so any fraction or zone suffix is ignored and the
     * time is read in the default time zone. Returns 0 if the string is too short or unparseable.
     */
    static long parsePtpDateMillis(String value) {
        if (value == null || value.length() < 15) {
            return 0L;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            return format.parse(value.substring(0, 15)).getTime();
        } catch (ParseException ignored) {
            return 0L;
        }
    }

    /**
     * The same seven formats that PtpHandleScanner queries one by one.
     */
    static boolean isImageFormat(int objectFormat) {
        return objectFormat == FORMAT_EXIF_JPEG
                || objectFormat == FORMAT_JFIF
                || objectFormat == FORMAT_PNG
                || objectFormat == FORMAT_BMP
                || objectFormat == FORMAT_GIF
                || objectFormat == FORMAT_TIFF
                || objectFormat == FORMAT_TIFF_EP;
    }

    static boolean isAcceptedOpenSessionResponse(int responseCode) {
        return responseCode == RESPONSE_OK || responseCode == RESPONSE_SESSION_ALREADY_OPEN;
    }

    /**
     * Shows only the low 16 bits; for example, 0x2001 becomes "0x2001".
     */
    static String hexCode(int value) {
        return String.format(Locale.US, "0x%04X", value & 0xFFFF);
    }

    private static void writeUInt16(ByteArrayOutputStream output, int value) {
        output.write(value & 0xFF);
        output.write((value >>> 8) & 0xFF);
    }

    private static void writeUInt32(ByteArrayOutputStream output, int value) {
        output.write(value & 0xFF);
        output.write((value >>> 8) & 0xFF);
        output.write((value >>> 16) & 0xFF);
        output.write((value >>> 24) & 0xFF);
    }

    /**
     * Holds the header values as read; length may differ from payload.length because
     * parseContainer clamps the copy.
     */
    static final class Container {
        final int length;
        final int type;
        final int code;
        final int transactionId;
        final byte[] payload;

        Container(int length, int type, int code, int transactionId, byte[] payload) {
            this.length = length;
            this.type = type;
            this.code = code;
            this.transactionId = transactionId;
            this.payload = payload;
        }
    }

    /**
     * Decoded text plus the offset just past the string, where the next string's count byte
     * begins.
     */
    static final class StringValue {
        final String text;
        final int nextOffset;

        StringValue(String text, int nextOffset) {
            this.text = text;
            this.nextOffset = nextOffset;
        }
    }
}

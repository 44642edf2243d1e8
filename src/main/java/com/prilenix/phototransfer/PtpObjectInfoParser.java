/*
 * Decodes a PTP ObjectInfo dataset. Fixed little-endian fields come from set offsets, and four
 * length-prefixed UTF-16LE strings starting at byte 52 are read strictly. Any truncation, missing
 * terminator or trailing byte throws IllegalArgumentException. parseMetadata builds the public
 * metadata object, and parse copies it into a PtpObjectInfo.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraObjectMetadata;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public final class PtpObjectInfoParser {
    /**
     * The fixed part of the dataset ends here; the first string's count byte sits at this offset.
     */
    private static final int OBJECT_INFO_MIN_LENGTH = 52;

    private PtpObjectInfoParser() {
    }

    static PtpObjectInfo parse(int handle, byte[] payload) {
        CameraObjectMetadata metadata = parseMetadata(handle, payload);
        return new PtpObjectInfo(
                metadata.handle(),
                metadata.storageId(),
                metadata.objectFormat(),
                metadata.objectSize(),
                metadata.parentObject(),
                metadata.fileName(),
                metadata.dateModifiedMillis()
        );
    }

    public static CameraObjectMetadata parseMetadata(int handle, byte[] payload) {
        if (payload == null || payload.length < OBJECT_INFO_MIN_LENGTH) {
            throw new IllegalArgumentException("PTP ObjectInfo 数据长度不足");
        }

        // Offsets follow the PTP ObjectInfo layout; fields between them, such as protection status
        // and image dimensions, are skipped.
        int storageId = PtpProtocol.readUInt32(payload, 0);
        int objectFormat = PtpProtocol.readUInt16(payload, 4);
        long compressedSize = Integer.toUnsignedLong(PtpProtocol.readUInt32(payload, 8));
        int parentObject = PtpProtocol.readUInt32(payload, 38);

        StrictStringReader strings = new StrictStringReader(payload, OBJECT_INFO_MIN_LENGTH);
        String fileName = strings.read();
        String captureDate = strings.read();
        String modificationDate = strings.read();
        // The fourth string is read only to advance the offset, so requireEnd can confirm that
        // nothing follows it.
        strings.read();
        strings.requireEnd();
        // The modification date takes priority. The capture date is used only when the
        // modification date is absent or unparseable, and if both fail the value stays 0.
        long dateModified = PtpProtocol.parsePtpDateMillis(modificationDate);
        if (dateModified == 0L) {
            dateModified = PtpProtocol.parsePtpDateMillis(captureDate);
        }

        // An empty file name is replaced with one built from the handle; for example, handle 0x2A
        // gives "PTP_0000002A.jpg".
        String safeName = fileName.isEmpty()
                ? String.format("PTP_%08X.jpg", handle)
                : fileName;
        return new CameraObjectMetadata(
                handle,
                storageId,
                objectFormat,
                compressedSize,
                parentObject,
                safeName,
                new Date(dateModified)
        );
    }

    /**
     * The count byte gives UTF-16 units including the terminating null; for example, "IMG.JPG" has
     * count 8 and takes 16 bytes, 14 of them text.
     */
    private static final class StrictStringReader {
        private final byte[] payload;
        private int offset;

        private StrictStringReader(byte[] payload, int offset) {
            this.payload = payload;
            this.offset = offset;
        }

        private String read() {
            if (offset >= payload.length) {
                throw malformed("missing string length");
            }
            int count = payload[offset++] & 0xFF;
            if (count == 0) {
                return "";
            }
            int byteLength = count * 2;
            // Written as a subtraction so the bounds check cannot overflow near the end of the
            // array.
            if (offset > payload.length - byteLength) {
                throw malformed("truncated string");
            }
            int textLength = byteLength - 2;
            if (payload[offset + textLength] != 0
                    || payload[offset + textLength + 1] != 0) {
                throw malformed("string terminator missing");
            }
            String value = new String(payload, offset, textLength, StandardCharsets.UTF_16LE);
            offset += byteLength;
            return value;
        }

        private IllegalArgumentException malformed(String detail) {
            return new IllegalArgumentException("PTP ObjectInfo " + detail);
        }

        private void requireEnd() {
            if (offset != payload.length) {
                throw malformed("has trailing bytes");
            }
        }
    }
}

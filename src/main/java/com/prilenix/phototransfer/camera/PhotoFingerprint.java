/*
 * Derives a camera-bound photo identity by hashing a NUL-separated canonical string with SHA-256.
 * of uses the file name, modification time and size, and forContent uses a content digest. Both
 * add a camera key built from the USB serial, or from vendor id, product id and model when no
 * serial is present. The prefixes m: and c: keep the two kinds from ever comparing equal.
 */
package com.prilenix.phototransfer.camera;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Camera-bound photo identity derived from PTP object metadata or content hash.
 *
 * <p>The value is a SHA-256 digest; it stores no raw camera serial and does
 * not contain the PTP object handle.
 */
public final class PhotoFingerprint {
    /**
     * Matches placeholder names such as PTP_0000002A.jpg, which hasCompleteMetadata treats as no
     * real file name.
     */
    private static final Pattern SYNTHETIC_NAME = Pattern.compile(
            "PTP_[0-9A-Fa-f]{8}\\.jpe?g",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");

    private final String value;

    private PhotoFingerprint(String value) {
        this.value = value;
    }

    /** Creates the pre-transfer metadata identity; the object handle is not an input. */
    public static PhotoFingerprint of(
            CameraDeviceInfo camera,
            CameraObjectMetadata metadata
    ) {
        Objects.requireNonNull(camera, "camera");
        Objects.requireNonNull(metadata, "metadata");
        // NUL separators keep fields from running together; the size is written unsigned, so a
        // negative long prints as its unsigned value.
        final String canonical = "metadata\0"
                + cameraKey(camera) + '\0'
                + normalize(metadata.fileName()) + '\0'
                + metadata.dateModifiedMillis() + '\0'
                + Long.toUnsignedString(metadata.objectSize());
        return new PhotoFingerprint("m:" + sha256(canonical.getBytes(
                StandardCharsets.UTF_8
        )));
    }

    /**
     * Creates the post-download content-backstop identity.
     *
     * @throws IllegalArgumentException when the SHA-256 is absent or malformed
     */
    public static PhotoFingerprint forContent(
            CameraDeviceInfo camera,
            String sha256
    ) {
        Objects.requireNonNull(camera, "camera");
        // Null becomes empty and fails the pattern; surrounding whitespace is trimmed first.
        final String digest = (sha256 == null ? "" : sha256.trim());
        if (!SHA_256.matcher(digest).matches()) {
            throw new IllegalArgumentException(
                    "content SHA-256 must contain 64 hexadecimal characters"
            );
        }
        final String canonical = "content\0"
                + cameraKey(camera) + '\0'
                + digest.toLowerCase(Locale.ROOT);
        return new PhotoFingerprint("c:" + sha256(canonical.getBytes(
                StandardCharsets.UTF_8
        )));
    }

    /** Returns whether size, date and a real (non-synthetic) file name are all present. */
    public static boolean hasCompleteMetadata(CameraObjectMetadata metadata) {
        // A zero or negative size or date counts as missing.
        if (metadata == null
                || metadata.objectSize() <= 0L
                || metadata.dateModifiedMillis() <= 0L) {
            return false;
        }
        final String name = metadata.fileName() == null
                ? ""
                : metadata.fileName().trim();
        return !name.isEmpty() && !SYNTHETIC_NAME.matcher(name).matches();
    }

    String value() {
        return value;
    }

    private static String cameraKey(CameraDeviceInfo camera) {
        final String serial = normalize(camera.usbSerial());
        // A serial that is blank after trimming falls back to the USB ids and model.
        if (!serial.isEmpty()) {
            return "serial:" + serial;
        }
        // Ids are masked to 16 bits and printed as four lowercase hex digits, e.g.
        // usb:04b0:0434:d610.
        return String.format(
                Locale.ROOT,
                "usb:%04x:%04x:%s",
                camera.vendorId() & 0xffff,
                camera.productId() & 0xffff,
                normalize(camera.model())
        );
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // NFC normalisation plus root-locale lowercasing makes differently composed or cased forms
        // of one text hash the same.
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
    }

    private static String sha256(byte[] bytes) {
        try {
            final MessageDigest digest =
                    MessageDigest.getInstance("SHA-256");
            final byte[] result = digest.digest(bytes);
            final StringBuilder output =
                    new StringBuilder(result.length * 2);
            for (byte item : result) {
                output.append(String.format(
                        Locale.ROOT,
                        "%02x",
                        item & 0xff
                ));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable",
                    impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the stored string, which includes the kind prefix.
        return this == other
                || other instanceof PhotoFingerprint
                && value.equals(((PhotoFingerprint) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}

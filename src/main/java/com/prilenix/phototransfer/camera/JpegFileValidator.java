/*
 * Checks a downloaded JPEG file's length, its start and end markers and a caller-supplied decode
 * probe, and computes its SHA-256 as lowercase hex. validate runs the cheapest checks first and
 * opens the file only after the length checks pass.
 */
package com.prilenix.phototransfer.camera;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/**
 * 对本地 JPEG 文件执行廉价且确定的校验。
 */
public final class JpegFileValidator {
    /** 判断文件能否被解码。 */
    public interface DecoderProbe {
        boolean canDecode(File file) throws IOException;
    }

    /** 验证长度、SOI/EOI 标记和解码探测，任何不一致都抛出 {@code IOException}。 */
    public void validate(
            File file,
            long declaredObjectSize,
            long maximumObjectSize,
            DecoderProbe decoderProbe
    ) throws IOException {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(decoderProbe, "decoderProbe");
        final long length = file.length();
        // Four bytes is the least that holds both two-byte markers; a missing file reports length
        // 0 and also fails here.
        if (!file.isFile() || length < 4L) {
            throw new IOException("JPEG is missing or too short");
        }
        if (length > maximumObjectSize) {
            throw new IOException("JPEG exceeds the configured maximum length");
        }
        // A declared size of zero or below skips this check; e.g. declared 5000 with 4998 bytes on
        // disk fails.
        if (declaredObjectSize > 0L && length != declaredObjectSize) {
            throw new IOException("JPEG length does not match the declared uint32 size");
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            if (input.readUnsignedByte() != 0xff || input.readUnsignedByte() != 0xd8) {
                throw new IOException("JPEG SOI marker is invalid");
            }
            // Reads the last two bytes; in a 4-byte file these directly follow the first two.
            input.seek(length - 2L);
            if (input.readUnsignedByte() != 0xff || input.readUnsignedByte() != 0xd9) {
                throw new IOException("JPEG EOI marker is invalid");
            }
        }
        // Runs last, so the probe only sees files that passed every byte-level check.
        if (!decoderProbe.canDecode(file)) {
            throw new IOException("JPEG decode probe rejected the file");
        }
    }

    /** 计算文件内容的 SHA-256 十六进制摘要，不解码或修改文件。 */
    public String sha256(File file) throws IOException {
        Objects.requireNonNull(file, "file");
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
        final byte[] buffer = new byte[8192];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Two lowercase hex digits per byte give 64 characters for the 32-byte digest.
        final StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}

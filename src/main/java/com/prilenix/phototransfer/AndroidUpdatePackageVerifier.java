/*
 * Streams one download into a ".part" file beside the target while hashing it with SHA-256. The
 * partial file is renamed onto the target only when the byte count equals the manifest's fileSize
 * and the hash matches its sha256. If the stream or the checks fail, or the final move fails, both
 * the partial file and the target are deleted and the error is rethrown. The method closes the
 * input stream, and the Result reports the file, the byte count and the lowercase hex digest.
 */
package com.prilenix.phototransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Saves one APK download and verifies its exact size/SHA-256. */
final class AndroidUpdatePackageVerifier {
    /**
     * 200 MiB (209,715,200 bytes), an upper bound on fileSize whatever size the manifest declares.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    private static final int BUFFER_SIZE = 16 * 1024;

    private AndroidUpdatePackageVerifier() {
    }

    static Result saveAndVerify(
            InputStream input,
            File output,
            AndroidUpdateManifest manifest
    ) throws IOException {
        if (input == null) {
            throw new IllegalArgumentException("下载流不能为空");
        }
        if (output == null) {
            throw new IllegalArgumentException("输出文件不能为空");
        }
        if (manifest == null) {
            throw new IllegalArgumentException("更新清单不能为空");
        }
        if (manifest.fileSize <= 0 || manifest.fileSize > MAX_APK_BYTES) {
            throw new IllegalArgumentException("安装包大小不合法");
        }
        File directory = output.getParentFile();
        if (directory == null) {
            throw new IllegalArgumentException("输出目录不能为空");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("无法创建更新缓存目录");
        }
        // A target named "update.apk" is written as "update.apk.part" in the same directory, so
        // the later move stays within that directory.
        File partial = new File(directory, output.getName() + ".part");
        deleteQuietly(partial);
        // Deleting the old target first means a failed run leaves no stale APK behind.
        deleteQuietly(output);

        long total = 0;
        String actualSha256;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream source = input;
                 FileOutputStream target = new FileOutputStream(partial)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    total += count;
                    // Stops as soon as the stream goes past the declared size, without reading the
                    // rest.
                    if (total > manifest.fileSize || total > MAX_APK_BYTES) {
                        throw new IllegalArgumentException("安装包大小与清单不一致");
                    }
                    digest.update(buffer, 0, count);
                    target.write(buffer, 0, count);
                }
            }
            actualSha256 = hex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("当前系统不支持 SHA-256 校验", exception);
        } catch (RuntimeException | IOException exception) {
            deleteQuietly(partial);
            deleteQuietly(output);
            throw exception;
        }
        // A stream that ended early leaves total below fileSize and is rejected here.
        if (total != manifest.fileSize) {
            deleteQuietly(partial);
            deleteQuietly(output);
            throw new IllegalArgumentException("安装包大小与清单不一致");
        }
        // hex produces lowercase digits while the manifest may use uppercase, so the comparison
        // ignores case.
        if (!actualSha256.equalsIgnoreCase(manifest.sha256)) {
            deleteQuietly(partial);
            deleteQuietly(output);
            throw new IllegalArgumentException("安装包 SHA256 与清单不一致");
        }
        try {
            Files.move(
                    partial.toPath(),
                    output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException exception) {
            deleteQuietly(partial);
            deleteQuietly(output);
            throw exception;
        }
        return new Result(output, total, actualSha256);
    }

    /**
     * %02x applied to a byte prints two digits for negative values too, so -1 becomes "ff" and 32
     * digest bytes give 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.US, "%02x", value));
        }
        return result.toString();
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays in place.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    static final class Result {
        final File file;
        final long bytes;
        final String sha256;

        Result(File file, long bytes, String sha256) {
            this.file = file;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }
}

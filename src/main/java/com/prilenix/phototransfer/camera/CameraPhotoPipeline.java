/*
 * Imports one camera object as a JPEG file. Format, name and declared size are checked first.
 * Inside the store's exclusive transaction it skips known duplicates, downloads into a temporary
 * .part file in the output directory and validates it. It adds a content fingerprint when the
 * metadata is incomplete, then runs the commit through the gate. The commit publishes under a
 * unique name, records fingerprints and notifies the callback, undoing earlier steps if a later
 * one fails. Publication tries a hard link first and falls back to a move, and neither replaces an
 * existing file.
 */
package com.prilenix.phototransfer.camera;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Downloads camera JPEGs into a temporary part file, validates them and
 * publishes them by link or move without overwriting existing files.
 */
public final class CameraPhotoPipeline {
    /**
     * IMPORTED comes from a finished commit, DUPLICATE from a skipped automatic import,
     * UNSUPPORTED from a rejected format, and CANCELLED from a gate that returned null.
     */
    public enum Status { IMPORTED, DUPLICATE, UNSUPPORTED, CANCELLED }

    /** Rejection of a camera photo, its name or its content. */
    public static final class PhotoRejectedException extends IOException {
        public PhotoRejectedException(String detail) { super(detail); }
        public PhotoRejectedException(String detail, Throwable cause) {
            super(detail, cause);
        }
    }

    /**
     * Called after the file is published and its fingerprints recorded; throwing here deletes the
     * file and removes the fingerprints this import added.
     */
    public interface Callback {
        void onPhotoReady(File file, boolean autoUpload) throws IOException;
    }
    public interface Action<T> { T run() throws IOException; }
    /** Runs the commit action only while the import is still active; null means cancelled. */
    public interface ImportGate {
        <T> T runIfActive(Action<T> action) throws IOException;
    }

    /**
     * file() is non-null only for IMPORTED results, because each other status is built with a null
     * file.
     */
    public static final class Result {
        private final Status status;
        private final File file;
        private final String message;
        private Result(Status status, File file, String message) {
            this.status = status;
            this.file = file;
            this.message = message;
        }
        public Status status() { return status; }
        public File file() { return file; }
        public String message() { return message; }
    }

    private final CameraDeviceInfo camera;
    private final File outputDirectory;
    private final ProcessedPhotoStore store;
    private final JpegFileValidator.DecoderProbe decoderProbe;
    private final Callback callback;
    private final long maximumBytes;
    private final PublishHook publishHook;
    private final FileOperations fileOperations;
    private final JpegFileValidator validator;
    /**
     * Runs the action unconditionally, and commitPhoto never returns null, so the overloads
     * without a gate never yield CANCELLED.
     */
    private static final ImportGate ALWAYS_ACTIVE = new ImportGate() {
        @Override
        public <T> T runIfActive(Action<T> action) throws IOException {
            return action.run();
        }
    };
    // Windows device names, matched case-insensitively against the part before the first dot.
    private static final Pattern WINDOWS_RESERVED_BASE = Pattern.compile(
            "^(CON|PRN|AUX|NUL|COM[1-9\u00B9\u00B2\u00B3]|LPT[1-9\u00B9\u00B2\u00B3])$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Files.createLink and Files.move without options both throw FileAlreadyExistsException when
     * the target exists; tryPublish depends on that to avoid overwriting.
     */
    private static final FileOperations DEFAULT_FILE_OPERATIONS =
            new FileOperations() {
                @Override public void createLink(Path link, Path existing) throws IOException {
                    Files.createLink(link, existing);
                }
                @Override public void move(Path source, Path target) throws IOException {
                    Files.move(source, target);
                }
                @Override public void delete(Path path) throws IOException { Files.delete(path); }
                @Override public void deleteIfExists(Path path) throws IOException {
                    Files.deleteIfExists(path);
                }
            };

    public CameraPhotoPipeline(CameraDeviceInfo camera, File outputDirectory,
            ProcessedPhotoStore store, JpegFileValidator.DecoderProbe decoder,
            Callback callback, long maximumBytes) {
        this(camera, outputDirectory, store, decoder, callback, maximumBytes,
                candidate -> {}, DEFAULT_FILE_OPERATIONS);
    }

    CameraPhotoPipeline(CameraDeviceInfo camera, File outputDirectory,
            ProcessedPhotoStore store, JpegFileValidator.DecoderProbe decoder,
            Callback callback, long maximumBytes, PublishHook publishHook) {
        this(camera, outputDirectory, store, decoder, callback, maximumBytes,
                publishHook, DEFAULT_FILE_OPERATIONS);
    }

    CameraPhotoPipeline(CameraDeviceInfo camera, File outputDirectory,
            ProcessedPhotoStore store, JpegFileValidator.DecoderProbe decoder,
            Callback callback, long maximumBytes, PublishHook publishHook,
            FileOperations fileOperations) {
        this.camera = Objects.requireNonNull(camera, "camera");
        // Made absolute so the temporary file and every publication candidate resolve to absolute
        // paths.
        this.outputDirectory = Objects.requireNonNull(outputDirectory, "outputDirectory").getAbsoluteFile();
        this.store = Objects.requireNonNull(store, "store");
        this.decoderProbe = Objects.requireNonNull(decoder, "decoderProbe");
        this.callback = Objects.requireNonNull(callback, "callback");
        // The same limit caps the declared size, the download and validation.
        if (maximumBytes <= 0L) {
            throw new IllegalArgumentException("maximumBytes must be positive");
        }
        this.maximumBytes = maximumBytes;
        this.publishHook = Objects.requireNonNull(publishHook, "publishHook");
        this.fileOperations = Objects.requireNonNull(fileOperations, "fileOperations");
        this.validator = new JpegFileValidator();
    }

    /** Event-driven import; may suppress an already-recorded complete identity. */
    public Result importNewPhoto(PtpCameraDriver driver,
            CameraObjectMetadata metadata, boolean autoUpload) throws IOException {
        return importNewPhoto(driver, metadata, autoUpload, ALWAYS_ACTIVE);
    }

    /** Event-driven import whose commit step runs through the given gate. */
    public Result importNewPhoto(PtpCameraDriver driver,
            CameraObjectMetadata metadata, boolean autoUpload, ImportGate gate)
            throws IOException {
        // true: an object whose fingerprint is already stored is skipped instead of downloaded.
        return importPhoto(driver, metadata, autoUpload, true, gate);
    }

    /** Explicit manual selection, always downloaded and recorded after validation. */
    public Result importExplicitly(PtpCameraDriver driver,
            CameraObjectMetadata metadata, boolean autoUpload) throws IOException {
        return importExplicitly(driver, metadata, autoUpload, ALWAYS_ACTIVE);
    }

    /** Manual import whose commit step runs through the given gate. */
    public Result importExplicitly(PtpCameraDriver driver,
            CameraObjectMetadata metadata, boolean autoUpload, ImportGate gate)
            throws IOException {
        // false: duplicates are never skipped, but fingerprints are still recorded after a
        // successful commit.
        return importPhoto(driver, metadata, autoUpload, false, gate);
    }

    private Result importPhoto(PtpCameraDriver driver,
            CameraObjectMetadata metadata, boolean autoUpload,
            boolean skipKnownDuplicates, ImportGate gate) throws IOException {
        Objects.requireNonNull(driver, "driver");
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(gate, "gate");
        // A wrong format is reported as an UNSUPPORTED result, while a bad name or oversized
        // declaration below throws.
        if (!isAcceptedJpeg(metadata)) {
            return new Result(Status.UNSUPPORTED, null,
                    "Only PTP JPEG/JFIF objects or trusted .jpg/.jpeg objects are supported");
        }
        final String safeName = safeFileName(metadata.fileName());
        if (metadata.objectSize() > maximumBytes) {
            throw new PhotoRejectedException(
                    "Declared uint32 size exceeds the configured maximum");
        }
        // These checks run before the transaction, so rejected objects never touch the store or
        // the disk. The duplicate check and the record step then cannot interleave with another
        // import.
        return store.withExclusiveTransaction(() -> importPhotoExclusive(
                driver, metadata, autoUpload, skipKnownDuplicates,
                safeName, gate));
    }

    private Result importPhotoExclusive(PtpCameraDriver driver,
            CameraObjectMetadata metadata, boolean autoUpload,
            boolean skipKnownDuplicates, String safeName, ImportGate gate)
            throws IOException {
        final PhotoFingerprint metadataFingerprint =
                PhotoFingerprint.of(camera, metadata);
        // When metadata is incomplete, the metadata fingerprint alone is not used for skipping,
        // and a content hash is computed after download.
        final boolean completeMetadata = PhotoFingerprint.hasCompleteMetadata(metadata);
        // Checking here avoids transferring an object that is already known.
        if (skipKnownDuplicates && completeMetadata
                && store.contains(metadataFingerprint)) {
            return new Result(Status.DUPLICATE, null, "Automatic duplicate skipped");
        }
        Files.createDirectories(outputDirectory.toPath());
        // The part file is created in the destination directory, so the later hard link or move
        // stays on the same file system.
        Path part = Files.createTempFile(outputDirectory.toPath(), ".ptp-", ".part");
        // Remembers the main failure so a cleanup error in the finally block is attached to it
        // instead of hiding it.
        Throwable primary = null;
        try {
            try (OutputStream output = Files.newOutputStream(part,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                // The driver gets maximumBytes as the cap for the transfer; failures from the
                // download propagate unwrapped.
                driver.downloadObject(metadata.handle(), output, maximumBytes);
            }
            // Only validation failures are rewrapped as PhotoRejectedException, keeping the
            // original as the cause.
            try {
                validator.validate(part.toFile(), metadata.objectSize(),
                        maximumBytes, decoderProbe);
            } catch (IOException error) {
                throw new PhotoRejectedException(error.getMessage(), error);
            }
            PhotoFingerprint contentFingerprint = null;
            if (!completeMetadata) {
                contentFingerprint = PhotoFingerprint.forContent(
                        camera, validator.sha256(part.toFile()));
                // A manual import still computes the content fingerprint so it can be recorded,
                // but it never returns DUPLICATE.
                if (skipKnownDuplicates && store.contains(contentFingerprint)) {
                    return new Result(Status.DUPLICATE, null,
                            "Automatic content duplicate skipped");
                }
            }
            // The metadata fingerprint is always recorded; the content fingerprint is added as the
            // second entry only when it was computed.
            final PhotoFingerprint[] recordedFingerprints =
                    contentFingerprint == null
                    ? new PhotoFingerprint[] { metadataFingerprint }
                    : new PhotoFingerprint[] { metadataFingerprint, contentFingerprint };
            // If the gate does not run the action and returns null, nothing is published and the
            // finally block removes the part file.
            Result committed = gate.runIfActive(() ->
                    commitPhoto(part, safeName, recordedFingerprints,
                            autoUpload));
            return committed == null
                    ? new Result(Status.CANCELLED, null, "Import commit cancelled")
                    : committed;
        } catch (IOException | RuntimeException | Error error) {
            primary = error;
            throw error;
        } finally {
            // After a successful publication the part file has already been moved or unlinked, so
            // this delete does nothing. After a failure or cancellation it removes the leftover
            // download.
            try {
                fileOperations.deleteIfExists(part);
            } catch (IOException | RuntimeException | Error cleanup) {
                // With no earlier failure, a cleanup error is thrown even when the try block was
                // about to return a result.
                if (primary == null) throw cleanup;
                if (cleanup != primary) primary.addSuppressed(cleanup);
            }
        }
    }

    private Result commitPhoto(Path part, String safeName,
            PhotoFingerprint[] recordedFingerprints, boolean autoUpload)
            throws IOException {
        // Steps run in the order publish, record, notify, and a failure in a later step undoes the
        // earlier ones.
        final Path published = publishWithoutOverwrite(part, safeName);
        final boolean[] newlyRecorded;
        try {
            // The returned flags say which fingerprints were new. If the metadata fingerprint
            // already existed and the content one did not, [false, true] lets a rollback remove
            // only the content entry.
            newlyRecorded = store.record(recordedFingerprints);
        } catch (IOException | RuntimeException | Error error) {
            suppressCleanup(error, () -> fileOperations.deleteIfExists(published));
            throw error;
        }
        final File file = published.toFile();
        try {
            callback.onPhotoReady(file, autoUpload);
        } catch (IOException | RuntimeException | Error error) {
            rollbackCallbackFailure(published, recordedFingerprints,
                    newlyRecorded, error);
            throw error;
        }
        return new Result(Status.IMPORTED, file, "JPEG imported");
    }

    /**
     * For example, " img_1.JPG " with format 0 or 0x3000 is accepted after trimming and
     * lower-casing, while the same name with any other format that isJpeg() does not match is
     * unsupported.
     */
    private static boolean isAcceptedJpeg(CameraObjectMetadata metadata) {
        if (metadata.isJpeg()) return true;
        final String lower = metadata.fileName().trim().toLowerCase(Locale.ROOT);
        final boolean jpegName = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        return jpegName && (metadata.objectFormat() == 0
                || metadata.objectFormat() == 0x3000);
    }

    /**
     * Rejects rather than rewrites unsafe names, and returns the name unchanged when it passes.
     * Examples of rejected names are "a/b.jpg", "photo.jpg.", "x?.jpg", "." and "nul", while
     * "CONSOLE.jpg" passes because the reserved pattern is anchored.
     */
    private static String safeFileName(String value) throws IOException {
        final String name = value == null ? "" : value;
        boolean hasControl = false;
        for (int index = 0; index < name.length(); index++) {
            char character = name.charAt(index);
            // Matches U+0000 through U+001F and DEL (U+007F).
            if (character <= 0x1F || character == 0x7F) {
                hasControl = true;
                break;
            }
        }
        boolean reservedEnding = !name.isEmpty()
                && (name.charAt(name.length() - 1) == '.'
                || name.charAt(name.length() - 1) == ' ');
        // The base ends at the first dot, so "AUX.tar.jpg" is checked as "AUX" and rejected.
        int dot = name.indexOf('.');
        final String base = dot >= 0 ? name.substring(0, dot) : name;
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || hasControl || reservedEnding
                || name.matches(".*[<>:\"|?*].*")
                || WINDOWS_RESERVED_BASE.matcher(base).matches()) {
            throw new PhotoRejectedException("Unsafe camera filename");
        }
        return name;
    }

    private Path publishWithoutOverwrite(Path part, String fileName) throws IOException {
        final Path directory = outputDirectory.toPath();
        // Splits at the last dot, and only when it is not the first character. "IMG.jpg" tries
        // IMG.jpg, IMG_1.jpg, IMG_2.jpg and so on, "a.tar.jpg" becomes "a.tar_1.jpg", and
        // ".hidden" becomes ".hidden_1".
        final int dot = fileName.lastIndexOf('.');
        final String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        final String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int suffix = 0; suffix < Integer.MAX_VALUE; suffix++) {
            final Path candidate = directory.resolve(suffix == 0 ? fileName
                    : base + "_" + suffix + extension);
            // The hook sees each candidate before the attempt, and throwing from it aborts
            // publication with that exception.
            publishHook.beforePublish(candidate);
            if (tryPublish(part, candidate)) return candidate;
        }
        throw new IllegalStateException("No unique destination filename is available");
    }

    /**
     * Returns false only when the candidate already exists, so the caller moves on to the next
     * suffix. Returns true once the data sits at the candidate and no longer at the part path.
     */
    private boolean tryPublish(Path part, Path candidate) throws IOException {
        IOException linkFailure = null;
        try {
            fileOperations.createLink(candidate, part);
        } catch (FileAlreadyExistsException exists) {
            return false;
        } catch (UnsupportedOperationException unsupported) {
            linkFailure = new IOException(
                    "Hard-link publication is unsupported", unsupported);
        } catch (IOException failure) {
            linkFailure = failure;
        }
        // The link succeeded, so the part name is removed to leave a single name. If that fails,
        // the link is deleted so the file is not left published while the error propagates.
        if (linkFailure == null) {
            try {
                fileOperations.delete(part);
                return true;
            } catch (IOException | RuntimeException | Error cleanup) {
                suppressCleanup(cleanup, () -> fileOperations.deleteIfExists(candidate));
                throw cleanup;
            }
        }
        // Fallback when linking failed for any reason other than an existing target; the move does
        // not replace an existing file.
        try {
            fileOperations.move(part, candidate);
            return true;
        } catch (FileAlreadyExistsException exists) {
            return false;
        } catch (IOException | RuntimeException | Error error) {
            // The link failure is attached to the move failure so both causes are reported.
            if (error != linkFailure) error.addSuppressed(linkFailure);
            throw error;
        }
    }

    /**
     * Deletes the published file, then removes only the fingerprints this import added. Cleanup
     * errors are attached to the callback failure rather than thrown.
     */
    private void rollbackCallbackFailure(Path published,
            PhotoFingerprint[] recorded, boolean[] newlyRecorded,
            Throwable failure) {
        suppressCleanup(failure, () -> fileOperations.deleteIfExists(published));
        int count = 0;
        for (boolean value : newlyRecorded) if (value) count++;
        // If every fingerprint was already present, the store is left untouched.
        if (count == 0) return;
        final PhotoFingerprint[] newOnly = new PhotoFingerprint[count];
        int target = 0;
        for (int index = 0; index < newlyRecorded.length; index++) {
            if (newlyRecorded[index]) newOnly[target++] = recorded[index];
        }
        suppressCleanup(failure, () -> store.remove(newOnly));
    }

    /**
     * Never throws IOException, RuntimeException or Error from the cleanup. The identity check
     * avoids addSuppressed's rejection of self-suppression.
     */
    private static void suppressCleanup(Throwable primary,
            CleanupAction cleanup) {
        try {
            cleanup.run();
        } catch (IOException | RuntimeException | Error cleanupFailure) {
            if (cleanupFailure != primary) primary.addSuppressed(cleanupFailure);
        }
    }

    private interface CleanupAction {
        void run() throws IOException;
    }
    interface PublishHook { void beforePublish(Path candidate) throws IOException; }
    /**
     * createLink and move must throw FileAlreadyExistsException when the target exists, because
     * tryPublish treats that exception as "try the next name".
     */
    interface FileOperations {
        void createLink(Path link, Path existing) throws IOException;
        void move(Path source, Path target) throws IOException;
        void delete(Path path) throws IOException;
        void deleteIfExists(Path path) throws IOException;
    }
}

package com.prilenix.phototransfer.camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Remembers the fingerprints of imported photos in a file, so a photo imported once is not
 * imported again after the app restarts.
 *
 * <p>The file holds one fingerprint value per line in UTF-8. It is read on first use and
 * rewritten as a whole through a temporary file and a rename, so a crash leaves either the old or
 * the new contents. Every method runs under one reentrant lock; use one instance per file.
 */
public final class ProcessedPhotoStore {

    /** Work run under the store lock by withExclusiveTransaction. */
    public interface Action<T> {
        T run() throws IOException;
    }

    private final Path file;
    private final Object lock = new Object();
    /**
     * Null until the file is first read; always read and written under lock.
     */
    private Set<String> values;

    /**
     * Nothing is read here; a missing file counts as empty and is created by the first record.
     */
    public ProcessedPhotoStore(File file) {
        this.file = Objects.requireNonNull(file, "file").getAbsoluteFile().toPath();
    }

    /**
     * Runs the action while holding the store lock, so a contains check and the record that
     * follows it cannot interleave with another import. The action may call this store's other
     * methods, since the lock is reentrant.
     */
    public <T> T withExclusiveTransaction(Action<T> action) throws IOException {
        Objects.requireNonNull(action, "action");
        synchronized (lock) {
            return action.run();
        }
    }

    public boolean contains(PhotoFingerprint fingerprint) throws IOException {
        Objects.requireNonNull(fingerprint, "fingerprint");
        synchronized (lock) {
            return loaded().contains(fingerprint.value());
        }
    }

    /**
     * Adds the fingerprints and saves them. Entry i of the result is true when fingerprints[i] was
     * not yet recorded; a fingerprint repeated within one call is new only the first time. If the
     * save fails, nothing is added.
     */
    public boolean[] record(PhotoFingerprint... fingerprints) throws IOException {
        Objects.requireNonNull(fingerprints, "fingerprints");
        synchronized (lock) {
            Set<String> current = loaded();
            boolean[] added = new boolean[fingerprints.length];
            List<String> addedValues = new ArrayList<>();
            for (int index = 0; index < fingerprints.length; index++) {
                String value = Objects.requireNonNull(fingerprints[index], "fingerprint").value();
                added[index] = current.add(value);
                if (added[index]) {
                    addedValues.add(value);
                }
            }
            if (!addedValues.isEmpty()) {
                try {
                    save(current);
                } catch (IOException | RuntimeException | Error failure) {
                    // Memory must match the file, or a failed import would later count as a
                    // duplicate.
                    current.removeAll(addedValues);
                    throw failure;
                }
            }
            return added;
        }
    }

    /**
     * Removes the fingerprints and saves the removal. If the save fails, nothing is removed.
     */
    public void remove(PhotoFingerprint... fingerprints) throws IOException {
        Objects.requireNonNull(fingerprints, "fingerprints");
        synchronized (lock) {
            Set<String> current = loaded();
            Set<String> before = new LinkedHashSet<>(current);
            boolean changed = false;
            for (PhotoFingerprint fingerprint : fingerprints) {
                changed |= current.remove(
                        Objects.requireNonNull(fingerprint, "fingerprint").value());
            }
            if (!changed) {
                return;
            }
            try {
                save(current);
            } catch (IOException | RuntimeException | Error failure) {
                current.clear();
                current.addAll(before);
                throw failure;
            }
        }
    }

    private Set<String> loaded() throws IOException {
        if (values == null) {
            Set<String> read = new LinkedHashSet<>();
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String value = line.trim();
                    if (!value.isEmpty()) {
                        read.add(value);
                    }
                }
            } catch (NoSuchFileException missing) {
                // First run: nothing has been imported yet.
            }
            values = read;
        }
        return values;
    }

    /**
     * Writes and syncs a temporary file next to the store, then renames it over the store file.
     */
    private void save(Set<String> current) throws IOException {
        Path directory = file.getParent();
        if (directory != null) {
            Files.createDirectories(directory);
        }
        StringBuilder text = new StringBuilder(current.size() * 68);
        for (String value : current) {
            text.append(value).append('\n');
        }
        Path temporary = Files.createTempFile(directory, file.getFileName() + ".", ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                output.write(text.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing.
            Files.deleteIfExists(temporary);
        }
    }
}

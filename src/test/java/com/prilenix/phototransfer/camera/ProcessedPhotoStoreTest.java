/*
 * Checks that ProcessedPhotoStore keeps a set of photo fingerprints in a file. record returns, for
 * each argument, whether that fingerprint was new. Anything recorded or removed can be read back
 * by a second store opened on the same file. A save that fails leaves memory unchanged. Each test
 * uses its own file under a temporary folder, and every fingerprint comes from one camera with a
 * different content hash.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessedPhotoStoreTest {
    private static final CameraDeviceInfo CAMERA =
            new CameraDeviceInfo(0x04b0, 0x0434, "SERIAL1", "Nikon", "D610");
    private static final PhotoFingerprint A = fingerprint('a');
    private static final PhotoFingerprint B = fingerprint('b');
    private static final PhotoFingerprint C = fingerprint('c');

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordReportsOnlyNewlyAddedFingerprints() throws Exception {
        ProcessedPhotoStore store = new ProcessedPhotoStore(new File(folder.getRoot(), "p.txt"));

        // The transaction returns whatever its body returns, here the one-entry result of
        // recording A into an empty store.
        assertArrayEquals(new boolean[] {true},
                store.withExclusiveTransaction(() -> store.record(A)));
        // A is already stored, so only B counts as new.
        assertArrayEquals(new boolean[] {false, true}, store.record(A, B));
        // Duplicates within one call are judged in order: the first C is new, and the second sees
        // the first.
        assertArrayEquals(new boolean[] {true, false}, store.record(C, C));
        assertTrue(store.contains(A) && store.contains(B) && store.contains(C));
    }

    @Test
    public void recordsAndRemovalsSurviveANewStoreOnTheSameFile() throws Exception {
        // The nested directory does not exist yet, so the first save has to create it.
        File file = new File(folder.getRoot(), "nested/processed.txt");
        new ProcessedPhotoStore(file).record(A, B);

        ProcessedPhotoStore reopened = new ProcessedPhotoStore(file);
        assertTrue(reopened.contains(A));
        assertTrue(reopened.contains(B));
        assertFalse(reopened.contains(C));

        reopened.remove(A);
        ProcessedPhotoStore afterRemoval = new ProcessedPhotoStore(file);
        assertFalse(afterRemoval.contains(A));
        assertTrue(afterRemoval.contains(B));
    }

    @Test
    public void failedSaveDoesNotLeaveTheFingerprintRecorded() throws Exception {
        File file = new File(folder.getRoot(), "p.txt");
        ProcessedPhotoStore store = new ProcessedPhotoStore(file);
        // This save must create the file on disk, or the delete below would throw.
        store.record(A);
        // A non-empty directory in place of the file makes the next save fail.
        Files.delete(file.toPath());
        Files.createDirectories(file.toPath().resolve("blocker"));

        assertThrows(IOException.class, () -> store.record(B));
        // B must be rolled back in memory, not merely left unsaved.
        assertFalse(store.contains(B));
    }

    /**
     * Builds a 64-character hash from one repeated letter, so 'a', 'b' and 'c' give three distinct
     * fingerprints.
     */
    private static PhotoFingerprint fingerprint(char digit) {
        StringBuilder sha = new StringBuilder();
        for (int index = 0; index < 64; index++) {
            sha.append(digit);
        }
        return PhotoFingerprint.forContent(CAMERA, sha.toString());
    }
}

/*
 * Checks and reads the print count encoded as a two-digit suffix before the extension of a remote
 * file name. matches compares that suffix with the normalized requested count, and parse extracts
 * it.
 */
package com.prilenix.phototransfer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Verifies the print-count suffix of a remote file name. */
final class PrintCountTransferContract {
    /**
     * Matches "_03.JPG" at the end of "IMG_0001_03.JPG"; "photo_3.jpg" and "a_03" do not match,
     * because exactly two digits and an extension are required.
     */
    private static final Pattern PRINT_SUFFIX = Pattern.compile(
        "_(\\d{2})(?:\\.[^.]+)$",
        Pattern.CASE_INSENSITIVE
    );

    private PrintCountTransferContract() {
    }

    static boolean matches(String remoteName, int printCount) {
        if (remoteName == null || remoteName.trim().isEmpty()) {
            return false;
        }
        int expected = PrintCountUploadPolicy.requestedPrintCount(printCount);
        Matcher matcher = PRINT_SUFFIX.matcher(remoteName);
        // With no print requested, the name passes if it has no suffix or a suffix outside 1–20,
        // such as "_00" or "_25".
        if (expected == 0) {
            return !matcher.find() || !isPrintCount(Integer.parseInt(matcher.group(1)));
        }
        // The requested count is clamped first, so a request of 25 expects "_20", and 3 expects
        // "_03".
        return matcher.find() && matcher.group(1).equals(String.format(Locale.US, "%02d", expected));
    }

    static int parse(String remoteName) {
        if (remoteName == null) {
            return 0;
        }
        Matcher matcher = PRINT_SUFFIX.matcher(remoteName);
        if (!matcher.find()) {
            return 0;
        }
        // Values outside 1–20 parse as 0, so "x_21.jpg" yields 0, the same as a name with no
        // suffix.
        int parsed = Integer.parseInt(matcher.group(1));
        return isPrintCount(parsed) ? parsed : 0;
    }

    private static boolean isPrintCount(int value) {
        return value >= 1 && value <= 20;
    }
}

/*
 * Builds upload file names made of a three-character base36 collision code, a fourteen-digit local
 * timestamp, a shortened stem, an optional print-count suffix and an extension. generate parses
 * the original name into a sanitized stem and an allowed extension. It then takes the next code
 * from a counter that wraps after "zzz", reads the clock once, and fits the stem into whatever
 * length remains. The counter is an atomic shared by every generate call on an instance and
 * advances by compare-and-set, so concurrent callers each receive a distinct code until the
 * sequence wraps.
 */
package com.prilenix.phototransfer;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

final class UploadFileNameGenerator {
    /**
     * 46656 codes in total; the counter wraps to 0 after reaching 46655 ("zzz").
     */
    private static final int COLLISION_CODE_SPACE = 36 * 36 * 36;
    private static final int COLLISION_CODE_LENGTH = 3;
    /**
     * The prefix always takes 19 characters: 3 for the code, 14 for the timestamp and 2
     * underscores; the stem, print suffix and extension share the other 17.
     */
    private static final int MAX_FILE_NAME_LENGTH = 36;
    private static final int PHOTO_NUMBER_LENGTH = 4;
    private static final int STEM_LENGTH = 8;
    private static final char[] BASE36 = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    /**
     * Formats in the device's default zone, year through second, so two calls in the same second
     * differ only by collision code.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
        DateTimeFormatter.ofPattern("uuuuMMddHHmmss", Locale.US)
            .withZone(ZoneId.systemDefault());

    private final LongSupplier clockMillis;
    /**
     * Holds the code to hand out next, always in [0, 46656).
     */
    private final AtomicInteger collisionSequence;

    UploadFileNameGenerator() {
        this(System::currentTimeMillis, randomCollisionCode());
    }

    /**
     * Rejects a null clock and any code that is not exactly three characters from 0-9a-z, so the
     * parsed start always lies inside the code space ("zzz" parses to 46655).
     */
    UploadFileNameGenerator(LongSupplier clockMillis, String initialCollisionCode) {
        if (clockMillis == null) {
            throw new IllegalArgumentException("clockMillis is required");
        }
        if (initialCollisionCode == null || !initialCollisionCode.matches("[0-9a-z]{3}")) {
            throw new IllegalArgumentException("initialCollisionCode must be three lowercase base36 characters");
        }
        this.clockMillis = clockMillis;
        this.collisionSequence = new AtomicInteger(Integer.parseInt(initialCollisionCode, 36));
    }

    String generate(String originalName, int printCount, boolean forceJpegExtension) {
        ParsedName parsed = parseName(originalName);
        int safePrintCount = PrintCountUploadPolicy.requestedPrintCount(printCount);
        // For example, a count of 3 becomes "_03".
        String printSuffix = safePrintCount == 0
            ? ""
            : "_" + String.format(Locale.US, "%02d", safePrintCount);
        // Set when the image was re-encoded to JPEG, which overrides the source's own extension.
        String extension = forceJpegExtension ? ".jpg" : parsed.extension;
        String collisionCode = nextCollisionCode();
        String timestamp = TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(clockMillis.getAsLong()));
        String prefix = collisionCode + "_" + timestamp + "_";
        // Worked numbers: "_03" with ".jpg" leaves 36-19-3-4 = 10, no suffix with ".webp" leaves
        // 12. preferredStem yields at most 8 characters, so for two-digit counts the stem normally
        // survives whole.
        int stemBudget = MAX_FILE_NAME_LENGTH
            - prefix.length()
            - printSuffix.length()
            - extension.length();
        String stem = suffix(parsed.stem, stemBudget);

        // A name without a print count must not be read back as carrying one.
        if (safePrintCount == 0 && PrintCountTransferContract.parse(prefix + stem + extension) > 0) {
            // Reached only when the contract's parser finds a positive count in the unsuffixed
            // name; the stem is changed so that its final character is "p".
            stem = disambiguateZeroCountStem(stem, stemBudget);
        }

        return prefix + stem + printSuffix + extension;
    }

    /**
     * Keeps the result within the budget: a budget of 1 or less yields "p", spare room appends
     * "p", and a full stem drops its first character first, e.g. "ab12" with budget 4 gives
     * "b12p".
     */
    private static String disambiguateZeroCountStem(String stem, int stemBudget) {
        if (stemBudget <= 1) {
            return "p";
        }
        if (stem.length() < stemBudget) {
            return stem + "p";
        }
        return stem.substring(1) + "p";
    }

    /**
     * Returns the value it read and stores its successor; a lost race rereads and retries. From
     * 46655 it returns "zzz" and stores 0.
     */
    private String nextCollisionCode() {
        for (;;) {
            int current = collisionSequence.get();
            int next = current + 1 == COLLISION_CODE_SPACE ? 0 : current + 1;
            if (collisionSequence.compareAndSet(current, next)) {
                return encodeCollisionCode(current);
            }
        }
    }

    /**
     * Left-pads with zeros to three characters, e.g. 35 gives "z" and then "00z"; inputs stay
     * below 46656, so the code is never longer than three.
     */
    private static String encodeCollisionCode(int value) {
        String code = Integer.toString(value, 36);
        StringBuilder out = new StringBuilder(COLLISION_CODE_LENGTH);
        for (int i = code.length(); i < COLLISION_CODE_LENGTH; i++) {
            out.append('0');
        }
        out.append(code);
        return out.toString();
    }

    /**
     * Keeps the rightmost maxLength characters, e.g. "IMG_1234" with 5 gives "_1234"; empty input
     * or a non-positive length yields "photo".
     */
    private static String suffix(String value, int maxLength) {
        if (maxLength <= 0 || value.isEmpty()) {
            return "photo";
        }
        int length = Math.min(value.length(), maxLength);
        return value.substring(value.length() - length);
    }

    /**
     * Null or blank input leaves stem "photo" and extension ".jpg". The directory part is cut at
     * the last forward or back slash, and the extension starts at the last dot, so ".hidden" has
     * an empty stem.
     */
    private static ParsedName parseName(String originalName) {
        String safe = originalName == null ? "" : originalName.trim();
        int slash = Math.max(safe.lastIndexOf('/'), safe.lastIndexOf('\\'));
        if (slash >= 0) {
            safe = safe.substring(slash + 1);
        }
        int dot = safe.lastIndexOf('.');
        String stem = dot >= 0 ? safe.substring(0, dot) : safe;
        String extension = dot >= 0 ? safe.substring(dot).toLowerCase(Locale.US) : "";
        return new ParsedName(preferredStem(stem), safeExtension(extension));
    }

    /**
     * Takes the last eight sanitized characters unless the name holds an isolated four-digit run
     * those eight miss; then it takes the eight ending at that run. For example, "IMG_1234_edited"
     * becomes "IMG_1234" instead of "4_edited".
     */
    private static String preferredStem(String stem) {
        String normalized = sanitizeStem(stem);
        if (!containsAsciiAlphaNumeric(normalized)) {
            return "photo";
        }
        String preferred = suffix(normalized, STEM_LENGTH);
        int photoNumberStart = firstPhotoNumberIndex(normalized);
        if (photoNumberStart >= 0) {
            String photoNumber = normalized.substring(
                photoNumberStart,
                photoNumberStart + PHOTO_NUMBER_LENGTH
            );
            if (!containsExactPhotoNumber(preferred, photoNumber)) {
                preferred = suffix(
                    normalized.substring(0, photoNumberStart + PHOTO_NUMBER_LENGTH),
                    STEM_LENGTH
                );
            }
        }
        return trimBoundarySeparators(preferred);
    }

    /**
     * Replaces characters one for one, so length and digit positions are preserved, e.g. "DSC
     * 0001" becomes "DSC_0001". Works per char, so a surrogate pair becomes two underscores.
     */
    private static String sanitizeStem(String stem) {
        StringBuilder normalized = new StringBuilder(stem.length());
        for (int index = 0; index < stem.length(); index++) {
            char value = stem.charAt(index);
            if (isAsciiAlphaNumeric(value) || value == '_' || value == '-') {
                normalized.append(value);
            } else {
                normalized.append('_');
            }
        }
        return normalized.toString();
    }

    /**
     * Strips leading and trailing "_" and "-"; a value made only of separators yields "photo".
     */
    private static String trimBoundarySeparators(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isSeparator(value.charAt(start))) {
            start++;
        }
        while (end > start && isSeparator(value.charAt(end - 1))) {
            end--;
        }
        return start == end ? "photo" : value.substring(start, end);
    }

    private static boolean isSeparator(char value) {
        return value == '_' || value == '-';
    }

    /**
     * Finds exactly four digits with no digit on either side. In "12345_0007" the five-digit run
     * is skipped and 6 is returned. Returns -1 for stems shorter than four.
     */
    private static int firstPhotoNumberIndex(String stem) {
        for (int index = 0; index <= stem.length() - PHOTO_NUMBER_LENGTH; index++) {
            if (isAsciiDigit(stem.charAt(index))
                && isAsciiDigit(stem.charAt(index + 1))
                && isAsciiDigit(stem.charAt(index + 2))
                && isAsciiDigit(stem.charAt(index + 3))) {
                boolean digitImmediatelyBefore = index > 0 && isAsciiDigit(stem.charAt(index - 1));
                boolean digitImmediatelyAfter = index + PHOTO_NUMBER_LENGTH < stem.length()
                    && isAsciiDigit(stem.charAt(index + PHOTO_NUMBER_LENGTH));
                if (!digitImmediatelyBefore && !digitImmediatelyAfter) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Applies the same isolation rule to every occurrence, overlapping ones included, because the
     * search resumes one character after each match.
     */
    private static boolean containsExactPhotoNumber(String value, String photoNumber) {
        int index = value.indexOf(photoNumber);
        while (index >= 0) {
            boolean digitImmediatelyBefore = index > 0 && isAsciiDigit(value.charAt(index - 1));
            int nextIndex = index + photoNumber.length();
            boolean digitImmediatelyAfter = nextIndex < value.length()
                && isAsciiDigit(value.charAt(nextIndex));
            if (!digitImmediatelyBefore && !digitImmediatelyAfter) {
                return true;
            }
            index = value.indexOf(photoNumber, index + 1);
        }
        return false;
    }

    private static boolean containsAsciiAlphaNumeric(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (isAsciiAlphaNumeric(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAsciiAlphaNumeric(char value) {
        return (value >= 'A' && value <= 'Z')
            || (value >= 'a' && value <= 'z')
            || (value >= '0' && value <= '9');
    }

    private static boolean isAsciiDigit(char value) {
        return value >= '0' && value <= '9';
    }

    /**
     * Allows only the listed image extensions and maps ".jpeg" to ".jpg"; anything else, including
     * an empty extension, becomes ".jpg".
     */
    private static String safeExtension(String extension) {
        switch (extension) {
            case ".jpg":
            case ".jpeg":
            case ".png":
            case ".gif":
            case ".bmp":
            case ".webp":
                return extension.equals(".jpeg") ? ".jpg" : extension;
            default:
                return ".jpg";
        }
    }

    private static String randomCollisionCode() {
        return randomCollisionCode(new SecureRandom());
    }

    /**
     * Three independent uniform picks, so the result always passes the constructor's pattern
     * check.
     */
    static String randomCollisionCode(SecureRandom random) {
        if (random == null) {
            throw new IllegalArgumentException("random is required");
        }
        char[] value = new char[COLLISION_CODE_LENGTH];
        for (int index = 0; index < value.length; index++) {
            value[index] = BASE36[random.nextInt(BASE36.length)];
        }
        return new String(value);
    }

    private static final class ParsedName {
        final String stem;
        final String extension;

        ParsedName(String stem, String extension) {
            this.stem = stem;
            this.extension = extension;
        }
    }
}

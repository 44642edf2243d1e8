/*
 * Checks the print-count naming rules without Android: UploadFileNameGenerator clamps the
 * requested count before it builds a name, and PrintCountTransferContract reads a count back from
 * a name. matches is checked with the same out-of-range counts the generator receives.
 * PrintCountButtonStyle's colour choice for the count 0 button is checked too.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrintCountNameRulesTest {
    /**
     * The tests assert only on the end of each generated name, so the part that comes from the
     * constant constructor arguments is never checked.
     */
    private final UploadFileNameGenerator names = new UploadFileNameGenerator(() -> 0L, "abc");

    @Test
    public void countsOutsideZeroToTwentyAreClampedBeforeNaming() {
        // 25 is capped to 20, so the suffix is "_20" and ".JPG" becomes ".jpg"; matches(capped,
        // 25) still holds, which shows matches caps the expected count in the same way.
        String capped = names.generate("DSC_0042.JPG", 25, false);
        assertTrue(capped, capped.endsWith("_DSC_0042_20.jpg"));
        assertTrue(PrintCountTransferContract.matches(capped, 25));
        // -4 is raised to 0, and a count of 0 adds no suffix at all.
        String negative = names.generate("DSC_0042.JPG", -4, false);
        assertTrue(negative, negative.endsWith("_DSC_0042.jpg"));
        assertTrue(PrintCountTransferContract.matches(negative, 0));
    }

    @Test
    public void aNameWithoutCountIsNeverReadBackAsCarryingOne() {
        // The stem's own "_12" would read as twelve prints; the generator breaks it up.
        String none = names.generate("IMG_12.JPG", 0, false);
        // The name itself is the failure message, so a wrong split of "_12" shows up in the
        // report.
        assertEquals(none, 0, PrintCountTransferContract.parse(none));
        assertTrue(PrintCountTransferContract.matches(none, 0));
    }

    @Test
    public void contractReadsOnlyUnderscoreTwoDigitsAndOneExtension() {
        assertEquals(3, PrintCountTransferContract.parse("IMG_0001_03.JPG"));
        // A one-digit suffix is not read as a count, nor is a name that has no extension.
        assertFalse(PrintCountTransferContract.matches("IMG_0001_3.JPG", 3));
        assertFalse(PrintCountTransferContract.matches("IMG_0001_03", 3));
        assertFalse(PrintCountTransferContract.matches("IMG_0001_04.jpg", 3));
        // matches compares the parsed count with the expected one, so a name carrying 03 fails
        // when 0 is expected.
        assertFalse(PrintCountTransferContract.matches("IMG_0001_03.jpg", 0));
        assertFalse(PrintCountTransferContract.matches(" ", 0));
        // Suffixes outside 1 to 20 count as no print.
        assertEquals(0, PrintCountTransferContract.parse("IMG_0001_00.jpg"));
        assertEquals(0, PrintCountTransferContract.parse("IMG_0001_25.jpg"));
        assertTrue(PrintCountTransferContract.matches("IMG_0001_25.jpg", 0));
        assertEquals(0, PrintCountTransferContract.parse(null));
    }

    @Test
    public void zeroKeepsItsRedTextWhenSelected() {
        // The selected flag does not override the count 0 colour, while 20 takes the selected
        // colour.
        assertEquals(PrintCountButtonStyle.ZERO_TEXT, PrintCountButtonStyle.textColor(0, true));
        assertEquals(PrintCountButtonStyle.SELECTED_TEXT, PrintCountButtonStyle.textColor(20, true));
    }
}

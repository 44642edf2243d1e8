/*
 * Checks pure rules with no Android runtime: which ImageQualityPolicy plans keep the original and
 * how their sizes and JPEG qualities compare, the shape of FtpPhotoUploader's remote names and the
 * print count PrintCountTransferContract reads from them, and how
 * ComputerConnectionStatusFormatter rewrites error text before it is shown.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that queued uploads rest on: quality plans, remote names and safe error text. */
public class UploadRulesTest {
    @Test
    public void qualityPlansKeepOriginalByDefaultAndReencodeHighAndMedium() {
        assertTrue(ImageQualityPolicy.uploadPlan("original", true).original);
        // A null quality falls back to the original plan, just as "original" does.
        assertTrue(ImageQualityPolicy.uploadPlan(null, false).original);
        ImageQualityPolicy.UploadPlan high = ImageQualityPolicy.uploadPlan("high", false);
        ImageQualityPolicy.UploadPlan medium = ImageQualityPolicy.uploadPlan("medium", false);
        assertFalse(high.original);
        assertFalse(medium.original);
        assertTrue(high.maxDimension > medium.maxDimension);
        // With true as the second argument, medium is encoded at a higher JPEG quality than
        // without it.
        assertTrue(ImageQualityPolicy.uploadPlan("medium", true).jpegQuality > medium.jpegQuality);
    }

    @Test
    public void remoteNamesCarryThePrintCountThatTheOutboxChecks() {
        String three = FtpPhotoUploader.createRemoteName("DSC_0001.JPG", 3, false);
        // The name is three letters or digits, an underscore, fourteen digits, an underscore, then
        // the stem ending in "0001_03.jpg".
        assertTrue(three, three.matches("(?i)[0-9a-z]{3}_\\d{14}_.*0001_03\\.jpg"));
        assertTrue(PrintCountTransferContract.matches(three, 3));
        assertFalse(PrintCountTransferContract.matches(three, 2));

        String none = FtpPhotoUploader.createRemoteName("DSC_0001.JPG", 0, false);
        assertTrue(PrintCountTransferContract.matches(none, 0));
        assertEquals(0, PrintCountTransferContract.parse(none));

        // A ".NEF" source with true as the third argument still gets a ".jpg" name with suffix
        // "_01".
        assertTrue(FtpPhotoUploader.createRemoteName("DSC_0002.NEF", 1, true).endsWith("_01.jpg"));
        // Two calls with the same arguments give different names, so repeated uploads of one photo
        // do not share a name.
        assertFalse(three.equals(FtpPhotoUploader.createRemoteName("DSC_0001.JPG", 3, false)));
    }

    @Test
    public void errorDetailsHideThePairingCodeTheServiceSends() {
        // The code after the token header is replaced by a hidden marker, while the status code
        // stays.
        assertEquals("HTTP 500: X-Prilenix-Token: <已隐藏>",
                ComputerConnectionStatusFormatter.safeErrorDetail("HTTP 500: X-Prilenix-Token: 246810"));
        // A bare 401 becomes a prompt to enter the pairing code again.
        assertEquals("配对码不正确或已过期，请重新输入配对码",
                ComputerConnectionStatusFormatter.safeErrorDetail("HTTP 401"));
    }
}

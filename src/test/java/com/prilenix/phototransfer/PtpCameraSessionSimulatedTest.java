/*
 * Runs PtpCameraSession against a SimulatedPtpCamera attached through the app's UsbManager, in one
 * session: list the storages, list the handles, read the object info, then import the photo. The
 * camera is then detached while the session is still open, and the next call must fail with an
 * IOException. The try-with-resources block closes the session after the unplug as well.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDeviceConnection;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbRequest;
import com.prilenix.phototransfer.stubs.SimulatedCameraUsb;
import com.prilenix.phototransfer.stubs.SimulatedPtpCamera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The plain PtpCameraSession against the simulated camera, and unplugging mid-session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimulatedUsbDeviceConnection.class, ShadowSimulatedUsbRequest.class})
public class PtpCameraSessionSimulatedTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importsAPhotoThenFailsOnceTheCameraIsUnplugged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimulatedPtpCamera camera = new SimulatedPtpCamera(0x1234, "Simulated", "PTP camera");
        int handle = camera.addJpeg("IMG_0001.JPG");
        // The UsbManager taken from the same context below is the one the session opens this
        // device through.
        UsbDevice device = SimulatedCameraUsb.attach(context, camera, 0x5678);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        try (PtpCameraSession session = PtpCameraSession.open(manager, device)) {
            int[] storages = session.getStorageIds();
            assertArrayEquals(new int[] {SimulatedPtpCamera.STORAGE_ID}, storages);
            // The only handle listed is the one addJpeg returned, so the storage holds exactly
            // that photo.
            assertArrayEquals(new int[] {handle}, session.getObjectHandles(storages[0], 0, 0));
            PtpObjectInfo info = session.getObjectInfo(handle);
            assertEquals("IMG_0001.JPG", info.fileName);
            // compressedSize must equal the exact byte length the camera serves, which the import
            // below then has to match byte for byte.
            assertEquals(camera.photoBytes(handle).length, info.compressedSize);
            File target = new File(folder.getRoot(), "photo.jpg");
            session.importObject(handle, target);
            assertArrayEquals(camera.photoBytes(handle), Files.readAllBytes(target.toPath()));

            // The session stays open here; only the device goes away, so the failure has to come
            // from the transport and not from a closed session.
            SimulatedCameraUsb.detach(context, device);
            assertThrows(IOException.class, session::getStorageIds);
        }
    }
}

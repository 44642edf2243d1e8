/*
 * Runs the real Android USB path, AndroidPtpUsbIo under UsbPtpTransport, against a simulated PTP
 * camera that Robolectric shadows expose as an attached UsbDevice. CameraDriverFactory chooses the
 * vendor driver from the device's USB identity. Each test builds a camera with photos, connects,
 * opens the driver, then lists, downloads and listens for new photos. Where the camera records a
 * vendor mode or a session, the test also checks that state. connect must come before open, and
 * open before the other calls. The driver and any event subscription are kept in fields so
 * teardown can close them.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbDeviceConnection;
import com.prilenix.phototransfer.stubs.ShadowSimulatedUsbRequest;
import com.prilenix.phototransfer.stubs.SimulatedCameraUsb;
import com.prilenix.phototransfer.stubs.SimulatedPtpCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The real USB/PTP chain and each vendor driver against the simulated camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimulatedUsbDeviceConnection.class, ShadowSimulatedUsbRequest.class})
public class SimulatedCameraChainTest {
    // Set by connect; a test that connects twice must close the first driver itself, since
    // teardown closes only the last one.
    private PtpCameraDriver driver;
    private PtpEventSource.Subscription subscription;

    @After
    public void closeDriver() throws IOException {
        if (subscription != null) {
            subscription.close();
        }
        if (driver != null) {
            driver.close();
        }
    }

    @Test
    public void nikonListsDownloadsAndHearsInterruptEvents() throws Exception {
        // The non-JPEG photo sits between the two JPEGs and must be left out of listJpegs, which
        // keeps the other two in the order they were added.
        SimulatedPtpCamera camera = new SimulatedPtpCamera(SimulatedPtpCamera.NIKON, "Nikon", "D610");
        int first = camera.addJpeg("DSC_0001.JPG");
        camera.addPhoto("DSC_0002.NEF", new byte[] {1, 2, 3, 4});
        int third = camera.addJpeg("DSC_0003.JPG");
        connect(camera, 0x0434);

        CameraDeviceInfo info = driver.open();
        assertEquals("Nikon", info.manufacturer());
        assertEquals("D610", info.model());
        List<CameraObjectMetadata> jpegs = driver.listJpegs();
        assertEquals(2, jpegs.size());
        assertEquals("DSC_0001.JPG", jpegs.get(0).fileName());
        assertEquals(camera.photoBytes(third).length, jpegs.get(1).objectSize());
        byte[] downloaded = download(first);
        assertArrayEquals(camera.photoBytes(first), downloaded);
        // Decoding to the simulated 64 by 48 image shows the download is a complete JPEG, not just
        // the right length.
        Bitmap decoded = BitmapFactory.decodeByteArray(downloaded, 0, downloaded.length);
        assertEquals(64, decoded.getWidth());
        assertEquals(48, decoded.getHeight());

        // Subscribing after open and the listing makes the next added photo the first event
        // expected; poll waits up to five seconds because events arrive on another thread.
        BlockingQueue<PtpEvent> events = subscribe();
        int added = camera.addJpeg("DSC_0004.JPG");
        PtpEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(0x4002, event.code());
        assertEquals(added, event.parameter(0));
        assertEquals("DSC_0004.JPG", driver.readObjectInfo(added).fileName());
        assertArrayEquals(camera.photoBytes(added), download(added));

        driver.close();
        // Closing the driver ends the PTP session on the camera side.
        assertFalse(camera.isSessionOpen());
    }

    @Test
    public void canonEos5dMarkIiEntersEventModeAndUsesInterruptEvents() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(SimulatedPtpCamera.CANON, "Canon Inc.",
                "Canon EOS 5D Mark II");
        int first = camera.addJpeg("IMG_0001.JPG");
        connect(camera, 0x3199);

        assertEquals("Canon EOS 5D Mark II", driver.open().model());
        // Opening this model switches the camera into its event mode, and closing switches it back
        // out, as the last assertion checks.
        assertTrue(camera.isCanonEventMode());
        assertEquals(1, driver.listJpegs().size());
        assertArrayEquals(camera.photoBytes(first), download(first));

        BlockingQueue<PtpEvent> events = subscribe();
        int added = camera.addJpeg("IMG_0002.JPG");
        PtpEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(added, event.parameter(0));

        driver.close();
        assertFalse(camera.isCanonEventMode());
    }

    @Test
    public void canonModernPollsGetEventRecords() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(SimulatedPtpCamera.CANON, "Canon Inc.",
                "Canon EOS R6 Mark II");
        camera.addJpeg("IMG_0001.JPG");
        camera.addPhoto("IMG_0002.CR3", new byte[] {9, 9, 9});
        connect(camera, 0x330B);

        driver.open();
        // This model reports events through polling rather than the standard interrupt
        // subscription.
        assertTrue(driver.supportsPolledEvents());
        assertFalse(driver.supportsStandardEvents());
        assertEquals(1, driver.listJpegs().size());
        assertTrue(driver.pollEvents().isEmpty());

        int added = camera.addJpeg("IMG_0003.JPG");
        // A new photo is reported once, as a single object-added event, and the next poll is empty
        // again.
        assertEquals(List.of(CameraEvent.objectAdded(added)), driver.pollEvents());
        assertTrue(driver.pollEvents().isEmpty());
        assertArrayEquals(camera.photoBytes(added), download(added));
    }

    @Test
    public void sonyPcRemoteServesPhotosInMemoryThroughTheFixedHandle() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(SimulatedPtpCamera.SONY, "Sony Corporation",
                "ILCE-7M3");
        int first = camera.addJpeg("DSC00001.JPG");
        int second = camera.addJpeg("DSC00002.JPG");
        connect(camera, 0x0c34);

        driver.open();
        // In remote mode, listJpegs offers a single pending photo, the oldest, even though two are
        // stored.
        assertTrue(camera.isSonyRemote());
        List<CameraObjectMetadata> pending = driver.listJpegs();
        assertEquals(1, pending.size());
        assertEquals("DSC00001.JPG", pending.get(0).fileName());
        assertArrayEquals(camera.photoBytes(first), download(pending.get(0).handle()));
        // Downloading the pending photo moves the camera on, so the same listing now returns the
        // second photo, and after that nothing.
        pending = driver.listJpegs();
        assertEquals("DSC00002.JPG", pending.get(0).fileName());
        assertArrayEquals(camera.photoBytes(second), download(pending.get(0).handle()));
        assertTrue(driver.listJpegs().isEmpty());

        // A photo taken after the backlog is empty is offered the same way.
        int added = camera.addJpeg("DSC00003.JPG");
        pending = driver.listJpegs();
        assertEquals("DSC00003.JPG", pending.get(0).fileName());
        assertArrayEquals(camera.photoBytes(added), download(pending.get(0).handle()));
    }

    @Test
    public void fujifilmListsAllStoragesAndMapsItsVendorEvent() throws Exception {
        SimulatedPtpCamera camera = new SimulatedPtpCamera(SimulatedPtpCamera.FUJIFILM, "FUJIFILM",
                "X-T5");
        int first = camera.addJpeg("DSCF0001.JPG");
        connect(camera, 0x02FC);

        driver.open();
        assertEquals(1, driver.listJpegs().size());
        assertFalse(camera.operationLog().contains(0x1004)); // no per-storage fallback needed
        assertArrayEquals(camera.photoBytes(first), download(first));

        BlockingQueue<PtpEvent> events = subscribe();
        int added = camera.addJpeg("DSCF0002.JPG");
        PtpEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        // The camera's vendor event arrives as code 0x4002 with the new handle as parameter, the
        // same shape as the interrupt events in the other tests.
        assertEquals(0x4002, event.code());
        assertEquals(added, event.parameter(0));
    }

    @Test
    public void openFailsWhenTheCameraLacksOrRefusesAnOperation() throws Exception {
        SimulatedPtpCamera canon = new SimulatedPtpCamera(SimulatedPtpCamera.CANON, "Canon Inc.",
                "Canon EOS 5D Mark II");
        // Without this operation, open must throw a PtpException whose response code is 0x2005.
        canon.removeOperation(0x9114);
        connect(canon, 0x3199);
        PtpException missing = assertThrows(PtpException.class, driver::open);
        assertEquals(0x2005, missing.responseCode());
        // Closed here because connect below replaces the driver field.
        driver.close();

        SimulatedPtpCamera nikon = new SimulatedPtpCamera(SimulatedPtpCamera.NIKON, "Nikon", "D610");
        // The caller sees response code 0x2002 from the refusal configured here.
        nikon.failOperation(0x1001, SimulatedPtpCamera.RESPONSE_GENERAL_ERROR);
        connect(nikon, 0x0434);
        PtpException refused = assertThrows(PtpException.class, driver::open);
        assertEquals(0x2002, refused.responseCode());
    }

    private void connect(SimulatedPtpCamera camera, int productId) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the simulated camera as an attached USB device with the given product id,
        // which the factory uses with the other USB fields to pick a driver.
        UsbDevice device = SimulatedCameraUsb.attach(context, camera, productId);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        AndroidPtpUsbIo io = AndroidPtpUsbIo.open(manager, device);
        CameraDeviceInfo usbInfo = new CameraDeviceInfo(device.getVendorId(), device.getProductId(),
                device.getSerialNumber(), device.getManufacturerName(), device.getProductName());
        // The factory returns the driver for this USB identity, running over a fresh transport on
        // the newly opened connection.
        driver = CameraDriverFactory.create(usbInfo, new UsbPtpTransport(io, 1, 2_000, 1 << 20));
    }

    private byte[] download(int handle) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 64L << 20 is 67,108,864 bytes, the maximum passed to downloadObject.
        driver.downloadObject(handle, out, 64L << 20);
        return out.toByteArray();
    }

    private BlockingQueue<PtpEvent> subscribe() throws IOException {
        BlockingQueue<PtpEvent> events = new LinkedBlockingQueue<>();
        // Fails the test early for a driver that can only poll.
        assertTrue(driver.supportsStandardEvents());
        subscription = driver.subscribeStandardEvents(new PtpEventSource.Listener() {
            @Override
            public void onEvent(PtpEvent event) {
                events.add(event);
            }

            @Override
            public void onFailure(IOException failure) {
                // Failures are only printed, so a broken event stream shows up as a poll that
                // times out and returns null.
                failure.printStackTrace();
            }
        });
        return events;
    }
}

/*
 * Checks the plain rules under the app's USB camera connection. UsbCameraConnectionGate allows one
 * permission request or open at a time. DirectPtpSessionController reuses the session for the same
 * device and installs another only after the old one's close completes. CameraConnectionPolicy
 * sends only listed vendor and product IDs down the direct PTP path, and CameraCompatibilityPolicy
 * picks a timing profile from a stored mode and a driver kind. The controller gets Runnable::run,
 * so its work runs on the calling thread and each assert sees the result at once.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prilenix.phototransfer.camera.CameraCompatibilityPolicy;
import com.prilenix.phototransfer.camera.CameraDriverFactory.Kind;
import com.prilenix.phototransfer.camera.DirectPtpSessionController;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** The rules MainActivity's camera connection rests on: gate, session arbiter, path and timing. */
public class CameraConnectionRulesTest {
    @Test
    public void gateKeepsOnePermissionRequestAndOneOpenAtATime() {
        UsbCameraConnectionGate gate = new UsbCameraConnectionGate();
        assertTrue(gate.beginPermissionRequest(1));
        // While device 1 holds the permission request, a request for any other device is refused.
        assertFalse(gate.beginPermissionRequest(2));
        gate.completePermissionRequest(2); // a late answer for another device frees nothing
        assertFalse(gate.beginPermissionRequest(2));
        assertTrue(gate.beginOpen(1)); // the granted request becomes the open
        assertFalse(gate.beginPermissionRequest(2));
        assertFalse(gate.beginOpen(2));
        gate.completeOpen(1);
        // Only completeOpen for the device that holds the gate frees it; after that, device 2 may
        // ask for permission.
        assertTrue(gate.beginPermissionRequest(2));
        // Clearing device 2 drops its pending request, so a third device can then begin an open
        // without a permission request first.
        gate.clearDevice(2);
        assertTrue(gate.beginOpen(3));
    }

    @Test
    public void controllerReconnectsTheSameDeviceAndInstallsAnotherOnlyAfterTheOldClosed() {
        // The factory receives a token and a device ID; FakeSession keeps only the device ID.
        DirectPtpSessionController<FakeSession> controller = new DirectPtpSessionController<>(
                Runnable::run, (token, deviceId) -> new FakeSession(deviceId));
        long token = controller.connect(1);
        FakeSession first = controller.currentSession();
        // Connecting the same device again returns the same token and calls connect() on the
        // existing session instead of making a new one, hence two connects.
        assertEquals(token, controller.connect(1));
        assertSame(first, controller.currentSession());
        assertEquals(2, first.connects);

        // Switching to device 2 asks the first session to close and leaves no current session
        // until that close future completes.
        controller.connect(2);
        assertNull(controller.currentSession());
        // Completing the close lets the controller create device 2's session, which has been
        // connected once.
        first.closed.complete(null);
        FakeSession second = controller.currentSession();
        assertEquals(2, second.deviceId());
        assertEquals(1, second.connects);

        // Cancelling device 1, which is no longer current, returns a stage that has already
        // finished and keeps device 2's session.
        assertTrue(controller.cancelDevice(1).toCompletableFuture().isDone());
        assertSame(second, controller.currentSession());
        // Cancelling the current device removes its session and calls closeAsync on it.
        controller.cancelDevice(2);
        assertNull(controller.currentSession());
        assertTrue(second.closeRequested);
    }

    @Test
    public void listedCamerasGoDirectAndTimingFollowsTheStoredMode() {
        // Listed ID pairs take the direct PTP path; an unlisted product ID from a listed vendor
        // falls to experimental MTP.
        assertEquals(CameraConnectionPolicy.Path.DIRECT_PTP, CameraConnectionPolicy.pathFor(0x04B0, 0x0434));
        assertEquals(CameraConnectionPolicy.Path.DIRECT_PTP, CameraConnectionPolicy.pathFor(0x054C, 0x0C34));
        assertEquals(CameraConnectionPolicy.Path.EXPERIMENTAL_MTP,
                CameraConnectionPolicy.pathFor(0x04B0, 0x0001));
        // Mode 0 follows the driver kind: enhanced for NIKON, standard for CANON_MODERN. Mode 1
        // gives standard even for NIKON, and mode 7 with SONY gives enhanced.
        assertSame(CameraCompatibilityPolicy.ENHANCED, CameraCompatibilityPolicy.profileFor(0, Kind.NIKON));
        assertSame(CameraCompatibilityPolicy.STANDARD,
                CameraCompatibilityPolicy.profileFor(0, Kind.CANON_MODERN));
        assertSame(CameraCompatibilityPolicy.STANDARD, CameraCompatibilityPolicy.profileFor(1, Kind.NIKON));
        assertSame(CameraCompatibilityPolicy.ENHANCED, CameraCompatibilityPolicy.profileFor(7, Kind.SONY));
    }

    /**
     * Counts connects, records close requests and returns a close future that the test completes
     * by hand, so the controller's wait for the old session can be observed.
     */
    private static final class FakeSession implements DirectPtpSessionController.Session {
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        private final int deviceId;
        int connects;
        boolean closeRequested;

        FakeSession(int deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            closeRequested = true;
            return closed;
        }

        @Override
        public void connect() {
            connects++;
        }

        @Override
        public int deviceId() {
            return deviceId;
        }
    }
}

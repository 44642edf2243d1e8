/*
 * Extends the base PTP driver for one body. After the base open succeeds, it puts the camera into
 * remote mode (0x9114) and then event mode (0x9115), and it reverts both before the session
 * closes. The two flags record which commands returned without error, so close reverts only what
 * was set and a repeated open sends nothing again.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;

/** 佳能 EOS 5D Mark II：打开后启用 EOS 私有远程模式与事件模式。 */
public final class CanonEosPtpDriver extends BasePtpCameraDriver {
    private static final String CONNECTION_LABEL = "Canon EOS 5D Mark II (PTP)";
    private boolean remoteModeConfigured;
    private boolean eventModeEnabled;

    public CanonEosPtpDriver(CameraDeviceInfo device, PtpConnection connection) {
        super(device, connection);
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        CameraDeviceInfo openedDevice = super.open();
        return performOperation(() -> {
            // When an earlier open already enabled event mode, nothing is resent, though the base
            // open above still runs.
            if (eventModeEnabled) {
                return openedDevice;
            }
            // Both operations must be declared by the device; otherwise open fails before any
            // command is sent, and both flags stay false.
            if (!supportsOperation(0x9114)
                    || !supportsOperation(0x9115)) {
                throw new PtpException(0x2005,
                        "Canon EOS tether operations are not declared by this camera");
            }
            connection.execute(0x9114, 1);
            // This is set only after the command returns, so if 0x9115 then fails, close still
            // reverts remote mode but leaves event mode alone.
            remoteModeConfigured = true;
            connection.execute(0x9115, 1);
            eventModeEnabled = true;
            return openedDevice;
        });
    }

    @Override
    protected void beforeCloseSession() throws IOException {
        Throwable cleanupFailure = null;
        // Each cleanup step runs even after an earlier one fails. Remote mode is reverted by
        // sending 0x9114 with 0 and then with 1, before event mode is turned off.
        if (remoteModeConfigured) {
            cleanupFailure = executeCleanup(
                    0x9114, cleanupFailure, 0);
            cleanupFailure = executeCleanup(
                    0x9114, cleanupFailure, 1);
        }
        if (eventModeEnabled) {
            cleanupFailure = executeCleanup(
                    0x9115, cleanupFailure, 0);
        }
        // The flags are cleared before any failure is rethrown, so a later close does not repeat
        // the cleanup commands.
        remoteModeConfigured = false;
        eventModeEnabled = false;
        if (cleanupFailure instanceof IOException) {
            throw (IOException) cleanupFailure;
        }
        if (cleanupFailure instanceof RuntimeException) {
            throw (RuntimeException) cleanupFailure;
        }
    }

    /**
     * Keeps the first failure and adds later ones to it as suppressed exceptions. It returns the
     * accumulator so the caller can pass it into the next step.
     */
    private Throwable executeCleanup(int operation,
                                     Throwable cleanupFailure,
                                     int parameter) {
        try {
            connection.execute(operation, parameter);
        } catch (IOException | RuntimeException cleanupException) {
            if (cleanupFailure == null) {
                cleanupFailure = cleanupException;
            } else {
                cleanupFailure.addSuppressed(cleanupException);
            }
        }
        return cleanupFailure;
    }

    @Override
    public String connectionLabel() {
        return CONNECTION_LABEL;
    }
}

/*
 * Driver for the modern bodies listed in CanonModernCameraProfile; construction fails for any
 * other vendor and product pair. When the profile enables event receive, open runs the base open,
 * then sends remote mode, event mode and one discarded GetEvent; after that the driver reports
 * polled instead of standard events and reads them through pollEvents. Profiles without event
 * receive keep the base driver's standard PTP behavior. The volatile flags decide both the
 * event-capability answers and which modes beforeCloseSession reverts.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * 佳能现代机身连接器。
 *
 * <p>仅当机型配置启用 EOS 事件接收且相机声明了所需操作时，才开启 EOS 远程模式与事件模式；
 * 否则按标准 PTP 只读方式工作。</p>
 */
public final class CanonModernPtpDriver extends BasePtpCameraDriver {
    private final CanonModernCameraProfile profile;
    private volatile boolean remoteModeConfigured;
    private volatile boolean eventModeEnabled;

    public CanonModernPtpDriver(CameraDeviceInfo device, PtpConnection connection) {
        super(device, connection);
        // Resolved once; a null profile means the pair is not in the table, so the driver cannot
        // be built at all.
        profile = CanonModernCameraProfile.find(device.vendorId(), device.productId());
        if (profile == null) {
            throw new IllegalArgumentException("Unsupported modern Canon camera");
        }
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        CameraDeviceInfo openedDevice = super.open();
        // Bodies configured without event receive skip the operation block, so both flags stay
        // false and close sends no extra commands.
        if (!profile.usesCanonEventReceive()) {
            return openedDevice;
        }
        return performOperation(() -> {
            if (eventModeEnabled) {
                return openedDevice;
            }
            // All three operations, GetEvent included, must be declared; if any is missing, open
            // fails before remote mode is touched.
            if (!supportsOperation(0x9114)
                    || !supportsOperation(0x9115)
                    || !supportsOperation(0x9116)) {
                throw new PtpException(0x2005,
                        "Canon EOS receive operations are not declared by this camera");
            }
            // 先进入远程模式，再启用事件模式。
            connection.execute(0x9114, 1);
            remoteModeConfigured = true;
            connection.execute(0x9115, 1);
            eventModeEnabled = true;
            // 读取一次已有事件，解析后丢弃。
            parseEvents(connection.execute(0x9116).data());
            return openedDevice;
        });
    }

    @Override
    public boolean supportsPolledEvents() {
        // Becomes true only after the event-mode command returns, which matches the guard in
        // pollEvents.
        return eventModeEnabled;
    }

    @Override
    public boolean supportsStandardEvents() {
        // EOS 事件模式启用时不使用标准 PTP 事件。
        return !eventModeEnabled && super.supportsStandardEvents();
    }

    @Override
    public List<CameraEvent> pollEvents() throws IOException {
        // Returns an immutable empty list instead of sending GetEvent when event mode is off.
        if (!eventModeEnabled) {
            return Collections.emptyList();
        }
        return performOperation(() -> parseEvents(
                connection.execute(0x9116).data()));
    }

    @Override
    protected void beforeCloseSession() throws IOException {
        // 即使中间操作失败也继续尝试撤销，降低机身残留远程状态的可能。
        Throwable cleanupFailure = null;
        // Remote mode is reverted by sending 0x9114 with 0 and then with 1, and only after that is
        // event mode turned off.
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
        // 无论清理是否失败，都视为状态已结束。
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
     * Parser rejections are rethrown as PtpException with the parser's message, so callers of open
     * and pollEvents see a PTP protocol failure.
     */
    private List<CameraEvent> parseEvents(byte[] data) throws PtpException {
        try {
            return CanonEosEventParser.parse(data);
        } catch (IllegalArgumentException exception) {
            throw new PtpException("Malformed Canon EOS event payload: " + exception.getMessage());
        }
    }

    /**
     * Keeps the first failure and adds later ones to it as suppressed exceptions, returning the
     * accumulator for the next step.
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
        return profile.connectionLabel();
    }
}

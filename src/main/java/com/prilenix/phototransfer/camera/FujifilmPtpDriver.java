/*
 * Read-only driver for the Fujifilm model that FujifilmCameraProfile accepts. It lists object
 * handles with one request across all storages, falling back to the inherited listing on two
 * refusal codes. It also wraps the caller's event listener so that one vendor event is delivered
 * as the standard one.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Fujifilm 专用只读驱动。
 *
 * <p>一次请求全部存储的 ObjectHandles，并把 Fujifilm 的对象新增事件映射为
 * 标准 ObjectAdded 事件。
 */
public final class FujifilmPtpDriver extends BasePtpCameraDriver {
    private static final int ALL_STORAGES = 0xffffffff;
    private static final int ALL_FORMATS = 0x00000000;
    private static final int ROOT_AND_ALL_ASSOCIATIONS = 0x00000000;
    private final FujifilmCameraProfile profile;

    public FujifilmPtpDriver(CameraDeviceInfo device, PtpConnection connection) {
        super(device, connection);
        profile = FujifilmCameraProfile.find(device.vendorId(), device.productId());
        // The constructor fails for any vendor/product pair that find does not recognise, so
        // profile is never null afterwards.
        if (profile == null) {
            throw new IllegalArgumentException("Unsupported Fujifilm tether camera");
        }
    }

    @Override
    public List<Integer> listObjectHandles() throws IOException {
        // 相机以 0x2005/0x2013 拒绝全库存 ObjectHandles 时回退到基类实现。
        return performOperation(() -> {
            ensureOpen();
            try {
                final int[] handles = parseUInt32ArrayStrict(
                        connection.execute(0x1007,
                                ALL_STORAGES, ALL_FORMATS, ROOT_AND_ALL_ASSOCIATIONS)
                                .data(),
                        "Fujifilm ObjectHandles");
                // Drops repeated handles while keeping first-seen order; for example 5, 7, 5
                // becomes 5, 7.
                final Set<Integer> unique = new LinkedHashSet<>();
                for (int handle : handles) {
                    unique.add(handle);
                }
                return Collections.unmodifiableList(new ArrayList<>(unique));
            } catch (PtpException e) {
                if (e.responseCode() == 0x2005
                        || e.responseCode() == 0x2013) {
                    return super.listObjectHandles();
                }
                // Other response codes propagate unchanged.
                throw e;
            }
        });
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException {
        Objects.requireNonNull(listener, "listener");
        return super.subscribeStandardEvents(new PtpEventSource.Listener() {
            @Override
            public void onEvent(PtpEvent event) {
                // Fujifilm 厂商事件 0xC004 转为标准 ObjectAdded (0x4002)。
                if (event != null && event.code() == 0xC004) {
                    // The transaction id and parameters are carried over; only the code changes.
                    listener.onEvent(new PtpEvent(
                            0x4002,
                            event.transactionId(),
                            event.parameters()));
                    return;
                }
                // Other events, null included, are passed through as received.
                listener.onEvent(event);
            }

            @Override
            public void onFailure(IOException error) {
                // Failures are forwarded without change.
                listener.onFailure(error);
            }
        });
    }

    @Override
    public boolean requiresEventCatchUp() {
        // Reports that event catch-up is required for this driver.
        return true;
    }

    @Override
    public String connectionLabel() {
        return profile.connectionLabel();
    }
}

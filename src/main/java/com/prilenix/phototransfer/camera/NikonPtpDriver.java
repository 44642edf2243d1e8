/*
 * Nikon driver that adds only a model-specific connection label to the base driver.
 */
package com.prilenix.phototransfer.camera;

/**
 * Nikon PTP/USB driver.
 */
public final class NikonPtpDriver extends BasePtpCameraDriver {
    private final NikonCameraProfile profile;

    public NikonPtpDriver(CameraDeviceInfo device, PtpConnection connection) {
        super(device, connection);
        this.profile = NikonCameraProfile.find(
                device.vendorId(),
                device.productId()
        );
        // Construction fails for USB ids missing from NikonCameraProfile, so profile is never null
        // later.
        if (profile == null) {
            throw new IllegalArgumentException("Unsupported Nikon USB identity");
        }
    }

    @Override
    public String connectionLabel() {
        return profile.connectionLabel();
    }
}

/*
 * Immutable value for a camera's USB identity: vendor and product ids, USB serial, manufacturer
 * and model. Null or blank strings are replaced at construction, so the getters never return null.
 * withPtpIdentity returns a copy whose names come from the PTP DeviceInfo where those are
 * non-blank. Equality covers all five fields, so the same camera compares unequal before and after
 * open() if its names changed.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

public final class CameraDeviceInfo {

    private static final String UNKNOWN_MANUFACTURER =
            "Unknown manufacturer";

    private static final String UNKNOWN_MODEL = "Unknown model";

    private final int vendorId;
    private final int productId;
    private final String usbSerial;
    private final String manufacturer;
    private final String model;

    public CameraDeviceInfo(int vendorId,
            int productId,
            String usbSerial,
            String manufacturer,
            String model) {

        this.vendorId = vendorId;
        this.productId = productId;
        // A whitespace-only serial becomes "", and missing names become the fixed placeholder
        // texts.
        this.usbSerial = safe(usbSerial, "");
        this.manufacturer = safe(manufacturer, UNKNOWN_MANUFACTURER);
        this.model = safe(model, UNKNOWN_MODEL);
    }

    public int vendorId() {
        return vendorId;
    }

    public int productId() {
        return productId;
    }

    public String usbSerial() {
        return usbSerial;
    }

    public String manufacturer() {
        return manufacturer;
    }

    public String model() {
        return model;
    }

    /**
     * Used by open(). Each name falls back to this instance's value, which is already
     * placeholder-filled, so a ptpModel of "  " keeps the current model.
     */
    CameraDeviceInfo withPtpIdentity(String ptpManufacturer,
            String ptpModel) {
        return new CameraDeviceInfo(
                vendorId,
                productId,
                usbSerial,
                fallback(ptpManufacturer, manufacturer),
                fallback(ptpModel, model));
    }

    private static String fallback(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static String safe(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }

        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof CameraDeviceInfo)) {
            return false;
        }

        CameraDeviceInfo that = (CameraDeviceInfo) other;

        return vendorId == that.vendorId
                && productId == that.productId
                && usbSerial.equals(that.usbSerial)
                && manufacturer.equals(that.manufacturer)
                && model.equals(that.model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vendorId, productId, usbSerial,
                manufacturer, model);
    }

    @Override
    public String toString() {
        // Shows only the names, so two devices of the same model print identically.
        return manufacturer + " " + model;
    }
}

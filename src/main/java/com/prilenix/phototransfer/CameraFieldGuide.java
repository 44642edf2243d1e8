/*
 * Builds a multi-line Chinese setup guide for a USB camera from its vendor id, product id and
 * driver kind. The first line is the catalog display name, or an "unknown camera" label with the
 * hex USB id. The checks run in a fixed order: two exact vendor/product pairs, then any other
 * product from the same vendor id, then a switch on kind, then generic text. Because of that
 * order, the vendor-id branches win over whatever kind was passed.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraDriverFactory;
import com.prilenix.phototransfer.camera.CameraModelCatalog;

import java.util.Locale;

final class CameraFieldGuide {
    private CameraFieldGuide() {
    }

    static String forCamera(int vendorId, int productId, CameraDriverFactory.Kind kind) {
        // Masking with 0xFFFF keeps each id to four hex digits, even for negative ints. For
        // example, 0x4CB and 0x306 give "04CB:0306".
        String usbId = String.format(
            Locale.US,
            "%04X:%04X",
            vendorId & 0xFFFF,
            productId & 0xFFFF
        );
        String displayName = CameraModelCatalog.displayName(vendorId, productId);
        // Only a null catalog result falls back to the USB id; an empty display name is used as it
        // is.
        String model = displayName == null ? "未知相机 " + usbId : displayName;
        if (vendorId == 0x04CB && productId == 0x0306) {
            return model + "\n连接模式：USB 读卡器\nUSB 电源/通信：电源关闭/通信开启"
                + "\n仅支持读取存储卡已有照片；USB 连接时不可拍摄"
                + "\n建议关闭自动检测，需要时手动点击读取最新";
        }
        if (vendorId == 0x04CB && productId == 0x02FC) {
            return model + "\n连接模式：USB TETHER SHOOTING AUTO"
                + "\nUSB 电源/通信：电源关闭/通信开启"
                + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
        }
        // Reached by every other product of this vendor id once the two exact pairs above have
        // been ruled out.
        if (vendorId == 0x04CB) {
            return model + "\n优先选择 USB TETHER SHOOTING AUTO"
                + "\n如果机身没有该选项，请选择 USB CARD READER"
                + "\nUSB 电源/通信：电源关闭/通信开启；存储卡可写"
                + "\n未登记型号仅执行安全读取探测，不发送厂商遥控指令";
        }
        // There is no default case, so kinds that are not listed fall through to the generic text
        // below. kind must be non-null here, or the switch throws NullPointerException.
        switch (kind) {
            case SONY:
                return model + "\nUSB Connection：PC Remote"
                    + "\nStill Img. Save Dest.：PC+Camera"
                    + "\n使用智能手机控制：关；文件格式：JPEG 或 RAW+JPEG"
                    + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
            case SONY_MTP:
                return model + "\nUSB Connection：MTP；关闭 PC Remote/电脑遥控"
                    + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                    + "\n提示：部分索尼机型在 MTP 下由机身固件锁定实体快门";
            case CANON_EOS:
                return model + "\n通信设置：PC 连接；关闭 Wi-Fi/手机遥控"
                    + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                    + "\n验收：连接后实体快门可用，EOS 事件接收新照片";
            case CANON_MODERN:
                return model + "\nUSB 连接应用：照片导入/遥控；关闭 Wi-Fi/手机遥控"
                    + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                    + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
            case NIKON:
                return model + "\nUSB：相机默认 PTP/MTP；存储卡可写"
                    + "\n文件格式：JPEG 或 RAW+JPEG"
                    + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
        }
        return model + "\n该 USB 身份尚未建立专用适配"
            + "\n先选择 PTP/MTP、关闭手机遥控和电脑遥控并保留存储卡"
            + "\n只采集诊断报告，不尝试厂商遥控或锁拍指令";
    }
}

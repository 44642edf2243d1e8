/*
 * Builds the user-facing Chinese status strings and the log diagnostics for a camera connection.
 * The two forState overloads work out a display name and whether event receive is active, then
 * both call formatState, which picks a phrase for each coordinator state and hands LISTENING to
 * listening and ERROR to terminalError. The three-argument overload has no USB IDs, so it always
 * uses the Kind-based name from cameraName and passes event receive as inactive. The remaining
 * helpers stand alone: they format USB IDs as four uppercase hex digits, walk exception cause
 * chains for PTP details, and decide whether to show the shooting-lock hint.
 */
package com.prilenix.phototransfer.camera;

import java.util.Locale;
import java.util.Objects;

public final class CameraStatusFormatter {
    private CameraStatusFormatter() {}

    public static String forState(CameraTransferCoordinator.State state,
                                  CameraDriverFactory.Kind kind,
                                  Throwable error) {
        return formatState(state, kind, cameraName(kind), false, error);
    }

    public static String forState(CameraTransferCoordinator.State state,
                                  CameraDriverFactory.Kind kind,
                                  int vendorId,
                                  int productId,
                                  Throwable error) {
        // A catalog name, when one exists, replaces the Kind-based fallback. The profile lookup
        // returns null for any vendor ID other than CanonModernCameraProfile.VENDOR_ID, which
        // makes the flag false, and listening reads the flag only for CANON_MODERN.
        String modelName = CameraModelCatalog.displayName(vendorId, productId);
        CanonModernCameraProfile profile = CanonModernCameraProfile.find(vendorId, productId);
        return formatState(state, kind,
                modelName == null ? cameraName(kind) : modelName,
                profile != null && profile.usesCanonEventReceive(),
                error);
    }

    private static String formatState(CameraTransferCoordinator.State state,
                                      CameraDriverFactory.Kind kind,
                                      String cameraName,
                                      boolean canonEventReceiveActive,
                                      Throwable error) {
        // The null checks live here rather than in the public overloads, so each overload gets the
        // same NullPointerException message.
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(kind, "kind");
        switch (state) {
            case WAITING_PERMISSION:
                return cameraName + " · 等待 USB 授权";
            case CONNECTING:
                return cameraName + " · 正在连接 PTP";
            case BUILDING_BASELINE:
                return cameraName + " · 正在建立照片基线";
            case LISTENING:
                return listening(cameraName, kind, canonEventReceiveActive);
            case DOWNLOADING:
                return cameraName + " · 正在下载新照片";
            case RECONNECTING:
                return cameraName + " · PTP 连接中断，正在重新连接";
            case DISCONNECTED:
                return cameraName + " · 相机已断开";
            case ERROR:
                return terminalError(cameraName, error);
            // None of the listed states reach this branch; a State constant added later without a
            // case throws here instead of producing an empty status.
            default:
                throw new IllegalArgumentException("Unsupported camera state: " + state);
        }
    }

    /**
     * Shows the raw USB ID, e.g. vendor 0x04A9 with product 0x3323 gives "USB 授权被拒绝 · 04A9:3323".
     */
    public static String permissionDenied(int vendorId, int productId) {
        return "USB 授权被拒绝 · " + usbId(vendorId, productId);
    }

    public static String experimentalMtp(int vendorId, int productId) {
        String modelName = CameraModelCatalog.displayName(vendorId, productId);
        // Without a catalog name the whole prefix, separator included, is dropped, leaving only
        // the MTP notice and the USB ID.
        String prefix = modelName == null ? "" : modelName + " · ";
        return prefix + "实验性 MTP 手动读取 · USB " + usbId(vendorId, productId);
    }

    public static String rawOnly() {
        return "仅支持 JPEG，当前相机为 RAW-only";
    }

    public static String usbShootingLockGuidance() {
        return "若机身进入 USB 界面后无法拍摄，这是相机 USB 协议限制，APP 无法绕过";
    }

    /**
     * Checks at most eight links of the cause chain (depth 0 to 7), so a cyclic chain cannot loop
     * forever, and returns the first PTP detail found. At each link PtpTransportException is
     * tested before PtpException. The result is an empty string for a null error, for a chain with
     * no PTP exception, or when the match lies deeper than eight links.
     */
    public static String diagnosticForLog(Throwable error) {
        Throwable current = error;
        int depth = 0;
        while (current != null && depth < 8) {
            if (current instanceof PtpTransportException) {
                PtpTransportException transport = (PtpTransportException) current;
                // The operation code is masked to 16 bits, so a sign-extended value such as
                // 0xFFFF9116 still prints as 0x9116.
                return String.format(Locale.US,
                        "PTP诊断：操作=%s(0x%04X)，阶段=%s",
                        PtpTransportException.operationName(transport.operation()),
                        transport.operation() & 0xFFFF,
                        phaseName(transport.phase()));
            }
            if (current instanceof PtpException) {
                int responseCode = ((PtpException) current).responseCode();
                // A negative response code carries no printable code, so the message reports a
                // malformed protocol reply instead.
                if (responseCode < 0) {
                    return "PTP诊断：协议响应格式异常";
                }
                return String.format(Locale.US,
                        "PTP诊断：响应码=0x%04X", responseCode & 0xFFFF);
            }
            current = current.getCause();
            depth += 1;
        }
        return "";
    }

    /**
     * The hint is suppressed for SONY and for CANON_MODERN bodies whose profile uses event
     * receive. A CANON_MODERN body with no profile, every other Kind, and a null kind all return
     * true.
     */
    public static boolean shouldShowUsbShootingLockGuidance(CameraDriverFactory.Kind kind,
                                                            int vendorId,
                                                            int productId) {
        if (kind == CameraDriverFactory.Kind.SONY) {
            return false;
        }
        if (kind == CameraDriverFactory.Kind.CANON_MODERN) {
            CanonModernCameraProfile profile = CanonModernCameraProfile.find(vendorId, productId);
            return profile == null || !profile.usesCanonEventReceive();
        }
        return true;
    }

    /**
     * The flag is read only for CANON_MODERN. NIKON and any other Kind not matched below get the
     * generic PTP wording.
     */
    private static String listening(String cameraName,
                                    CameraDriverFactory.Kind kind,
                                    boolean canonEventReceiveActive) {
        if (kind == CameraDriverFactory.Kind.CANON_EOS) {
            return cameraName + " · EOS 实体快门兼容 · 自动检测新照片";
        }
        if (kind == CameraDriverFactory.Kind.CANON_MODERN) {
            return canonEventReceiveActive
                    ? cameraName + " · EOS 实体快门模式已连接 · 自动检测新照片"
                    : cameraName + " · PTP 只读已连接 · 自动检测新照片";
        }
        if (kind == CameraDriverFactory.Kind.SONY) {
            return cameraName + " · PC Remote 已连接 · 自动接收新照片";
        }
        if (kind == CameraDriverFactory.Kind.SONY_MTP) {
            return cameraName + " · MTP 只读已连接 · 如需拍摄请切换 PC Remote";
        }
        if (kind == CameraDriverFactory.Kind.FUJIFILM_TETHER) {
            return cameraName + " · USB Tether PTP 已连接 · 自动接收新照片";
        }
        return cameraName + " · PTP 已连接 · 自动检测新照片";
    }

    /**
     * Only a PtpException with a non-negative response code puts the code in the text. Any other
     * error, a null error, or a negative code gives the generic failure message.
     */
    private static String terminalError(String cameraName, Throwable error) {
        if (error instanceof PtpException) {
            int responseCode = ((PtpException) error).responseCode();
            if (responseCode >= 0) {
                return String.format(Locale.US,
                        "%s · PTP 连接失败（响应码 0x%04X）", cameraName, responseCode);
            }
        }
        return cameraName + " · 相机连接失败";
    }

    /**
     * Fallback names keyed on Kind alone: SONY and SONY_MTP share one name, and any unmatched
     * Kind, including null, is labelled an experimental MTP camera.
     */
    private static String cameraName(CameraDriverFactory.Kind kind) {
        if (kind == CameraDriverFactory.Kind.NIKON) {
            return "尼康 D610";
        }
        if (kind == CameraDriverFactory.Kind.CANON_EOS) {
            return "佳能 5D Mark II";
        }
        if (kind == CameraDriverFactory.Kind.CANON_MODERN) {
            return "佳能 EOS 相机";
        }
        if (kind == CameraDriverFactory.Kind.SONY) {
            return "索尼相机";
        }
        if (kind == CameraDriverFactory.Kind.SONY_MTP) {
            return "索尼相机";
        }
        if (kind == CameraDriverFactory.Kind.FUJIFILM_TETHER) {
            return "富士 X-T5";
        }
        return "实验性 MTP 相机";
    }

    /**
     * Gives one log label per transport phase; a null phase throws NullPointerException from the
     * switch itself.
     */
    private static String phaseName(PtpTransportException.Phase phase) {
        switch (phase) {
            case WRITE_COMMAND:
                return "发送命令";
            case READ_INITIAL_RESPONSE:
                return "读取首响应";
            case READ_DATA:
                return "读取数据";
            case READ_FINAL_RESPONSE:
                return "读取最终响应";
            default:
                throw new IllegalArgumentException("Unsupported PTP phase: " + phase);
        }
    }

    /**
     * Masking keeps each ID to four hex digits, e.g. 0x1330B prints as 330B and a negative int
     * prints only its low 16 bits.
     */
    private static String usbId(int vendorId, int productId) {
        return String.format(Locale.US, "%04X:%04X", vendorId & 0xFFFF, productId & 0xFFFF);
    }
}

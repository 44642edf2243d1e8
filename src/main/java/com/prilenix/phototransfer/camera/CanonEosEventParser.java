/*
 * Turns one GetEvent payload into a read-only, de-duplicated list of objectAdded events. It walks
 * little-endian, length-prefixed records from offset zero and throws IllegalArgumentException for
 * trailing bytes, zero-length, undersized, overflowing or overrunning records, and for too many
 * records. A record with event code zero ends the walk. Object events contribute their third word
 * as a handle, and handles keep the order in which they were first seen.
 */
package com.prilenix.phototransfer.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 解析 Canon EOS GetEvent(0x9116) 返回的私有事件记录流。
 *
 * <p>该 payload 不是标准 PTP event container 列表；每项为 <code>[uint32 整条记录长度][uint32 事件码][param1...]</code>。
 * 只从照片对象创建/传输事件提取 param1 作为对象句柄。</p>
 */
public final class CanonEosEventParser {
    // 每条记录至少包含完整 uint32 长度字段和 uint32 事件码；更短的尾巴是协议损坏。
    private static final int RECORD_HEADER_LENGTH = 8;
    /**
     * Header plus one uint32 handle: an object event must span at least 12 bytes before its handle
     * at offset 8 can be read.
     */
    private static final int OBJECT_EVENT_MINIMUM_LENGTH = 12;
    /**
     * Caps the records walked per payload; each record is at least 8 bytes, so only a payload
     * larger than 32 KiB of records can reach the cap.
     */
    private static final int MAX_RECORD_COUNT = 4096;

    private CanonEosEventParser() {}

    public static List<CameraEvent> parse(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Canon EOS event payload is null");
        }
        // Repeated handles collapse into one entry in first-seen order, so two object records for
        // the same handle yield a single event.
        Set<Integer> objectHandles = new LinkedHashSet<>();
        int offset = 0;
        int recordCount = 0;
        while (offset < data.length) {
            int remaining = data.length - offset;
            if (remaining < RECORD_HEADER_LENGTH) {
                throw new IllegalArgumentException(
                        "Canon EOS event payload has trailing bytes");
            }
            // The count is checked only when bytes remain, so exactly 4096 records that end the
            // payload are accepted, while any 4097th record throws, even a zero-code terminator.
            if (recordCount >= MAX_RECORD_COUNT) {
                throw new IllegalArgumentException(
                        "Canon EOS event record count exceeds limit");
            }
            // 记录长度以 uint32 LE 存储。先保持无符号，避免高位记录被 signed int 误判成负数。
            long unsignedRecordSize = readUint32(data, offset) & 0xFFFFFFFFL;
            if (unsignedRecordSize == 0L) {
                throw new IllegalArgumentException(
                        "Canon EOS event record has zero length");
            }
            if (unsignedRecordSize < RECORD_HEADER_LENGTH) {
                throw new IllegalArgumentException(
                        "Canon EOS event record is shorter than its header");
            }
            if (unsignedRecordSize > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "Canon EOS event record length overflows signed range");
            }
            int size = (int) unsignedRecordSize;
            // 满足 long->int 转换后，比较也仍是 int，可防止 offset + size 在极端 payload 上回绕。
            if (size > remaining) {
                throw new IllegalArgumentException(
                        "Canon EOS event record overruns payload");
            }
            // The terminator's length has already been validated above, so a corrupt length fails
            // even on the record that ends the list.
            int eventCode = readUint32(data, offset + 4);
            if (eventCode == 0) {
                // 零事件码表示列表结束；之后的字节不再解释为事件。
                break;
            }
            if (isObjectTransferEvent(eventCode)) {
                if (size < OBJECT_EVENT_MINIMUM_LENGTH) {
                    throw new IllegalArgumentException(
                            "Canon EOS object event is missing its handle");
                }
                int objectHandle = readUint32(data, offset + 8);
                // Handle 0 is skipped rather than reported.
                if (objectHandle != 0) {
                    objectHandles.add(objectHandle);
                }
            }
            // Size is at least 8 at this point, so the offset always advances and the loop ends.
            offset += size;
            recordCount++;
        }

        List<CameraEvent> events = new ArrayList<>(objectHandles.size());
        for (int objectHandle : objectHandles) {
            events.add(CameraEvent.objectAdded(objectHandle));
        }
        return Collections.unmodifiableList(events);
    }

    private static boolean isObjectTransferEvent(int eventCode) {
        return eventCode == 0xC181
                || eventCode == 0xC186
                || eventCode == 0xC1A7
                || eventCode == 0xC1A9
                || eventCode == 0xC1B6
                || eventCode == 0xC1B8;
    }

    /**
     * Assembles the bytes little-endian: 01 00 00 80 reads as 0x80000001, which is negative as an
     * int, so callers mask it to a long when it is a length.
     */
    private static int readUint32(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }
}

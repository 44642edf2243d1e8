/*
 * Stand-in for a USB camera at the other end of the cable: a PTP responder that holds photos as
 * bytes and answers the command containers the app writes to the bulk OUT endpoint, with data and
 * response containers on bulk IN and event containers on the interrupt endpoint. Its dialect
 * follows its USB vendor id: Nikon (0x04B0), Canon (0x04A9, EOS remote/event mode and GetEvent),
 * Sony (0x054C, PC Remote handshake, ObjectInMemory and the fixed handle 0xFFFFC001), Fujifilm
 * (0x04CB, vendor event 0xC004); any other id answers plain PTP. Over MTP (ShadowSimulatedMtpDevice)
 * it answers the same operations and reports new photos with the standard ObjectAdded (0x4002),
 * as in a camera's MTP/card-reader mode; it can refuse MTP, and can report no storage.
 * The USB side is carried here by ShadowSimulatedUsbDeviceConnection/ShadowSimulatedUsbRequest.
 */
package com.prilenix.phototransfer.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class SimulatedPtpCamera {
    public static final int NIKON = 0x04B0;
    public static final int CANON = 0x04A9;
    public static final int SONY = 0x054C;
    public static final int FUJIFILM = 0x04CB;

    public static final int STORAGE_ID = 0x00010001;
    public static final int FORMAT_UNDEFINED = 0x3000;
    public static final int FORMAT_EXIF_JPEG = 0x3801;
    public static final int SONY_PC_REMOTE_HANDLE = 0xFFFFC001;

    public static final int EVENT_OBJECT_ADDED = 0x4002;
    public static final int EVENT_FUJIFILM_OBJECT_ADDED = 0xC004;
    /** Canon GetEvent record code used for a new object. */
    public static final int CANON_RECORD_OBJECT_ADDED = 0xC1A7;

    public static final int RESPONSE_OK = 0x2001;
    public static final int RESPONSE_GENERAL_ERROR = 0x2002;
    public static final int RESPONSE_SESSION_NOT_OPEN = 0x2003;
    public static final int RESPONSE_OPERATION_NOT_SUPPORTED = 0x2005;
    public static final int RESPONSE_INVALID_STORAGE_ID = 0x2008;
    public static final int RESPONSE_INVALID_OBJECT_HANDLE = 0x2009;
    public static final int RESPONSE_DEVICE_BUSY = 0x2019;
    public static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;

    private static final int MAX_QUEUED_INTERRUPT_EVENTS = 64;

    private final int vendorId;
    private final String manufacturer;
    private final String model;
    private final String serialNumber;
    private final Set<Integer> operations = new LinkedHashSet<>();
    private final Map<Integer, Integer> forcedResponses = new HashMap<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    private final List<Integer> operationLog = new ArrayList<>();

    /** Bytes written by the host that do not yet form a whole container. */
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    /** Bulk IN transfers waiting for the host, one array per transfer. */
    private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    private int outboxOffset;
    private final ArrayDeque<byte[]> interruptEvents = new ArrayDeque<>();
    /** Handles not yet reported by Canon GetEvent (0x9116) or Nikon GetEvent (0x90C7). */
    private final List<Integer> polledEvents = new ArrayList<>();
    /** Sony PC Remote: photos not yet fetched through the fixed handle, oldest first. */
    private final ArrayDeque<Integer> sonyInMemory = new ArrayDeque<>();

    private int nextHandle = 1;
    private int jpegCount;
    private boolean sessionOpen;
    private boolean canonEventMode;
    private boolean sonyRemote;
    private boolean refuseMtp;
    private boolean noStorage;
    /** The next OpenSession comes through MTP. */
    private boolean mtpOpening;
    /** The open session came through MTP: events use the standard ObjectAdded code. */
    private boolean mtpSession;

    public SimulatedPtpCamera(int vendorId, String manufacturer, String model) {
        this.vendorId = vendorId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.serialNumber = String.format(Locale.US, "SIM%04X%08X", vendorId,
                Math.abs(model.hashCode()));
        operations.addAll(Arrays.asList(0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009));
        if (vendorId == CANON) {
            operations.addAll(Arrays.asList(0x9114, 0x9115, 0x9116));
        } else if (vendorId == NIKON) {
            operations.add(0x90C7);
        } else if (vendorId == SONY) {
            operations.addAll(Arrays.asList(0x9201, 0x9202, 0x9209));
        }
    }

    public int vendorId() {
        return vendorId;
    }

    public String manufacturer() {
        return manufacturer;
    }

    public String model() {
        return model;
    }

    public String serialNumber() {
        return serialNumber;
    }

    // ---- photos ------------------------------------------------------------------------------

    /** Adds a photo now; a name ending in .jpg/.jpeg is a JPEG, anything else format 0x3000. */
    public int addPhoto(String fileName, byte[] data) {
        return addPhoto(fileName, data, System.currentTimeMillis());
    }

    public synchronized int addPhoto(String fileName, byte[] data, long modifiedMillis) {
        String lower = fileName.toLowerCase(Locale.US);
        int format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? FORMAT_EXIF_JPEG : FORMAT_UNDEFINED;
        return add(new Photo(fileName, data.clone(), format, modifiedMillis, 0, 0));
    }

    public int addPhotoFile(File file) throws IOException {
        return addPhoto(file.getName(), Files.readAllBytes(file.toPath()), file.lastModified());
    }

    /**
     * Makes and adds a real JPEG. Each call on this camera makes a bigger picture (64x48, 80x60,
     * ...), so every photo has its own pixel size and byte content.
     */
    public synchronized int addJpeg(String fileName) {
        int n = ++jpegCount;
        int width = 48 + 16 * n;
        int height = 36 + 12 * n;
        return add(new Photo(fileName, makeJpeg(width, height, n), FORMAT_EXIF_JPEG,
                System.currentTimeMillis(), width, height));
    }

    /** The bytes held under a handle, or null. */
    public synchronized byte[] photoBytes(int handle) {
        Photo photo = photos.get(handle);
        return photo == null ? null : photo.data.clone();
    }

    public synchronized List<Integer> handles() {
        return new ArrayList<>(photos.keySet());
    }

    /** Removes a photo, as if deleted on the camera. */
    public synchronized void removePhoto(int handle) {
        photos.remove(handle);
        sonyInMemory.remove(handle);
        polledEvents.remove(Integer.valueOf(handle));
    }

    /** A decodable baseline JPEG of the given size; seed varies the colours. */
    public static byte[] makeJpeg(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int red = (x * 255 / width + seed * 53) & 0xff;
                int green = (y * 255 / height + seed * 29) & 0xff;
                int blue = (seed * 71 + (x ^ y)) & 0xff;
                image.setRGB(x, y, (red << 16) | (green << 8) | blue);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "jpg", out)) {
                throw new IllegalStateException("No JPEG writer in this JVM");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private int add(Photo photo) {
        int handle = nextHandle++;
        photos.put(handle, photo);
        if (vendorId == SONY) {
            sonyInMemory.add(handle);
        }
        if (sessionOpen) {
            boolean sonyInRemoteMode = vendorId == SONY && sonyRemote;
            if (!sonyInRemoteMode) {
                int code = vendorId == FUJIFILM && !mtpSession
                        ? EVENT_FUJIFILM_OBJECT_ADDED : EVENT_OBJECT_ADDED;
                if (interruptEvents.size() >= MAX_QUEUED_INTERRUPT_EVENTS) {
                    interruptEvents.removeFirst();
                }
                interruptEvents.add(eventContainer(code, handle));
            }
            if (vendorId == NIKON || vendorId == CANON && canonEventMode) {
                polledEvents.add(handle);
            }
            notifyAll();
        }
        return handle;
    }

    // ---- behaviour switches and inspection for tests -----------------------------------------

    /** Stops declaring (and answering) an operation, e.g. 0x9114 for a Canon. */
    public synchronized void removeOperation(int operation) {
        operations.remove(operation);
    }

    /** Answers every later request for operation with this response code and no data. */
    public synchronized void failOperation(int operation, int responseCode) {
        forcedResponses.put(operation, responseCode);
    }

    /** Refuses MTP: ShadowSimulatedMtpDevice.open then fails, while plain PTP still works. */
    public synchronized void setRefuseMtp(boolean refuse) {
        refuseMtp = refuse;
    }

    synchronized boolean refusesMtp() {
        return refuseMtp;
    }

    /** Reports no storage (no card): GetStorageIDs answers an empty list. */
    public synchronized void setNoStorage(boolean none) {
        noStorage = none;
    }

    /** Called by ShadowSimulatedMtpDevice before it opens its session over MTP. */
    synchronized void beginMtpSession() {
        mtpOpening = true;
    }

    public synchronized void clearFailures() {
        forcedResponses.clear();
    }

    /** Operation codes received so far, in order. */
    public synchronized List<Integer> operationLog() {
        return new ArrayList<>(operationLog);
    }

    public synchronized boolean isSessionOpen() {
        return sessionOpen;
    }

    public synchronized boolean isCanonEventMode() {
        return canonEventMode;
    }

    public synchronized boolean isSonyRemote() {
        return sonyRemote;
    }

    // ---- the USB side, called by the shadows -------------------------------------------------

    /** Bulk OUT: takes host bytes; each complete command container is answered at once. */
    public synchronized int receive(byte[] buffer, int offset, int length) {
        inbox.write(buffer, offset, length);
        byte[] pending = inbox.toByteArray();
        int start = 0;
        while (pending.length - start >= 12) {
            int containerLength = u32(pending, start);
            if (containerLength < 12) {
                // Garbage: drop everything, as a confused device would.
                start = pending.length;
                break;
            }
            if (pending.length - start < containerLength) {
                break;
            }
            int type = u16(pending, start + 4);
            if (type == 1) {
                int[] parameters = new int[(containerLength - 12) / 4];
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = u32(pending, start + 12 + 4 * i);
                }
                command(u16(pending, start + 6), u32(pending, start + 8), parameters);
            }
            start += containerLength;
        }
        inbox.reset();
        inbox.write(pending, start, pending.length - start);
        return length;
    }

    /**
     * Bulk IN: copies at most one pending transfer (a data or a response container) into buffer.
     * Returns -1 when nothing is pending, as a timed-out transfer does.
     */
    public synchronized int read(byte[] buffer, int offset, int length) {
        byte[] head = outbox.peekFirst();
        if (head == null) {
            return -1;
        }
        int count = Math.min(length, head.length - outboxOffset);
        System.arraycopy(head, outboxOffset, buffer, offset, count);
        outboxOffset += count;
        if (outboxOffset == head.length) {
            outbox.removeFirst();
            outboxOffset = 0;
        }
        return count;
    }

    /** Interrupt IN: the next event container, waiting up to waitMillis; null if none. */
    public synchronized byte[] takeEvent(long waitMillis) throws InterruptedException {
        if (interruptEvents.isEmpty() && waitMillis > 0) {
            wait(waitMillis);
        }
        return interruptEvents.pollFirst();
    }

    /** The host closed its connection: half-sent and unread bytes are dropped. */
    public synchronized void connectionClosed() {
        inbox.reset();
        outbox.clear();
        outboxOffset = 0;
    }

    // ---- PTP operations ----------------------------------------------------------------------

    private void command(int operation, int transactionId, int[] p) {
        operationLog.add(operation);
        // A new command supersedes anything the host left unread.
        outbox.clear();
        outboxOffset = 0;
        Integer forced = forcedResponses.get(operation);
        if (forced != null) {
            respond(transactionId, forced);
            return;
        }
        if (!operations.contains(operation)) {
            respond(transactionId, RESPONSE_OPERATION_NOT_SUPPORTED);
            return;
        }
        if (!sessionOpen && operation != 0x1001 && operation != 0x1002) {
            respond(transactionId, RESPONSE_SESSION_NOT_OPEN);
            return;
        }
        switch (operation) {
            case 0x1001: // GetDeviceInfo
                dataThenOk(operation, transactionId, deviceInfo());
                return;
            case 0x1002: // OpenSession
                mtpSession = mtpOpening;
                mtpOpening = false;
                if (sessionOpen) {
                    respond(transactionId, RESPONSE_SESSION_ALREADY_OPEN);
                } else {
                    sessionOpen = true;
                    respond(transactionId, RESPONSE_OK);
                }
                return;
            case 0x1003: // CloseSession
                sessionOpen = false;
                canonEventMode = false;
                sonyRemote = false;
                mtpSession = false;
                interruptEvents.clear();
                polledEvents.clear();
                respond(transactionId, RESPONSE_OK);
                return;
            case 0x1004: // GetStorageIDs
                dataThenOk(operation, transactionId,
                        uint32Array(noStorage ? List.of() : List.of(STORAGE_ID)));
                return;
            case 0x1007: // GetObjectHandles(storage, format, parent)
                objectHandles(transactionId, param(p, 0), param(p, 1), param(p, 2));
                return;
            case 0x1008: // GetObjectInfo(handle)
                objectInfo(transactionId, param(p, 0));
                return;
            case 0x1009: // GetObject(handle)
                object(transactionId, param(p, 0));
                return;
            case 0x9114: // Canon SetRemoteMode
                respond(transactionId, RESPONSE_OK);
                return;
            case 0x9115: // Canon SetEventMode
                canonEventMode = param(p, 0) != 0;
                polledEvents.clear();
                respond(transactionId, RESPONSE_OK);
                return;
            case 0x9116: // Canon GetEvent
                dataThenOk(operation, transactionId, canonEventRecords());
                return;
            case 0x90C7: // Nikon GetEvent
                dataThenOk(operation, transactionId, nikonEventRecords());
                return;
            case 0x9201: // Sony connect, phases 1 to 3
                if (param(p, 0) == 3) {
                    sonyRemote = true;
                }
                respond(transactionId, RESPONSE_OK);
                return;
            case 0x9202: // Sony extended device info
                dataThenOk(operation, transactionId, sonyExtendedInfo());
                return;
            case 0x9209: // Sony all device properties
                dataThenOk(operation, transactionId, sonyProperties());
                return;
            default:
                respond(transactionId, RESPONSE_OPERATION_NOT_SUPPORTED);
        }
    }

    private void objectHandles(int transactionId, int storageId, int format, int parent) {
        if (storageId != 0xFFFFFFFF && storageId != STORAGE_ID) {
            respond(transactionId, RESPONSE_INVALID_STORAGE_ID);
            return;
        }
        List<Integer> handles = new ArrayList<>();
        // Every object sits in the root, so a parent other than 0 or 0xFFFFFFFF has no children.
        if (parent == 0 || parent == 0xFFFFFFFF) {
            for (Map.Entry<Integer, Photo> entry : photos.entrySet()) {
                if (format == 0 || entry.getValue().format == format) {
                    handles.add(entry.getKey());
                }
            }
        }
        dataThenOk(0x1007, transactionId, uint32Array(handles));
    }

    private void objectInfo(int transactionId, int handle) {
        Photo photo = photos.get(resolve(handle));
        if (photo == null) {
            respond(transactionId, RESPONSE_INVALID_OBJECT_HANDLE);
            return;
        }
        Writer w = new Writer();
        w.u32(STORAGE_ID);
        w.u16(photo.format);
        w.u16(0); // protection status
        w.u32(photo.data.length); // compressed size
        w.u16(0); // thumb format
        w.u32(0); // thumb compressed size
        w.u32(0); // thumb width
        w.u32(0); // thumb height
        w.u32(photo.width);
        w.u32(photo.height);
        w.u32(photo.width > 0 ? 24 : 0); // bit depth
        w.u32(0); // parent object: root
        w.u16(0); // association type
        w.u32(0); // association description
        w.u32(0); // sequence number
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
                .format(new Date(photo.modifiedMillis));
        w.string(photo.name);
        w.string(date); // capture date
        w.string(date); // modification date
        w.string(""); // keywords
        dataThenOk(0x1008, transactionId, w.bytes());
    }

    private void object(int transactionId, int handle) {
        int resolved = resolve(handle);
        Photo photo = photos.get(resolved);
        if (photo == null) {
            respond(transactionId, RESPONSE_INVALID_OBJECT_HANDLE);
            return;
        }
        if (handle == SONY_PC_REMOTE_HANDLE) {
            sonyInMemory.remove(resolved);
        }
        dataThenOk(0x1009, transactionId, photo.data);
    }

    /** The fixed Sony handle names the oldest photo still in memory. */
    private int resolve(int handle) {
        if (vendorId == SONY && handle == SONY_PC_REMOTE_HANDLE) {
            Integer head = sonyInMemory.peekFirst();
            return head == null ? 0 : head;
        }
        return handle;
    }

    private byte[] deviceInfo() {
        Writer w = new Writer();
        w.u16(100); // standard version 1.00
        w.u32(vendorExtensionId());
        w.u16(100);
        w.string("");
        w.u16(0); // functional mode
        w.u16Array(new ArrayList<>(operations));
        w.u16Array(vendorId == FUJIFILM
                ? List.of(EVENT_OBJECT_ADDED, EVENT_FUJIFILM_OBJECT_ADDED)
                : List.of(EVENT_OBJECT_ADDED));
        w.u16Array(vendorId == SONY ? List.of(0xD215) : List.of()); // device properties
        w.u16Array(List.of()); // capture formats
        w.u16Array(List.of(FORMAT_EXIF_JPEG, FORMAT_UNDEFINED)); // image formats
        w.string(manufacturer);
        w.string(model);
        w.string("1.0");
        w.string(serialNumber);
        return w.bytes();
    }

    private int vendorExtensionId() {
        switch (vendorId) {
            case NIKON: return 0x0A;
            case CANON: return 0x0B;
            case FUJIFILM: return 0x0E;
            case SONY: return 0x11;
            default: return 0x06;
        }
    }

    /** Records of [uint32 size][uint32 code][params], ended by an 8-byte record with code 0. */
    private byte[] canonEventRecords() {
        Writer w = new Writer();
        for (int handle : polledEvents) {
            Photo photo = photos.get(handle);
            w.u32(24);
            w.u32(CANON_RECORD_OBJECT_ADDED);
            w.u32(handle);
            w.u32(STORAGE_ID);
            w.u32(photo == null ? 0 : photo.format);
            w.u32(photo == null ? 0 : photo.data.length);
        }
        polledEvents.clear();
        w.u32(8);
        w.u32(0);
        return w.bytes();
    }

    /** [uint16 count] then per event [uint16 code][uint32 parameter]. */
    private byte[] nikonEventRecords() {
        Writer w = new Writer();
        w.u16(polledEvents.size());
        for (int handle : polledEvents) {
            w.u16(EVENT_OBJECT_ADDED);
            w.u32(handle);
        }
        polledEvents.clear();
        return w.bytes();
    }

    private byte[] sonyExtendedInfo() {
        Writer w = new Writer();
        w.u16(300);
        w.u16Array(List.of(0xD215));
        return w.bytes();
    }

    /**
     * [uint32 property count][uint32 0], then one property: code 0xD215 (ObjectInMemory), type
     * uint16, get-only, enabled, default 0, current value, form none. The value is 0x8000 plus
     * the number of photos waiting, or 0 when none waits.
     */
    private byte[] sonyProperties() {
        int waiting = sonyInMemory.size();
        int objectInMemory = waiting == 0 ? 0 : Math.min(0xFFFF, 0x8000 + waiting);
        Writer w = new Writer();
        w.u32(1);
        w.u32(0);
        w.u16(0xD215);
        w.u16(0x0004);
        w.u8(0); // get only
        w.u8(1); // enabled
        w.u16(0); // factory default
        w.u16(objectInMemory);
        w.u8(0); // form flag: none
        return w.bytes();
    }

    private void dataThenOk(int operation, int transactionId, byte[] payload) {
        byte[] container = new byte[12 + payload.length];
        putU32(container, 0, container.length);
        putU16(container, 4, 2);
        putU16(container, 6, operation);
        putU32(container, 8, transactionId);
        System.arraycopy(payload, 0, container, 12, payload.length);
        outbox.add(container);
        respond(transactionId, RESPONSE_OK);
    }

    private void respond(int transactionId, int code) {
        byte[] container = new byte[12];
        putU32(container, 0, 12);
        putU16(container, 4, 3);
        putU16(container, 6, code);
        putU32(container, 8, transactionId);
        outbox.add(container);
    }

    private static byte[] eventContainer(int code, int handle) {
        byte[] container = new byte[16];
        putU32(container, 0, 16);
        putU16(container, 4, 4);
        putU16(container, 6, code);
        putU32(container, 8, 0);
        putU32(container, 12, handle);
        return container;
    }

    private static byte[] uint32Array(List<Integer> values) {
        Writer w = new Writer();
        w.u32(values.size());
        for (int value : values) {
            w.u32(value);
        }
        return w.bytes();
    }

    private static int param(int[] parameters, int index) {
        return index < parameters.length ? parameters[index] : 0;
    }

    static int u16(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8;
    }

    static int u32(byte[] b, int offset) {
        return u16(b, offset) | u16(b, offset + 2) << 16;
    }

    static void putU16(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
    }

    static void putU32(byte[] b, int offset, int value) {
        putU16(b, offset, value);
        putU16(b, offset + 2, value >>> 16);
    }

    /** Little-endian PTP dataset writer. */
    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void u8(int value) {
            out.write(value);
        }

        void u16(int value) {
            out.write(value);
            out.write(value >>> 8);
        }

        void u32(int value) {
            u16(value);
            u16(value >>> 16);
        }

        void u16Array(List<Integer> values) {
            u32(values.size());
            for (int value : values) {
                u16(value);
            }
        }

        /** Count byte (characters plus terminator, 0 for empty), UTF-16LE, two zero bytes. */
        void string(String value) {
            if (value.isEmpty()) {
                out.write(0);
                return;
            }
            String text = value.length() > 254 ? value.substring(0, 254) : value;
            out.write(text.length() + 1);
            out.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
            u16(0);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static final class Photo {
        final String name;
        final byte[] data;
        final int format;
        final long modifiedMillis;
        final int width;
        final int height;

        Photo(String name, byte[] data, int format, long modifiedMillis, int width, int height) {
            this.name = name;
            this.data = data;
            this.format = format;
            this.modifiedMillis = modifiedMillis;
            this.width = width;
            this.height = height;
        }
    }
}

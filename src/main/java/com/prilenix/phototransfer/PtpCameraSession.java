/*
 * Runs a PTP (Picture Transfer Protocol) session over an Android USB bulk endpoint pair. open
 * claims the first still-image interface that has bulk IN and OUT endpoints, sends OpenSession and
 * returns a ready session. Each later operation takes a fresh transaction number and writes one
 * command container to bulk OUT. It then reads an optional data container and a response container
 * from bulk IN. Metadata payloads are buffered in memory, while importObject streams the data
 * phase straight to a file. Every call shares the transaction counter and the open-session flag,
 * so calls must not overlap, and close ends the session.
 */
package com.prilenix.phototransfer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

final class PtpCameraSession implements Closeable {
    /**
     * Timeout for sending commands and for reading metadata replies; object transfers use the
     * longer OBJECT_TIMEOUT_MS for both their data reads and their final response read.
     */
    private static final int COMMAND_TIMEOUT_MS = 5_000;
    private static final int OBJECT_TIMEOUT_MS = 20_000;
    /**
     * Sent as the single parameter of the OpenSession command; no later command refers to it.
     */
    private static final int SESSION_ID = 1;
    /**
     * Chunk size for bulk IN reads; a container larger than this arrives over several bulkTransfer
     * calls.
     */
    private static final int USB_BUFFER_SIZE = 16 * 1024;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    /**
     * Last transaction number used; nextTransactionId pre-increments it, so the first operation
     * after OpenSession (which uses 0) gets 1.
     */
    private int transactionId = 0;
    /**
     * Set only after OpenSession succeeds, so close sends CloseSession only for a session the
     * device accepted.
     */
    private boolean sessionOpen = false;

    private PtpCameraSession(
            UsbDeviceConnection connection,
            UsbInterface usbInterface,
            UsbEndpoint bulkIn,
            UsbEndpoint bulkOut
    ) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
    }

    /**
     * Acquires resources in order: connection, interface claim, then the PTP session. On each
     * failure it undoes what was already acquired before throwing. If OpenSession fails, close
     * releases the interface and connection without sending CloseSession, because sessionOpen is
     * still false.
     */
    static PtpCameraSession open(UsbManager usbManager, UsbDevice device) throws IOException {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("无法打开 USB 设备用于 PTP");
        }

        InterfaceEndpoints endpoints = findPtpInterface(device);
        if (endpoints == null) {
            connection.close();
            throw new IOException("未找到 PTP Still Image 接口");
        }

        // The second argument forces the claim, detaching any kernel driver bound to the
        // interface.
        if (!connection.claimInterface(endpoints.usbInterface, true)) {
            connection.close();
            throw new IOException("无法声明 PTP USB 接口");
        }

        PtpCameraSession session = new PtpCameraSession(
                connection,
                endpoints.usbInterface,
                endpoints.bulkIn,
                endpoints.bulkOut
        );
        try {
            session.openSession();
            return session;
        } catch (IOException e) {
            session.close();
            throw e;
        }
    }

    /**
     * Diagnostic summary; endpoint addresses print in hex, where the USB direction bit shows as
     * 0x80 on the IN endpoint.
     */
    String describeConnection() {
        return String.format(
                Locale.US,
                "interface=%d class=%d subclass=%d protocol=%d bulkIn=0x%02X bulkOut=0x%02X",
                usbInterface.getId(),
                usbInterface.getInterfaceClass(),
                usbInterface.getInterfaceSubclass(),
                usbInterface.getInterfaceProtocol(),
                bulkIn.getAddress(),
                bulkOut.getAddress()
        );
    }

    /**
     * If the camera sends no data phase, executeDataOperation returns an empty array and this
     * yields no storage IDs.
     */
    int[] getStorageIds() throws IOException {
        byte[] data = executeDataOperation(PtpProtocol.OPERATION_GET_STORAGE_IDS);
        return PtpProtocol.parseUInt32Array(data);
    }

    /**
     * The arguments become the three command parameters in this order; parsing clamps the declared
     * count to the bytes actually received.
     */
    int[] getObjectHandles(int storageId, int objectFormat, int associationHandle) throws IOException {
        byte[] data = executeDataOperation(
                PtpProtocol.OPERATION_GET_OBJECT_HANDLES,
                storageId,
                objectFormat,
                associationHandle
        );
        return PtpProtocol.parseUInt32Array(data);
    }

    /**
     * A short or malformed dataset surfaces as IllegalArgumentException from the parser, not as
     * IOException.
     */
    PtpObjectInfo getObjectInfo(int handle) throws IOException {
        byte[] data = executeDataOperation(PtpProtocol.OPERATION_GET_OBJECT_INFO, handle);
        return PtpObjectInfoParser.parse(handle, data);
    }

    /**
     * Unlike executeDataOperation, this writes the data phase to the file chunk by chunk, so a
     * large image never sits whole in memory. The final response is read with the long object
     * timeout. A failure after the file is opened leaves whatever was written so far in
     * targetFile.
     */
    void importObject(int handle, File targetFile) throws IOException {
        int currentTransaction = nextTransactionId();
        sendCommand(PtpProtocol.OPERATION_GET_OBJECT, currentTransaction, handle);
        readDataContainerToFile(PtpProtocol.OPERATION_GET_OBJECT, currentTransaction, targetFile);
        PtpProtocol.Container response = readContainer(OBJECT_TIMEOUT_MS);
        requireOkResponse(response, PtpProtocol.OPERATION_GET_OBJECT, currentTransaction);
    }

    @Override
    public void close() {
        // Best-effort teardown: CloseSession, interface release and connection close each run even
        // if the previous step throws. Every error is swallowed, so close never throws.
        if (sessionOpen) {
            try {
                int currentTransaction = nextTransactionId();
                sendCommand(PtpProtocol.OPERATION_CLOSE_SESSION, currentTransaction);
                requireOkResponse(readContainer(COMMAND_TIMEOUT_MS), PtpProtocol.OPERATION_CLOSE_SESSION, currentTransaction);
            } catch (Exception ignored) {
                // Ignore cleanup failures.
            }
            // Cleared even when CloseSession failed, so a second close call goes straight to
            // releasing the USB resources.
            sessionOpen = false;
        }
        try {
            connection.releaseInterface(usbInterface);
        } catch (Exception ignored) {
            // Ignore cleanup failures.
        }
        try {
            connection.close();
        } catch (Exception ignored) {
            // Ignore cleanup failures.
        }
    }

    private void openSession() throws IOException {
        // OpenSession is the one command sent with transaction 0, with SESSION_ID as its
        // parameter; the counter stays at 0, so the next operation is numbered 1.
        sendCommand(PtpProtocol.OPERATION_OPEN_SESSION, 0, SESSION_ID);
        PtpProtocol.Container response = readContainer(COMMAND_TIMEOUT_MS);
        // The session is accepted only for a RESPONSE container with transaction 0 and code OK or
        // SessionAlreadyOpen. Anything else goes to requireOkResponse, which throws in every such
        // case because one of its three checks must fail.
        if (response.type != PtpProtocol.CONTAINER_RESPONSE
                || response.transactionId != 0
                || !PtpProtocol.isAcceptedOpenSessionResponse(response.code)) {
            requireOkResponse(response, PtpProtocol.OPERATION_OPEN_SESSION, 0);
        }
        sessionOpen = true;
    }

    /**
     * The camera answers either with a data container followed by a response, or with a response
     * alone. In the second case the response is checked for OK and an empty payload is returned,
     * so the parsers see no entries.
     */
    private byte[] executeDataOperation(int operationCode, int... params) throws IOException {
        int currentTransaction = nextTransactionId();
        sendCommand(operationCode, currentTransaction, params);

        PtpProtocol.Container first = readContainer(COMMAND_TIMEOUT_MS);
        if (first.type == PtpProtocol.CONTAINER_RESPONSE) {
            requireOkResponse(first, operationCode, currentTransaction);
            return new byte[0];
        }
        // The data container must carry the operation code that was sent; its transaction number
        // is not compared here.
        if (first.type != PtpProtocol.CONTAINER_DATA || first.code != operationCode) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP响应类型异常：type=%d code=%s",
                    first.type,
                    PtpProtocol.hexCode(first.code)
            ));
        }

        // Success or failure is reported in the response that follows the data phase, so the
        // payload is returned only after that response checks OK.
        PtpProtocol.Container response = readContainer(COMMAND_TIMEOUT_MS);
        requireOkResponse(response, operationCode, currentTransaction);
        return first.payload;
    }

    /**
     * Builds the little-endian command container; for example, three parameters give 12 + 3 × 4 =
     * 24 bytes. It loops because bulkTransfer may accept fewer bytes than asked. A zero or
     * negative count, which Android returns on error or timeout, aborts.
     */
    private void sendCommand(int operationCode, int currentTransaction, int... params) throws IOException {
        byte[] packet = PtpProtocol.commandPacket(operationCode, currentTransaction, params);
        int offset = 0;
        while (offset < packet.length) {
            int sent = connection.bulkTransfer(bulkOut, packet, offset, packet.length - offset, COMMAND_TIMEOUT_MS);
            if (sent <= 0) {
                throw new IOException("PTP命令发送失败");
            }
            offset += sent;
        }
    }

    private PtpProtocol.Container readContainer(int timeoutMs) throws IOException {
        byte[] raw = readContainerBytes(timeoutMs);
        return PtpProtocol.parseContainer(raw);
    }

    /**
     * Reads chunks until the container's declared length is reached; that length comes from the
     * first four bytes once at least 12 header bytes have arrived. For example, a 12-byte OK
     * response arrives in one chunk and is returned as is, while a 30,000-byte data container
     * needs two 16 KB reads.
     */
    private byte[] readContainerBytes(int timeoutMs) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[USB_BUFFER_SIZE];
        int expectedLength = -1;
        while (expectedLength < 0 || output.size() < expectedLength) {
            int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, timeoutMs);
            if (read <= 0) {
                throw new IOException("PTP响应读取超时");
            }
            output.write(buffer, 0, read);
            if (expectedLength < 0 && output.size() >= 12) {
                byte[] current = output.toByteArray();
                expectedLength = PtpProtocol.readUInt32(current, 0);
                // A length below the 12-byte header cannot describe a container, and values with
                // the top bit set read as negative ints, so both are rejected here.
                if (expectedLength < 12) {
                    throw new IOException("PTP响应长度异常");
                }
            }
        }
        byte[] all = output.toByteArray();
        // Bytes past the declared length in the last chunk are dropped, so the parser sees exactly
        // one container.
        if (all.length == expectedLength) {
            return all;
        }
        byte[] exact = new byte[expectedLength];
        System.arraycopy(all, 0, exact, 0, expectedLength);
        return exact;
    }

    /**
     * Reads the 12-byte header of the GetObject data container, checks that it matches the
     * command, then streams the rest into targetFile.
     */
    private void readDataContainerToFile(
            int operationCode,
            int currentTransaction,
            File targetFile
    ) throws IOException {
        byte[] buffer = new byte[USB_BUFFER_SIZE];
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // The first chunk usually carries the header plus up to 16 KB minus 12 bytes of image
        // data; those extra bytes are written before anything more is read.
        while (header.size() < 12) {
            int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, OBJECT_TIMEOUT_MS);
            if (read <= 0) {
                throw new IOException("PTP照片数据读取超时");
            }
            header.write(buffer, 0, read);
        }

        byte[] headerBytes = header.toByteArray();
        PtpProtocol.Container first = PtpProtocol.parseContainer(headerBytes);
        // Unlike executeDataOperation, a response container here is an error, and the transaction
        // number must match as well.
        if (first.type != PtpProtocol.CONTAINER_DATA
                || first.code != operationCode
                || first.transactionId != currentTransaction) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP照片数据响应异常：type=%d code=%s",
                    first.type,
                    PtpProtocol.hexCode(first.code)
            ));
        }

        // The length is read as unsigned so containers up to 4 GiB count correctly.
        long containerLength = Integer.toUnsignedLong(PtpProtocol.readUInt32(headerBytes, 0));
        // Bytes still expected on the wire after the header read. For example, a 5,000,012-byte
        // container whose first read returned 16,384 bytes leaves 4,983,628 bytes, and 16,372
        // payload bytes come from the header read.
        long remaining = containerLength - Math.min(headerBytes.length, containerLength);
        try (FileOutputStream fileOutput = new FileOutputStream(targetFile);
             BufferedOutputStream output = new BufferedOutputStream(fileOutput)) {
            // Header-read bytes past the declared length are not written; if the container claims
            // under 12 bytes, this goes negative and is clamped to 0.
            long payloadFromHeader = Math.min(headerBytes.length, containerLength) - 12L;
            int firstPayloadBytes = (int) Math.max(0L, payloadFromHeader);
            if (firstPayloadBytes > 0) {
                output.write(headerBytes, 12, firstPayloadBytes);
            }
            while (remaining > 0) {
                int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, OBJECT_TIMEOUT_MS);
                if (read <= 0) {
                    throw new IOException("PTP照片数据读取中断");
                }
                // The last chunk is cut at the container end, so bytes that follow it are never
                // written into the file.
                int writable = (int) Math.min(read, remaining);
                output.write(buffer, 0, writable);
                remaining -= writable;
            }
        }
    }

    /**
     * Checks run in order: container type, then transaction match, then OK code. The first failure
     * throws, with the codes shown in hex.
     */
    private void requireOkResponse(
            PtpProtocol.Container response,
            int operationCode,
            int currentTransaction
    ) throws IOException {
        if (response.type != PtpProtocol.CONTAINER_RESPONSE) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP响应容器类型异常：type=%d",
                    response.type
            ));
        }
        if (response.transactionId != currentTransaction) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP响应事务不匹配：expected=%d actual=%d",
                    currentTransaction,
                    response.transactionId
            ));
        }
        if (response.code != PtpProtocol.RESPONSE_OK) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP操作 %s 失败，响应 %s",
                    PtpProtocol.hexCode(operationCode),
                    PtpProtocol.hexCode(response.code)
            ));
        }
    }

    /**
     * Returns the next number from 1 upward; data operations, GetObject and CloseSession all share
     * it.
     */
    private int nextTransactionId() {
        transactionId += 1;
        return transactionId;
    }

    /**
     * Returns the first still-image class interface that has both a bulk IN and a bulk OUT
     * endpoint. Interfaces of that class lacking either are skipped, and null means none matched.
     */
    private static InterfaceEndpoints findPtpInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_STILL_IMAGE) {
                continue;
            }
            InterfaceEndpoints endpoints = endpointsFor(candidate);
            if (endpoints != null) {
                return endpoints;
            }
        }
        return null;
    }

    /**
     * Non-bulk endpoints are ignored; if an interface lists several bulk endpoints in one
     * direction, the last one is kept.
     */
    private static InterfaceEndpoints endpointsFor(UsbInterface usbInterface) {
        UsbEndpoint bulkIn = null;
        UsbEndpoint bulkOut = null;
        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                bulkIn = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                bulkOut = endpoint;
            }
        }
        if (bulkIn == null || bulkOut == null) {
            return null;
        }
        return new InterfaceEndpoints(usbInterface, bulkIn, bulkOut);
    }

    /**
     * Carries the matched interface and its two bulk endpoints together from findPtpInterface to
     * open.
     */
    private static final class InterfaceEndpoints {
        final UsbInterface usbInterface;
        final UsbEndpoint bulkIn;
        final UsbEndpoint bulkOut;

        InterfaceEndpoints(UsbInterface usbInterface, UsbEndpoint bulkIn, UsbEndpoint bulkOut) {
            this.usbInterface = usbInterface;
            this.bulkIn = bulkIn;
            this.bulkOut = bulkOut;
        }
    }
}

/*
 * Runs one PTP transaction at a time over a raw USB byte pipe supplied by PtpUsbIo. A command
 * container is written first; then either a response container arrives directly, or a data
 * container is read and a response follows it. The data is either held in memory or streamed to
 * the caller's OutputStream. Both public execute methods take transactionLock and go through
 * executeInternal, so the transaction counter and the byte sequence on the pipe are not
 * interleaved between their callers. Raw IO failures are wrapped with the operation and protocol
 * phase, while protocol errors pass through as PtpException, and after close every new transaction
 * or subscription fails with IOException.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** Implements the PTP container protocol over a USB endpoint I/O boundary. */
public final class UsbPtpTransport implements PtpConnection {
    /**
     * Every container starts with four bytes of total length, two of type, two of code and four of
     * transaction ID, all little-endian; any payload begins at this offset.
     */
    private static final int HEADER_LENGTH = 12;
    private static final int STREAM_BUFFER_SIZE = 8 * 1024;
    /**
     * Hard ceiling on in-memory data: the constructor clamps the caller's limit to this, so
     * execute never allocates more than 4 MiB for a data phase.
     */
    private static final int MAX_METADATA_BYTES = 4 * 1024 * 1024;
    private static final int MAX_RESPONSE_PARAMETERS = 5;
    /**
     * Shared zero-length array used as the data of transactions with no data phase or with a
     * streamed one.
     */
    private static final byte[] EMPTY_DATA = new byte[0];

    private final PtpUsbIo io;
    private final int timeoutMs;
    private final int maximumMetadataBytes;
    /**
     * Held for a whole transaction so that one command, its data and its response are written and
     * read without another transaction's bytes in between.
     */
    private final Object transactionLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guarded by transactionLock; incremented once per transaction, even when the command later
     * fails, and allowed to wrap past Integer.MAX_VALUE.
     */
    private int nextTransactionId;

    public UsbPtpTransport(
            PtpUsbIo io,
            int initialTransactionId,
            int timeoutMs,
            int maximumMetadataBytes
    ) {
        this.io = Objects.requireNonNull(io, "io");
        if (timeoutMs <= 0) throw new IllegalArgumentException("timeoutMs must be positive");
        if (maximumMetadataBytes < 0) {
            throw new IllegalArgumentException("maximumMetadataBytes must not be negative");
        }
        this.nextTransactionId = initialTransactionId;
        this.timeoutMs = timeoutMs;
        // For example, a requested 16 MiB becomes 4 MiB, while 0 makes execute reject any
        // non-empty data phase.
        this.maximumMetadataBytes = Math.min(maximumMetadataBytes, MAX_METADATA_BYTES);
    }

    @Override
    public PtpResult execute(int operation, int... parameters) throws IOException {
        // execute buffers the data phase in memory, so the clamped metadata limit applies rather
        // than a caller-supplied one.
        synchronized (transactionLock) {
            return executeInternal(operation, null, maximumMetadataBytes, parameters);
        }
    }

    @Override
    public PtpResult executeTo(
            int operation,
            OutputStream target,
            long maximumBytes,
            int... parameters
    ) throws IOException {
        Objects.requireNonNull(target, "target");
        if (maximumBytes < 0) throw new IllegalArgumentException("maximumBytes must not be negative");
        synchronized (transactionLock) {
            return executeInternal(operation, target, maximumBytes, parameters);
        }
    }

    @Override
    public boolean supportsStandardEvents() {
        return io.supportsStandardEvents();
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException {
        ensureOpen();
        return io.subscribeStandardEvents(listener);
    }

    @Override
    public void close() throws IOException {
        // compareAndSet makes close idempotent: only the first call closes io, and ensureOpen sees
        // the flag from then on.
        if (closed.compareAndSet(false, true)) io.close();
    }

    private PtpResult executeInternal(
            int operation,
            OutputStream dataSink,
            long maximumBytes,
            int[] parameters
    ) throws IOException {
        ensureOpen();
        // The ID is taken before writing, so a failed write still uses up this ID and the next
        // transaction gets a fresh one.
        int transactionId = nextTransactionId++;
        try {
            writeFully(commandContainer(operation, transactionId, parameters));
        } catch (IOException exception) {
            throw contextualize(
                    operation,
                    PtpTransportException.Phase.WRITE_COMMAND,
                    exception
            );
        }

        ContainerHeader firstContainer;
        try {
            firstContainer = readHeader();
        } catch (IOException exception) {
            throw contextualize(
                    operation,
                    PtpTransportException.Phase.READ_INITIAL_RESPONSE,
                    exception
            );
        }
        // A response container right after the command means the operation has no data phase, so
        // the result carries empty data and length 0.
        if (firstContainer.type == 3) {
            try {
                return readResponse(firstContainer, operation, transactionId, EMPTY_DATA, 0);
            } catch (IOException exception) {
                throw contextualize(
                        operation,
                        PtpTransportException.Phase.READ_INITIAL_RESPONSE,
                        exception
                );
            }
        }
        // Any other type here is a protocol error, and as a PtpException it is thrown without the
        // phase wrapper.
        if (firstContainer.type != 2) {
            throw new PtpException("Expected data or response container, got type " + firstContainer.type);
        }
        validateDataHeader(firstContainer, operation, transactionId);
        // The payload is the container length minus the 12-byte header, so a container announcing
        // 1036 bytes carries 1024 bytes of data.
        long dataLength = firstContainer.payloadLength();
        byte[] metadata = EMPTY_DATA;
        try {
            if (dataSink == null) {
                // maximumBytes here is at most MAX_METADATA_BYTES, so once this check passes the
                // int cast below cannot overflow.
                if (dataLength > maximumBytes) {
                    throw new PtpException("PTP data container length " + dataLength
                            + " exceeds metadata maximum " + maximumBytes);
                }
                metadata = new byte[(int) dataLength];
                readFully(metadata, 0, metadata.length);
            } else {
                if (dataLength > maximumBytes) {
                    throw new PtpException("PTP data container length " + dataLength
                            + " exceeds stream maximum " + maximumBytes);
                }
                // Streamed data is not kept: the result gets EMPTY_DATA together with the real
                // dataLength, so callers still learn how many bytes were written.
                streamPayload(dataSink, dataLength);
            }
        } catch (IOException exception) {
            throw contextualize(
                    operation,
                    PtpTransportException.Phase.READ_DATA,
                    exception
            );
        }
        try {
            // The response after a data phase is checked against the same transaction ID, and its
            // parameters are read as in the no-data case.
            return readResponse(readHeader(), operation, transactionId, metadata, dataLength);
        } catch (IOException exception) {
            throw contextualize(
                    operation,
                    PtpTransportException.Phase.READ_FINAL_RESPONSE,
                    exception
            );
        }
    }

    private IOException contextualize(
            int operation,
            PtpTransportException.Phase phase,
            IOException exception
    ) {
        // Protocol errors and already-wrapped failures keep their own message, and only raw IO
        // errors get the operation and phase attached.
        if (exception instanceof PtpException || exception instanceof PtpTransportException) {
            return exception;
        }
        return new PtpTransportException(operation, phase, exception);
    }

    private byte[] commandContainer(int operation, int transactionId, int[] parameters) {
        int parameterCount = parameters == null ? 0 : parameters.length;
        // Multiplying as long keeps a huge parameter array from overflowing before the check. With
        // two parameters the command is 12 + 8 = 20 bytes, and the parameters sit at offsets 12
        // and 16.
        long length = HEADER_LENGTH + parameterCount * 4L;
        if (length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too many PTP command parameters");
        }
        byte[] command = new byte[(int) length];
        putUint32(command, 0, command.length);
        putUint16(command, 4, 1);
        putUint16(command, 6, operation);
        putUint32(command, 8, transactionId);
        for (int index = 0; index < parameterCount; index++) {
            putUint32(command, HEADER_LENGTH + index * 4, parameters[index]);
        }
        return command;
    }

    private void writeFully(byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int written = io.write(buffer, offset, buffer.length - offset, timeoutMs);
            // A zero, negative or oversized count from io is treated as failure rather than
            // retried, so a stalled endpoint ends the loop instead of spinning.
            if (written <= 0 || written > buffer.length - offset) {
                throw new IOException("PTP USB write made no valid progress");
            }
            offset += written;
        }
    }

    private ContainerHeader readHeader() throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        readFully(header, 0, header.length);
        long length = uint32(header, 0);
        // A length below 12 could not even hold this header, and rejecting it keeps payloadLength
        // from going negative.
        if (length < HEADER_LENGTH) {
            throw new PtpException("Invalid PTP container length " + length);
        }
        // Casting the unsigned 32-bit ID back to int matches how putUint32 wrote it, so IDs that
        // wrapped past Integer.MAX_VALUE still compare equal.
        return new ContainerHeader(
                length,
                uint16(header, 4),
                uint16(header, 6),
                (int) uint32(header, 8)
        );
    }

    private void validateDataHeader(ContainerHeader header, int operation, int transactionId)
            throws PtpException {
        if (header.code != operation) {
            throw new PtpException("PTP data operation does not match command");
        }
        validateTransactionId(header, transactionId);
    }

    private PtpResult readResponse(
            ContainerHeader header,
            int operation,
            int transactionId,
            byte[] data,
            long dataLength
    ) throws IOException {
        if (header.type != 3) {
            throw new PtpException("Expected PTP response container, got type " + header.type);
        }
        validateTransactionId(header, transactionId);
        long parameterBytes = header.payloadLength();
        // The payload must be whole 4-byte parameters, at most five of them. A 16-byte container
        // yields one parameter, while 14 bytes (2 left over) or 36 bytes (six parameters) are
        // rejected.
        if (parameterBytes > MAX_RESPONSE_PARAMETERS * 4L || parameterBytes % 4 != 0) {
            throw new PtpException("Invalid PTP response container length " + header.length);
        }
        byte[] parameterData = new byte[(int) parameterBytes];
        readFully(parameterData, 0, parameterData.length);
        int[] parameters = new int[parameterData.length / 4];
        for (int index = 0; index < parameters.length; index++) {
            parameters[index] = (int) uint32(parameterData, index * 4);
        }
        // OpenSession answered with SessionAlreadyOpen also counts as success.
        boolean acceptableResponse = header.code == 0x2001
                || operation == 0x1002 && header.code == 0x201E;
        // Any other response code fails the transaction, even after a complete data phase, and the
        // code travels in the exception.
        if (!acceptableResponse) {
            throw new PtpException(
                    header.code,
                    "PTP response failed with code 0x" + Integer.toHexString(header.code)
            );
        }
        return new PtpResult(header.code, data, dataLength, parameters);
    }

    private void streamPayload(OutputStream target, long remaining) throws IOException {
        // The buffer is sized to the payload when the payload is under 8 KiB, so a zero-length
        // payload allocates an empty array and the loop never runs.
        byte[] buffer = new byte[(int) Math.min(STREAM_BUFFER_SIZE, remaining)];
        while (remaining > 0) {
            int chunk = (int) Math.min(buffer.length, remaining);
            readFully(buffer, 0, chunk);
            // Each chunk goes to target as soon as it is read, so memory use stays at one buffer
            // however large the payload is.
            target.write(buffer, 0, chunk);
            remaining -= chunk;
        }
    }

    private void readFully(byte[] buffer, int offset, int length) throws IOException {
        int remaining = length;
        while (remaining > 0) {
            int read = io.read(buffer, offset, remaining, timeoutMs);
            // This is the same progress rule as in writeFully, and offset advances so that partial
            // reads fill the buffer in order.
            if (read <= 0 || read > remaining) {
                throw new IOException("PTP USB read made no valid progress");
            }
            offset += read;
            remaining -= read;
        }
    }

    private void validateTransactionId(ContainerHeader header, int expectedTransactionId)
            throws PtpException {
        if (header.transactionId != expectedTransactionId) {
            throw new PtpException("PTP container transaction " + header.transactionId
                    + " does not match command transaction " + expectedTransactionId);
        }
    }

    private void ensureOpen() throws IOException {
        if (closed.get()) throw new IOException("PTP transport is closed");
    }

    /**
     * Low byte first: the bytes 0x01, 0x20 decode to 0x2001.
     */
    private static int uint16(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8);
    }

    /**
     * Masking with 0xffL keeps the value unsigned in a long, so the bytes FF FF FF FF give
     * 4294967295 rather than -1.
     */
    private static long uint32(byte[] buffer, int offset) {
        return (buffer[offset] & 0xffL)
                | ((buffer[offset + 1] & 0xffL) << 8)
                | ((buffer[offset + 2] & 0xffL) << 16)
                | ((buffer[offset + 3] & 0xffL) << 24);
    }

    private static void putUint16(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
    }

    /**
     * The unsigned shifts store negative ints, such as wrapped transaction IDs, as their plain
     * 32-bit pattern, low byte first.
     */
    private static void putUint32(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
        buffer[offset + 2] = (byte) (value >>> 16);
        buffer[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Holds one parsed header. length is a long because the wire field is unsigned 32-bit.
     */
    private static final class ContainerHeader {
        private final long length;
        private final int type;
        private final int code;
        private final int transactionId;

        private ContainerHeader(long length, int type, int code, int transactionId) {
            this.length = length;
            this.type = type;
            this.code = code;
            this.transactionId = transactionId;
        }

        /**
         * Never negative, because readHeader rejects lengths below HEADER_LENGTH.
         */
        private long payloadLength() {
            return length - HEADER_LENGTH;
        }
    }
}

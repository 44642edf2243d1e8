/*
 * Tests PtpEventParser.parse on hand-built little-endian event containers. Each container has a
 * 12-byte header of length, type, code and transaction id, followed by up to three 32-bit
 * parameters. The second argument to parse is how many bytes were received. The parser must honour
 * the declared length within those bytes and reject anything inconsistent with a PtpException.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class PtpEventParserTest {

    @Test
    public void parsesEventsWithOneToThreeParameters() throws Exception {
        // Values with the high bit set check that parameters come back as raw 32-bit ints.
        int[] all = {0x00000042, 0xFFFFFFFF, 0x80000001};
        for (int count = 1; count <= 3; count++) {
            int[] parameters = Arrays.copyOf(all, count);
            // The declared length matches the bytes written, for example 20 for two parameters.
            byte[] data = container(12 + count * 4, 4, 0x4002, 0x80000007, parameters);

            PtpEvent event = PtpEventParser.parse(data, data.length);

            assertEquals(0x4002, event.code());
            assertEquals(0x80000007, event.transactionId());
            assertArrayEquals(parameters, event.parameters());
        }
    }

    @Test
    public void readsOnlyTheDeclaredContainerFromALongerTransfer() throws Exception {
        // The 16-byte container sits in a 24-byte transfer whose trailing bytes, one of them set
        // to 0x55, lie past the declared length and must be ignored.
        byte[] data = Arrays.copyOf(container(16, 4, 0x400D, 1, new int[] {7}), 24);
        data[16] = 0x55;

        PtpEvent event = PtpEventParser.parse(data, data.length);

        assertArrayEquals(new int[] {7}, event.parameters());
    }

    @Test
    public void rejectsMalformedContainers() {
        byte[] valid = container(16, 4, 0x4002, 1, new int[] {7});
        // Shorter than the 12-byte header.
        assertMalformed(valid, 11);
        // Response container (type 3) instead of event (type 4).
        assertMalformed(container(16, 3, 0x2001, 1, new int[] {7}), 16);
        // Declared length runs past the received bytes, even when the buffer is larger.
        assertMalformed(container(20, 4, 0x4002, 1, new int[] {7, 8}), 16);
        // 0xFFFFFFF0 is negative as a signed int and far beyond the buffer as unsigned; the parser
        // must reject it under either reading.
        assertMalformed(container(0xFFFFFFF0, 4, 0x4002, 1, new int[] {7}), 16);
        // Declared length below the header, not whole parameters, or more than three of them.
        assertMalformed(container(8, 4, 0x4002, 1, new int[] {7}), 16);
        // 14 leaves 2 bytes after the header, which is not a whole parameter.
        assertMalformed(container(14, 4, 0x4002, 1, new int[] {7}), 16);
        assertMalformed(container(28, 4, 0x4002, 1, new int[] {1, 2, 3, 4}), 28);
    }

    private static void assertMalformed(byte[] data, int length) {
        assertThrows(PtpException.class, () -> PtpEventParser.parse(data, length));
    }

    /**
     * Writes the declared length as given, independent of the parameters actually written, so
     * tests can build containers that misstate their size.
     */
    private static byte[] container(int declaredLength, int type, int code, int transactionId,
            int[] parameters) {
        ByteBuffer buffer = ByteBuffer.allocate(12 + parameters.length * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(declaredLength).putShort((short) type).putShort((short) code)
                .putInt(transactionId);
        for (int parameter : parameters) {
            buffer.putInt(parameter);
        }
        return buffer.array();
    }
}

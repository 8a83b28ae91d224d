/*
 * Tests NetHandler's framing and task handling with no network. The handler subclass records each
 * written frame and the stack depth it was written from, and its empty activate means no socket is
 * opened. frame builds an input stream that yields one byte per read call, so read must put
 * together frames that arrive in pieces. The tests cover rejection of short or truncated frames,
 * matching answers to tasks by the first two bytes of the written frame, resending without
 * recursion, and distinct ids across threads.
 */
package me.brilevel.modbustcpjava.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import me.brilevel.modbustcpjava.protocol.ModbusHeader;
import me.brilevel.modbustcpjava.protocol.ModbusResponse;
import me.brilevel.modbustcpjava.protocol.requests.ReadRequest;
import org.junit.jupiter.api.Test;

class NetHandlerTest {

    private final List<byte[]> written = new ArrayList<>();
    private final List<Integer> stackDepths = new ArrayList<>();

    // Records the frames, and the stack depth they are sent from, instead of sending them.
    private final NetHandler netHandler = new NetHandler() {
        @Override
        public synchronized void write(byte[] data) {
            // The resend test compares these depths between the first and the third send.
            stackDepths.add(Thread.currentThread().getStackTrace().length);
            written.add(data);
        }

        @Override
        public void activate() {
        }
    };

    private static ByteArrayInputStream frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        // Hands out one byte per read, as a frame split across TCP segments may arrive.
        return new ByteArrayInputStream(frame) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    private void executeTask(int retryTimeout) {
        netHandler.executeTask(new Task(new ModbusHeader((byte) 1), new ReadRequest((byte) 0x03, 0, 1), response -> {}), retryTimeout);
    }

    private void awaitWritten(int count) throws InterruptedException {
        // Writes may happen after executeTask returns, so the test polls until enough frames are
        // recorded.
        while(written.size() < count) {
            Thread.sleep(10);
        }
    }

    @Test
    void rejectsLengthBelowTwoAndMissingData() {
        // In the first frame, bytes 4 and 5 give a length of 1, which is below two. In the second,
        // the length is 6 but only four bytes follow.
        assertThrows(Exception.class, () -> netHandler.read(frame(0, 1, 0, 0, 0, 1, 1, 3)));
        assertThrows(Exception.class, () -> netHandler.read(frame(0, 1, 0, 0, 0, 6, 1, 3, 2, 0)));
    }

    @Test
    void handsAnswerToItsTaskAndFlagsOtherFunctionCode() throws Exception {
        List<ModbusResponse> responses = new ArrayList<>();
        for(int i = 0; i < 2; i++) {
            netHandler.executeTask(new Task(new ModbusHeader((byte) 1), new ReadRequest((byte) 0x03, 0, 1), responses::add), 60000);
        }
        awaitWritten(2);
        byte[] first = written.get(0);
        byte[] second = written.get(1);
        // Echoing the first two bytes of the written frame routes the answer to that task. A
        // length of 5 covers unit, function, byte count and two data bytes. read returns false
        // because the second task is still waiting.
        assertFalse(netHandler.read(frame(first[0], first[1], 0, 0, 0, 5, 1, 0x03, 2, 0xff, 0xfe)));
        // 0x83 is function 0x03 with the high bit set, an exception answer with code 2; with no
        // task left waiting, read returns true.
        assertTrue(netHandler.read(frame(second[0], second[1], 0, 0, 0, 3, 1, 0x83, 2)));
        netHandler.close(true);
        assertEquals(0x03, responses.get(0).getFunctionCode());
        assertArrayEquals(new byte[] {2, (byte) 0xff, (byte) 0xfe}, responses.get(0).getData());
        assertFalse(responses.get(0).isError());
        assertTrue(responses.get(1).isError());
        assertEquals(2, responses.get(1).getErrorCode());
    }

    @Test
    void resendsUnansweredTaskWithoutGrowingTheStack() throws Exception {
        // With a retry timeout of 1, three writes mean two resends, and equal depths show the
        // resends do not nest calls.
        executeTask(1);
        awaitWritten(3);
        netHandler.close(true);
        assertEquals(stackDepths.get(0), stackDepths.get(2));
    }

    @Test
    void givesTasksFromSeveralThreadsDistinctIds() throws Exception {
        IntStream.range(0, 4).parallel().forEach(thread -> {
            for(int i = 0; i < 1000; i++) {
                executeTask(60000);
            }
        });
        awaitWritten(4000);
        // Each id is the first two bytes read big-endian, and all 4000 must differ.
        assertEquals(4000, written.stream().map(f -> ((f[0] & 0xff) << 8) | (f[1] & 0xff)).distinct().count());
        netHandler.close(true);
    }

}

package me.brilevel.modbustcpjava.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import me.brilevel.modbustcpjava.protocol.ModbusHeader;
import me.brilevel.modbustcpjava.protocol.ModbusResponse;
import me.brilevel.modbustcpjava.protocol.requests.ReadRequest;
import org.junit.jupiter.api.Test;

class NetHandlerTest {

    private final List<byte[]> written = new ArrayList<>();

    // Records the frames instead of sending them.
    private final NetHandler netHandler = new NetHandler() {
        @Override
        public synchronized void write(byte[] data) {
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
        return new ByteArrayInputStream(frame);
    }

    @Test
    void rejectsLengthBelowTwoAndMissingData() {
        assertThrows(Exception.class, () -> netHandler.read(frame(0, 1, 0, 0, 0, 1, 1, 3)));
        assertThrows(Exception.class, () -> netHandler.read(frame(0, 1, 0, 0, 0, 6, 1, 3, 2, 0)));
    }

    @Test
    void handsAnswerToItsTaskAndFlagsOtherFunctionCode() throws Exception {
        List<ModbusResponse> responses = new ArrayList<>();
        for(int i = 0; i < 2; i++) {
            netHandler.executeTask(new Task(new ModbusHeader((byte) 1), new ReadRequest((byte) 0x03, 0, 1), responses::add), 60000);
        }
        while(written.size() < 2) {
            Thread.sleep(10);
        }
        byte[] first = written.get(0);
        byte[] second = written.get(1);
        assertFalse(netHandler.read(frame(first[0], first[1], 0, 0, 0, 5, 1, 0x03, 2, 0xff, 0xfe)));
        assertTrue(netHandler.read(frame(second[0], second[1], 0, 0, 0, 3, 1, 0x83, 2)));
        netHandler.close(true);
        assertEquals(0x03, responses.get(0).getFunctionCode());
        assertArrayEquals(new byte[] {2, (byte) 0xff, (byte) 0xfe}, responses.get(0).getData());
        assertFalse(responses.get(0).isError());
        assertTrue(responses.get(1).isError());
        assertEquals(2, responses.get(1).getErrorCode());
    }

}

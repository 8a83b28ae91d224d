/*
 * Checks that ReadResponse rejects data with no byte count, and data whose byte count of 3 exceeds
 * the two bytes that follow.
 */
package me.brilevel.modbustcpjava.protocol.responses;

import static org.junit.jupiter.api.Assertions.assertThrows;

import me.brilevel.modbustcpjava.protocol.ModbusResponse;
import org.junit.jupiter.api.Test;

class ReadResponseTest {

    @Test
    void rejectsMissingOrTooLargeByteCount() {
        assertThrows(IllegalArgumentException.class, () -> new ReadResponse(new ModbusResponse((byte) 0x03, new byte[0], false)));
        assertThrows(IllegalArgumentException.class, () -> new ReadResponse(new ModbusResponse((byte) 0x03, new byte[] {3, 0, 1}, false)));
    }

}

/*
 * Builds the 4-byte data of a read request: start address, then count, each big-endian. For
 * example, address 258 and 10 registers give 01 02 00 0A.
 */
package me.brilevel.modbustcpjava.protocol.requests;

import me.brilevel.modbustcpjava.protocol.ModbusRequest;

public class ReadRequest extends ModbusRequest {

    public ReadRequest(byte functionCode, int addressFirstRegister, int numberRegisters) {
        super(functionCode);
        data = new byte[4];
        data[0] = (byte) (addressFirstRegister >>> 8);
        data[1] = (byte) addressFirstRegister;
        data[2] = (byte) (numberRegisters >>> 8);
        data[3] = (byte) numberRegisters;
    }
}

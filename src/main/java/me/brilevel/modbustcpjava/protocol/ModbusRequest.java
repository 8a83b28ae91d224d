/*
 * Function code plus PDU data for one request. NetHandler writes the code at frame byte 7 and the
 * data right after it.
 */
package me.brilevel.modbustcpjava.protocol;

import java.util.Arrays;

public class ModbusRequest {

    private byte functionCode;
    protected byte[] data;

    public ModbusRequest(byte functionCode, byte[] data) {
        this.functionCode = functionCode;
        this.data = data;
    }

    /**
     * Leaves data null, so a subclass must set it before sending, because NetHandler reads its
     * length.
     */
    public ModbusRequest(byte functionCode) {
        this.functionCode = functionCode;
    }

    public byte getFunctionCode() {
        return functionCode;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ModbusRequest{" +
                "functionCode=" + functionCode +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}

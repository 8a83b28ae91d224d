/*
 * Function code and data of a reply, with an error flag. NetHandler sets the flag when the
 * function code differs from the one in the request.
 */
package me.brilevel.modbustcpjava.protocol;

import java.util.Arrays;

public class ModbusResponse {

    private byte functionCode;
    protected byte[] data;
    private boolean error;

    public ModbusResponse(byte functionCode ,byte[] data, boolean error) {
        this.functionCode = functionCode;
        this.data = data;
        this.error = error;
    }

    public byte getFunctionCode() {
        return functionCode;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isError() {
        return error;
    }

    /**
     * For an exception reply the first data byte is the exception code; for example, data {2}
     * gives 2. Otherwise the result is -1.
     */
    public int getErrorCode() {
        if(isError())
            return data[0];
        else
            return -1;
    }

    @Override
    public String toString() {
        return "ModbusResponse{" +
                "functionCode=" + functionCode +
                ", data=" + Arrays.toString(data) +
                ", error=" + error +
                '}';
    }
}

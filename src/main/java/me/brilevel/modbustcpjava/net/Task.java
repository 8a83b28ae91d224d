/*
 * Bundles a request with its header and the callback to run when the response arrives. NetHandler
 * keys it by transaction id and compares response function codes against its request. toString
 * leaves out the callback.
 */
package me.brilevel.modbustcpjava.net;

import me.brilevel.modbustcpjava.protocol.ModbusHeader;
import me.brilevel.modbustcpjava.protocol.ModbusRequest;

public class Task {

    private ModbusHeader header;
    private ModbusRequest request;
    private Callback callback;

    public Task(ModbusHeader header, ModbusRequest request, Callback callback) {
        this.header = header;
        this.request = request;
        this.callback = callback;
    }

    public ModbusHeader getHeader() {
        return header;
    }

    public ModbusRequest getRequest() {
        return request;
    }

    public Callback getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return "Task{" +
                "header=" + header +
                ", request=" + request +
                '}';
    }
}

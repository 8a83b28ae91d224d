/*
 * Thin front end for a Modbus TCP client. Each call passes straight to one NetHandler, which
 * frames requests, resends them and routes responses to callbacks. Set the slave address and port
 * before sending; port 502 is used if none is set.
 */
package me.brilevel.modbustcpjava;

import me.brilevel.modbustcpjava.net.Callback;
import me.brilevel.modbustcpjava.net.NetHandler;
import me.brilevel.modbustcpjava.net.Task;
import me.brilevel.modbustcpjava.protocol.ModbusHeader;
import me.brilevel.modbustcpjava.protocol.ModbusRequest;

public class ModbusMaster {

    private NetHandler netHandler;

    public ModbusMaster() {
        netHandler = new NetHandler();
    }

    public void setSlaveAddress(String address) {
        netHandler.setSlaveAddress(address);
    }

    public void setSlavePort(int port) {
        netHandler.setSlavePort(port);
    }

    /**
     * Resends every 1000 ms until the request is answered or cancelled.
     */
    public void request(ModbusHeader header, ModbusRequest request, Callback callback) {
        request(header, request, callback, 1000);
    }

    public void request(ModbusHeader header, ModbusRequest request, Callback callback, int retryTimeout) {
        netHandler.executeTask(new Task(header, request, callback), retryTimeout);
    }

    public void cancelPendingRequests() {
        netHandler.cancelPendingRequests();
    }

    public void close(boolean force) {
        netHandler.close(force);
    }

}

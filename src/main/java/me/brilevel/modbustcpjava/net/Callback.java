/*
 * Receives the response matched to a request by its transaction id.
 */
package me.brilevel.modbustcpjava.net;

import me.brilevel.modbustcpjava.protocol.ModbusResponse;

public interface Callback {

    void callback(ModbusResponse response);

}

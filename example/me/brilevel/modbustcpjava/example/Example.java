/*
 * Connects a master to the host and port given on the command line and sends four requests one
 * after another: a read of four holding registers, a read of five coils, a write of one register,
 * and a read starting past the end of the register range. Each request goes through send, which
 * blocks until the master's callback completes a future. The answers are printed, and the master
 * is closed unforced at the end.
 */
package me.brilevel.modbustcpjava.example;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import me.brilevel.modbustcpjava.ModbusMaster;
import me.brilevel.modbustcpjava.protocol.ModbusHeader;
import me.brilevel.modbustcpjava.protocol.ModbusRequest;
import me.brilevel.modbustcpjava.protocol.ModbusResponse;
import me.brilevel.modbustcpjava.protocol.requests.ReadRequest;
import me.brilevel.modbustcpjava.protocol.responses.ReadResponse;

/**
 * Reads registers and coils, writes a register and provokes an exception answer.
 * Usage: Example HOST PORT
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ModbusMaster master = new ModbusMaster();
        master.setSlaveAddress(args[0]);
        master.setSlavePort(Integer.parseInt(args[1]));
        // One header is reused for every request.
        ModbusHeader header = new ModbusHeader((byte) 1);

        // Function 0x03 reads holding registers; this asks for four of them, starting at address
        // 0.
        ReadResponse registers = new ReadResponse(send(master, header, new ReadRequest((byte) 0x03, 0, 4)));
        System.out.println("Registers: " + Arrays.toString(registers.getRegisters()));
        System.out.println("Unsigned registers: " + Arrays.toString(registers.getUnsignedRegisters()));

        ReadResponse coils = new ReadResponse(send(master, header, new ReadRequest((byte) 0x01, 0, 5)));
        System.out.println("Coils: " + Arrays.toString(coils.getCoils()));

        // Write single register: address 2, value 1234
        ModbusResponse written = send(master, header, new ModbusRequest((byte) 0x06, new byte[] {0, 2, 0x04, (byte) 0xd2}));
        System.out.println("Write answer: " + written);

        ModbusResponse error = send(master, header, new ReadRequest((byte) 0x03, 100, 1));
        System.out.println("Past the end: isError " + error.isError() + ", error code " + error.getErrorCode());

        master.close(false);
    }

    /**
     * get() has no timeout, so main waits here until the callback runs.
     */
    private static ModbusResponse send(ModbusMaster master, ModbusHeader header, ModbusRequest request) throws Exception {
        CompletableFuture<ModbusResponse> response = new CompletableFuture<>();
        master.request(header, request, response::complete);
        return response.get();
    }

}

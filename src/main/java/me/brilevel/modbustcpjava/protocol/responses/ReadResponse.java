/*
 * Decodes the data of a read reply, whose first byte is a byte count, as either 16-bit registers
 * or single-bit coils.
 */
package me.brilevel.modbustcpjava.protocol.responses;

import me.brilevel.modbustcpjava.protocol.ModbusResponse;

public class ReadResponse {

    private int numberBytes;
    private byte[] valuesData;

    public ReadResponse(ModbusResponse response) {
        byte[] data = response.getData();
        if(data == null || data.length < 1) {
            throw new IllegalArgumentException("Missing byte count");
        }
        // Masked so that counts above 127 stay positive.
        numberBytes = data[0] & 0xff;
        if(numberBytes > data.length - 1) {
            throw new IllegalArgumentException("Byte count exceeds response data length");
        }
        // Every byte after the count is kept, even beyond the count.
        valuesData = new byte[data.length - 1];
        System.arraycopy(data, 1, valuesData, 0, data.length - 1);
    }

    /**
     * An odd count drops the last byte; for example, 5 gives 2.
     */
    public int getNumberRegisters() {
        return numberBytes / 2;
    }

    public int[] getUnsignedRegisters() {
        int[] registers = new int[getNumberRegisters()];
        for(int i = 0; i < getNumberRegisters(); i++) {
            registers[i] = ((valuesData[i * 2] & 0xff) << 8) | (valuesData[i * 2 + 1] & 0xff);
        }
        return registers;
    }

    /**
     * The high byte is not masked, so it sign-extends: bytes FF FE give -2 here but 65534 from
     * getUnsignedRegisters.
     */
    public int[] getRegisters() {
        int[] registers = new int[getNumberRegisters()];
        for(int i = 0; i < getNumberRegisters(); i++) {
            registers[i] = (valuesData[i * 2] << 8) | (valuesData[i * 2 + 1] & 0xff);
        }
        return registers;
    }

    public int getNumberCoils() {
        return numberBytes * 8;
    }

    /**
     * Bit b of byte i becomes coil i*8+b, lowest bit first. Every bit of the last byte is
     * returned, including padding.
     */
    public boolean[] getCoils() {
        boolean[] coils = new boolean[getNumberCoils()];
        for(int i = 0; i < numberBytes; i++) {
            for(int b = 0; b < 8; b++) {
                coils[i * 8 + b] = (valuesData[i] & (byte)Math.pow(2, b)) != 0;
            }
        }
        return coils;
    }
}

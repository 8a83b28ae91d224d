/*
 * Holds the MBAP fields the caller chooses, the protocol identifier and the unit identifier.
 * NetHandler fills in the transaction id and length when it builds the frame.
 */
package me.brilevel.modbustcpjava.protocol;

public class ModbusHeader {

    private int protocolIdentifier;

    private byte unitIdentifier;

    /**
     * Uses protocol identifier 0, the value Modbus defines.
     */
    public ModbusHeader(byte unitIdentifier) {
        this(0, unitIdentifier);
    }

    public ModbusHeader(int protocolIdentifier, byte unitIdentifier) {
        this.protocolIdentifier = protocolIdentifier;
        this.unitIdentifier = unitIdentifier;
    }

    public int getProtocolIdentifier() {
        return protocolIdentifier;
    }

    public byte getUnitIdentifier() {
        return unitIdentifier;
    }

    @Override
    public String toString() {
        return "ModbusHeader{" +
                "protocolIdentifier=" + protocolIdentifier +
                ", unitIdentifier=" + unitIdentifier +
                '}';
    }
}

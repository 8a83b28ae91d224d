package me.brilevel.modbustcpjava.stubs;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

/**
 * Stand-in for the Modbus TCP slave device (PLC, drive, I/O module) that these machines lack:
 * j2mod answers from a process image for unit 1. Holding registers 1, -2, 300, -32768; input
 * registers 7, -1; coils 1, 0, 1, 1, 0; discrete inputs 1, 0.
 * Usage: SlaveStandIn PORT
 */
public class SlaveStandIn {

    public static void start(int port) throws Exception {
        SimpleProcessImage image = new SimpleProcessImage(1);
        for(int value : new int[] {1, -2, 300, -32768}) {
            image.addRegister(new SimpleRegister(value));
        }
        image.addInputRegister(new SimpleInputRegister(7));
        image.addInputRegister(new SimpleInputRegister(-1));
        for(boolean coil : new boolean[] {true, false, true, true, false}) {
            image.addDigitalOut(new SimpleDigitalOut(coil));
        }
        image.addDigitalIn(new SimpleDigitalIn(true));
        image.addDigitalIn(new SimpleDigitalIn(false));
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(port, 5);
        slave.addProcessImage(1, image);
        slave.open();
    }

    public static void stop() {
        ModbusSlaveFactory.close();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("Stand-in slave listening on port " + args[0]);
    }

}

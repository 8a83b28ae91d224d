/*
 * Runs the Modbus TCP exchange on top of SimpleNetHandler. executeTask assigns a transaction id,
 * records the task in a shared map, builds the MBAP frame and starts a thread that writes it
 * repeatedly. read parses each incoming frame, removes the matching task by id and hands the
 * response to its callback; the task's retry thread sees the removal at its next check and ends.
 * cancelPendingRequests empties the map, and a forced close interrupts the retry threads' sleeps.
 */
package me.brilevel.modbustcpjava.net;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import me.brilevel.modbustcpjava.protocol.ModbusHeader;
import me.brilevel.modbustcpjava.protocol.ModbusRequest;
import me.brilevel.modbustcpjava.protocol.ModbusResponse;
import me.brilevel.simplenethandler.SimpleNetHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetHandler extends SimpleNetHandler {

    private final Logger logger = LoggerFactory.getLogger("ModbusTCPJava");

    /**
     * Static, so ids are unique across all NetHandler instances; it is guarded by the class lock.
     */
    private static int lastTransactionID = 0;
    /**
     * Tasks still awaiting a response, keyed by transaction id; a retry thread keeps running while
     * its task is in here.
     */
    private ConcurrentHashMap<Integer, Task> taskIDs;

    /**
     * Live retry threads, guarded by their own lock so close can interrupt them.
     */
    private final List<Thread> retryThreads;

    public NetHandler() {
        super();
        taskIDs = new ConcurrentHashMap<>();
        retryThreads = new ArrayList<>();
        setPort(502);
        setCloseSocketIfDeactivated(false);
    }

    public void setSlaveAddress(String slaveAddress) {
        setAddress(slaveAddress);
    }

    public void setSlavePort(int slavePort) {
        setPort(slavePort);
    }

    public void executeTask(Task task, int retryTimeout) {
        if(closed) return;
        int transID;
        // Increment, store and wrap happen under one lock, so two callers never get the same id.
        // After 65535 the counter resets to 0, so ids run from 1 to 65535 and fit the two-byte
        // field.
        synchronized (NetHandler.class) {
            transID = ++lastTransactionID;
            taskIDs.put(transID, task);
            if(lastTransactionID == 0xffff) lastTransactionID = 0;
        }
        ModbusHeader header = task.getHeader();
        ModbusRequest request = task.getRequest();
        // MBAP header (transaction id, protocol id, length, unit id) followed by the PDU
        byte[] frame = new byte[8 + request.getData().length];
        frame[0] = (byte) (transID >>> 8);
        frame[1] = (byte) transID;
        int protocolID = header.getProtocolIdentifier();
        frame[2] = (byte) (protocolID >>> 8);
        frame[3] = (byte) protocolID;
        // The length counts the unit id and function code plus the data; for example, a 4-byte
        // read request gives length 6 and a 12-byte frame.
        int length = 2 + request.getData().length;
        frame[4] = (byte) (length >>> 8);
        frame[5] = (byte) length;
        frame[6] = header.getUnitIdentifier();
        frame[7] = request.getFunctionCode();
        System.arraycopy(request.getData(), 0, frame, 8, request.getData().length);
        logger.debug("Writing task with id {}: {}", transID, task);
        // Resends the frame every retryTimeout ms until a response removes the task
        Thread retryThread = new Thread() {
            @Override
            public void run() {
                while(true) {
                    write(frame);
                    try {
                        Thread.sleep(retryTimeout);
                    } catch (InterruptedException e) {
                        logger.debug("Retry thread interrupted");
                    }
                    // An interrupt only cuts the sleep short and falls through to this check. The
                    // loop stops once the task has left the map or once the handler is closed and
                    // not active.
                    if(taskIDs.containsValue(task) && (!closed || active)) {
                        logger.debug("Retrying task with id {}", transID);
                    } else {
                        synchronized (retryThreads) {
                            retryThreads.remove(this);
                        }
                        return;
                    }
                }
            }
        };
        synchronized (retryThreads) {
            retryThreads.add(retryThread);
        }
        retryThread.start();
        activate();
    }

    public void cancelPendingRequests() {
        logger.debug("Cancelling pending requests");
        // Every retry thread ends at its next check, and later responses are dropped because no
        // task matches them.
        taskIDs.clear();
        deactivate();
    }

    @Override
    public boolean read(InputStream inputStream) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte[] frame = new byte[8];
        // Reads the 7-byte header plus the function code, over as many reads as it takes; a stream
        // that ends first is a failure.
        int read = dataInputStream.readNBytes(frame, 0, frame.length);
        if(read != 8) {
            throw new Exception("Invalid reading length");
        }
        int transID = ((frame[0] & 0xff) << 8) | (frame[1] & 0xff);
        int protocolID = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        int length = ((frame[4] & 0xff) << 8) | (frame[5] & 0xff);
        byte unitID = frame[6];
        byte functionCode = frame[7];
        // The length covers the unit id and function code, so a value below 2 would give a
        // negative data size.
        if(length < 2) {
            throw new Exception("Invalid length field");
        }
        byte[] data = new byte[length - 2];
        read = dataInputStream.readNBytes(data, 0, data.length);
        if(read != length - 2) {
            throw new Exception("Invalid reading length");
        }
        // The data was read even if the id is unknown, so the stream stays aligned on the next
        // frame; such replies are dropped.
        Task task = taskIDs.remove(transID);
        if(task != null) {
            // A function code that differs from the request's marks an exception reply, for
            // example 0x83 answering 0x03.
            ModbusResponse response = new ModbusResponse(functionCode, data, functionCode != task.getRequest().getFunctionCode());
            logger.debug("Response for task with id {}: {}", transID, response);
            task.getCallback().callback(response);
        }
        // True once no transaction is pending.
        return taskIDs.isEmpty();
    }

    @Override
    public void close(boolean force) {
        super.close(force);
        if(force) {
            synchronized (retryThreads) {
                retryThreads.forEach(Thread::interrupt);
            }
        }
    }

}

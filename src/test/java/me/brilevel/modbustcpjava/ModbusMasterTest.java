package me.brilevel.modbustcpjava;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.brilevel.modbustcpjava.protocol.ModbusHeader;
import me.brilevel.modbustcpjava.protocol.ModbusRequest;
import me.brilevel.modbustcpjava.protocol.ModbusResponse;
import me.brilevel.modbustcpjava.protocol.requests.ReadRequest;
import me.brilevel.modbustcpjava.protocol.responses.ReadResponse;
import me.brilevel.modbustcpjava.stubs.SlaveStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModbusMasterTest {

    private final ModbusHeader header = new ModbusHeader((byte) 1);
    private final ModbusMaster master = new ModbusMaster();
    private int port;

    @BeforeEach
    void choosePort() throws Exception {
        try(ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        master.setSlaveAddress("localhost");
        master.setSlavePort(port);
    }

    @AfterEach
    void stop() {
        master.close(true);
        SlaveStandIn.stop();
    }

    private CompletableFuture<ModbusResponse> send(ModbusRequest request, int retryTimeout) {
        CompletableFuture<ModbusResponse> response = new CompletableFuture<>();
        master.request(header, request, response::complete, retryTimeout);
        return response;
    }

    private ModbusResponse answer(ModbusRequest request) throws Exception {
        return send(request, 1000).get(5, TimeUnit.SECONDS);
    }

    @Test
    void readsSignedAndUnsignedRegisters() throws Exception {
        SlaveStandIn.start(port);
        ReadResponse holding = new ReadResponse(answer(new ReadRequest((byte) 0x03, 0, 4)));
        assertArrayEquals(new int[] {1, -2, 300, -32768}, holding.getRegisters());
        assertArrayEquals(new int[] {1, 65534, 300, 32768}, holding.getUnsignedRegisters());
        ReadResponse input = new ReadResponse(answer(new ReadRequest((byte) 0x04, 0, 2)));
        // Input register -1 reads back as 65535 unsigned.
        assertArrayEquals(new int[] {7, 65535}, input.getUnsignedRegisters());
    }

    @Test
    void readsCoilsInOrder() throws Exception {
        SlaveStandIn.start(port);
        boolean[] coils = new ReadResponse(answer(new ReadRequest((byte) 0x01, 0, 5))).getCoils();
        // Five coils (1, 0, 1, 1, 0) arrive in one byte, so eight booleans come back and the last
        // three are false.
        assertArrayEquals(new boolean[] {true, false, true, true, false, false, false, false}, coils);
    }

    @Test
    void sendsPlainRequestAndSeesExceptionAnswer() throws Exception {
        SlaveStandIn.start(port);
        // Function 0x06 writes register 2 with 0x04d2 = 1234, and the answer echoes the same four
        // bytes.
        ModbusResponse written = answer(new ModbusRequest((byte) 0x06, new byte[] {0, 2, 0x04, (byte) 0xd2}));
        assertArrayEquals(new byte[] {0, 2, 0x04, (byte) 0xd2}, written.getData());
        assertArrayEquals(new int[] {1234}, new ReadResponse(answer(new ReadRequest((byte) 0x03, 2, 1))).getRegisters());
        // Address 100 is past the four holding registers, so the slave answers with exception code
        // 2.
        ModbusResponse error = answer(new ReadRequest((byte) 0x03, 100, 1));
        assertTrue(error.isError());
        assertEquals(2, error.getErrorCode());
    }

    @Test
    void answersRequestsInFlightTogetherWithoutResend() throws Exception {
        SlaveStandIn.start(port);
        List<CompletableFuture<ModbusResponse>> responses = new ArrayList<>();
        for(int i = 0; i < 12; i++) {
            // Twelve requests are sent without waiting, cycling over addresses 0 to 3. The long
            // retry timeout means any answer within three seconds comes from the first
            // transmission.
            responses.add(send(new ReadRequest((byte) 0x03, i % 4, 1), 30000));
        }
        int[] values = {1, -2, 300, -32768};
        for(int i = 0; i < 12; i++) {
            ModbusResponse response = responses.get(i).get(3, TimeUnit.SECONDS);
            assertEquals(values[i % 4], new ReadResponse(response).getRegisters()[0]);
        }
    }

    @Test
    void resendsUntilSlaveAnswers() throws Exception {
        // The slave starts only after 500, so the first attempts find no listener, and the answer
        // shows that the request was sent again.
        CompletableFuture<ModbusResponse> response = send(new ReadRequest((byte) 0x03, 0, 1), 200);
        Thread.sleep(500);
        SlaveStandIn.start(port);
        assertEquals(0x03, response.get(5, TimeUnit.SECONDS).getFunctionCode());
    }

    @Test
    void cancelledRequestNeverCallsBack() throws Exception {
        CompletableFuture<ModbusResponse> response = send(new ReadRequest((byte) 0x03, 0, 1), 200);
        // The request is cancelled before the slave starts, and one second after the start its
        // future is still not done.
        master.cancelPendingRequests();
        SlaveStandIn.start(port);
        Thread.sleep(1000);
        assertFalse(response.isDone());
    }

    @Test
    void closeLetsPendingAnswerInUnlessForced() throws Exception {
        // A second master on the same port is force-closed with a request pending; its callback
        // must never run.
        ModbusMaster forced = new ModbusMaster();
        forced.setSlaveAddress("localhost");
        forced.setSlavePort(port);
        CompletableFuture<ModbusResponse> dropped = new CompletableFuture<>();
        forced.request(header, new ReadRequest((byte) 0x03, 0, 1), dropped::complete, 200);
        forced.close(true);
        CompletableFuture<ModbusResponse> pending = send(new ReadRequest((byte) 0x03, 0, 1), 200);
        // The unforced close leaves the pending request in place, so its answer still arrives once
        // the slave is up.
        master.close(false);
        SlaveStandIn.start(port);
        assertEquals(0x03, pending.get(5, TimeUnit.SECONDS).getFunctionCode());
        // A request made after the close gets no answer.
        CompletableFuture<ModbusResponse> afterClose = send(new ReadRequest((byte) 0x03, 0, 1), 200);
        Thread.sleep(1000);
        assertFalse(afterClose.isDone());
        assertFalse(dropped.isDone());
    }

}

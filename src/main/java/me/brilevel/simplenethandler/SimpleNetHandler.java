/*
 * Keeps at most one socket to the configured address and port, opened on demand by write or
 * activate through connect. connect also starts a reader thread for each new socket. That thread
 * calls the subclass's read in a loop until the socket closes, and a true result deactivates the
 * handler. The active and closed flags decide whether connect may open a socket: once closed, only
 * an active handler connects again. closeSocket clears the field only if it still holds the socket
 * being closed, so an old reader thread that ends does not drop a newer connection.
 */
package me.brilevel.simplenethandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one TCP connection to address:port, writes to it and hands its input to read() on a
 * reader thread.
 */
public abstract class SimpleNetHandler {

    private final Logger logger = LoggerFactory.getLogger("SimpleNetHandler");

    private String address;
    private int port;
    /**
     * When false, deactivate keeps the connection open unless the handler is also closed.
     */
    private boolean closeSocketIfDeactivated = true;
    /**
     * Read outside synchronized blocks by deactivate and close; null while there is no connection.
     */
    private volatile Socket socket;

    protected volatile boolean closed;
    protected volatile boolean active;

    public SimpleNetHandler() {
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCloseSocketIfDeactivated(boolean closeSocketIfDeactivated) {
        this.closeSocketIfDeactivated = closeSocketIfDeactivated;
    }

    /**
     * Reads from the connection; returns true once nothing more is awaited.
     */
    public abstract boolean read(InputStream inputStream) throws Exception;

    /**
     * Failures are logged and the socket dropped, so a later write connects again.
     */
    public synchronized void write(byte[] data) {
        try {
            // connect returns null when the handler is closed and inactive; the data is then
            // dropped without a warning.
            Socket socket = connect();
            if(socket != null) {
                socket.getOutputStream().write(data);
            }
        } catch (IOException e) {
            logger.warn("Writing to {}:{} failed: {}", address, port, e.toString());
            // Clearing the field here makes the next write open a fresh connection.
            closeSocket(socket);
        }
    }

    public void activate() {
        active = true;
        try {
            connect();
        } catch (IOException e) {
            logger.warn("Connecting to {}:{} failed: {}", address, port, e.toString());
        }
    }

    public void deactivate() {
        active = false;
        // A closed handler always drops its socket here, which completes an unforced close made
        // while active.
        if(closeSocketIfDeactivated || closed) {
            closeSocket(socket);
        }
    }

    /**
     * Unforced while active, the connection stays until deactivate.
     */
    public void close(boolean force) {
        closed = true;
        // If the handler is still active and the close is not forced, the socket stays open until
        // deactivate closes it.
        if(force || !active) {
            active = false;
            closeSocket(socket);
        }
    }

    private synchronized Socket connect() throws IOException {
        // Example: after close(false) on an active handler, closed is true but active is still
        // true, so writes keep reconnecting until deactivate.
        if(socket == null && (!closed || active)) {
            Socket socket = new Socket(address, port);
            this.socket = socket;
            logger.debug("Connected to {}:{}", address, port);
            // The thread gets the local socket rather than the field, so it reads only its own
            // connection and ends when that connection closes.
            new Thread(() -> readAll(socket), "SimpleNetHandler reader").start();
        }
        return socket;
    }

    private void readAll(Socket socket) {
        try {
            InputStream inputStream = socket.getInputStream();
            while(!socket.isClosed()) {
                if(read(inputStream)) {
                    // Deactivating may close the socket, which ends this loop; otherwise reading
                    // continues for later answers.
                    deactivate();
                }
            }
        } catch (Exception e) {
            // Closing the socket from another thread makes the blocked read throw, so errors are
            // logged only while the socket is still open.
            if(!socket.isClosed()) {
                logger.warn("Reading from {}:{} failed: {}", address, port, e.toString());
            }
        }
        closeSocket(socket);
    }

    private synchronized void closeSocket(Socket socket) {
        if(socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            logger.debug("Closing socket failed: {}", e.toString());
        }
        // A reader thread for a replaced connection must not clear the newer socket.
        if(this.socket == socket) {
            this.socket = null;
        }
    }

}

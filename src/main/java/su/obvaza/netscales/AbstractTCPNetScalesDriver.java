/*
 * Implements the scale connection over a single TCP socket whose two streams serve all subclass
 * I/O. connect() opens the socket with the connection timeout, applies the read timeout, keeps
 * both streams and only then marks the driver connected. writeData and readData check that flag
 * before touching the streams. reconnect retries connect() with a one-second pause, and close()
 * releases the streams and socket so connect() can be called again. ping opens its own short-lived
 * socket, so it measures reachability without touching the open connection.
 */
package su.obvaza.netscales;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.util.Utils;

/**
 * Базовай обобщенный класс TCP драйвера для работы с весами.
 * 
 * 
 */
public abstract class AbstractTCPNetScalesDriver extends AbstractNetScalesDriver {
	
    private static final Logger log = LoggerFactory.getLogger(AbstractTCPNetScalesDriver.class);
    
    protected Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    
    private int pingTimeout;
    private int socketSoTimeout;
    private int connectionTimeout;    
    
    protected AbstractTCPNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, String host, Integer port) {
        super(host, port);
        this.pingTimeout = pingTimeout;
        this.socketSoTimeout = socketSoTimeout;
        this.connectionTimeout = connectionTimeout;
    }
    
    protected AbstractTCPNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, String host) {
        super(host);
        this.pingTimeout = pingTimeout;
        this.socketSoTimeout = socketSoTimeout;
        this.connectionTimeout = connectionTimeout;
    }
    
    protected AbstractTCPNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout) {
        this.pingTimeout = pingTimeout;
        this.socketSoTimeout = socketSoTimeout;
        this.connectionTimeout = connectionTimeout;
    }    
    
    /**
     * Отправка данных на весы
     * 
     * @param data - данные для отправки
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     * @throws IOException - ошибка ввода вывода
     */
    protected void writeData(byte[] data) throws ConnectionNetScalesException, IOException {
        checkConnection();
        log.debug("Write data: {}", ArrayUtils.isNotEmpty(data) ? Utils.byteArrayToHexString(data) : null);
        outputStream.write(data);
        outputStream.flush();
    }
    
    /**
     * Чтение данных с весов
     * 
     * @return данные с весов
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     * @throws IOException - ошибка ввода вывода
     */
    protected byte[] readData() throws ConnectionNetScalesException, IOException {
        checkConnection();
        int readByte;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Nothing is read through bis, so its available() reports only what the socket stream
        // already has ready.
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        // This first sample is replaced once the first byte arrives, so it never limits the loop.
        int available = bis.available();
        // Position 0 always reads, blocking for the first byte; after it, available is re-sampled
        // and reading continues up to and including that count. For example, with 4 more bytes
        // ready after the first, positions 0 to 4 read 5 bytes in all. A stream end (-1) stops
        // early, and at position 0 it yields an empty array.
        for (int position = 0; position <= 0 || position <= available; position++) {
            // Reads the raw socket stream, so with a positive socketSoTimeout a silent scale makes
            // this throw SocketTimeoutException, an IOException, to the caller.
            readByte = inputStream.read();
            if (readByte != -1) {
                if (position == 0) {
                    available = bis.available();
                }
                bos.write(readByte);
            } else {
                break;
            }
        }
        byte[] data = bos.toByteArray();
        log.debug("Read data: {}", ArrayUtils.isNotEmpty(data) ? Utils.byteArrayToHexString(data) : null);
        return data;
    }        
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#connect()
     */
    @Override
    public void connect() throws ConnectionNetScalesException {
        log.info("Connect scales : {}:{}", host, port);
        // Calling connect() on an open driver first closes the old socket and streams, so each
        // connect replaces the connection rather than leaking it.
        if (connected) {
            close();
        }
        try {
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(host), port);
            // A connectionTimeout of 0 means wait without limit, per Socket; the read timeout set
            // next behaves the same way for 0.
            socket.connect(socketAddress, connectionTimeout);
            socket.setSoTimeout(socketSoTimeout);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Set last, so a failure at any earlier step (including host lookup) leaves the driver
            // marked disconnected.
            connected = true;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#reconnect(int)
     */
    @Override
    public void reconnect(int attempts) throws ConnectionNetScalesException {
        // Fewer than one attempt throws IllegalArgumentException before any connection is tried.
        Assert.isTrue(attempts >= 1, "Attempts must be greater than or equal to 1");
        log.trace("Connect to scale, attempts: {}", attempts);
        // With attempts 3, connect runs at k = 1, 2 and 3, with a one-second sleep after each
        // failure except the last. The third failure throws, wrapping the last cause.
        for (int k = 1; k <= attempts; k++) {
            log.trace("Current attempt connect to scale: {}", k);
            try {
                connect();
                log.trace("Success connect to scale");
                break;
            } catch (ConnectionNetScalesException e) {
                log.warn("Couldn't connect to scale, attempt: {}", k, e);
                if (k == attempts) {
                    throw new ConnectionNetScalesException("The count of attempts connection ended", e);
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag and moves on to the next attempt without further
                    // waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#close()
     */
    @Override
    public void close() {
        log.info("Disconnect scales : {}:{}", host, port);
        // Each resource is closed in its own try, so a failure closing one still closes the
        // others, and every field is nulled. It is harmless to call when never connected.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            inputStream = null;
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            outputStream = null;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            socket = null;
        }
        connected = false;        
    }    
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#ping()
     */
    @Override
	public long ping() {
    	log.debug("Ping scales : {}:{}", host, port);
        long rez = -1L;
        // A local socket that shadows the field, closed by try-with-resources, so pinging never
        // disturbs the main connection.
        try (Socket socket = new Socket()) {
            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(host), port);
            // Timing starts after host lookup, so only the TCP connect is measured. Any failure,
            // including timeout or an unknown host, returns -1.
            long begin = System.currentTimeMillis();
            socket.connect(socketAddress, pingTimeout);
            rez = System.currentTimeMillis() - begin;
        } catch (Exception e) {
        	log.warn("{}", e.getMessage());
        	if (log.isTraceEnabled()) {
        		log.trace("", e);
        	}
        }
        if (log.isTraceEnabled()) {
        	log.trace("Ping scales : {}:{}, timeout : {}, result : {}", host, port, pingTimeout, rez);
        }
        return rez;
    }    
}

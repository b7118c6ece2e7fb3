package su.obvaza.netscales;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.util.Utils;

/**
 * Базовай обобщенный класс UDP драйвера для работы с весами.
 * 
 * 
 */
public abstract class AbstractUDPNetScalesDriver extends AbstractNetScalesDriver {
	
    private static final Logger log = LoggerFactory.getLogger(AbstractUDPNetScalesDriver.class);
    
    protected DatagramSocket udpSocket;
    protected InetSocketAddress socketAddress;
    
    protected int udpSendTimeout;    
    protected int udpSocketTimeout;
    
    protected AbstractUDPNetScalesDriver(int udpSocketTimeout, int udpSendTimeout, String host, Integer port) {
        super(host, port);
        this.udpSocketTimeout = udpSocketTimeout;
        this.udpSendTimeout = udpSendTimeout;
    }
    
    protected AbstractUDPNetScalesDriver(int udpSocketTimeout, int udpSendTimeout, String host) {
        super(host);
        this.udpSocketTimeout = udpSocketTimeout;
        this.udpSendTimeout = udpSendTimeout;
    }
    
    protected AbstractUDPNetScalesDriver(int udpSocketTimeout, int udpSendTimeout) {
        this.udpSocketTimeout = udpSocketTimeout;
        this.udpSendTimeout = udpSendTimeout;
    }    

    /**
     * Отправка данных на весы
     * 
     * @param data - данные для отправки
     * @throws IOException - ошибка ввода вывода
     */
    protected void writeData(byte[] data) throws IOException {
        // Each call sends one datagram to the address resolved in connect().
        DatagramPacket udp = new DatagramPacket(data, data.length, socketAddress);
        udpSocket.send(udp);
    }
    
    /**
     * Чтение данных с весов
     * 
     * @return данные с весов
     * @throws IOException - ошибка ввода вывода
     */
    protected byte[] readData() throws IOException {
        byte[] buffer = new byte[512];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        // Blocks at most udpSocketTimeout. A timeout throws SocketTimeoutException, which sendData
        // counts as a failed attempt.
        udpSocket.receive(reply);
        return Arrays.copyOf(reply.getData(), reply.getLength());
    }    

    /**
     * Отправка байта на весы, чтение данных с весов, заданный таймаут из глобальной конфигурации таймаутов
     * 
     * @param data данные для отправки
     * @return данные с весов
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     */    
    protected byte[] sendOneByte(byte data) throws ConnectionNetScalesException {
        return sendData(new byte[]{data}, udpSendTimeout);
    }
    
    /**
     * Отправка байта на весы, чтение данных с весов
     * 
     * @param data данные для отправки
     * @param soTimeout таймаут общего диапазона времени отправки и получения данных
     * @return данные с весов
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     */    
    protected byte[] sendOneByte(byte data, int soTimeout) throws ConnectionNetScalesException {
        return sendData(new byte[]{data}, soTimeout);
    }
    
    /**
     * Отправка данных на весы, чтение данных с весов, заданный таймаут из глобальной конфигурации таймаутов
     * 
     * @param data данные для отправки
     * @return данные с весов
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     */    
    protected byte[] sendData(byte[] data) throws ConnectionNetScalesException {
        return sendData(data, udpSendTimeout);
    }    
    
    /**
     * Отправка данных на весы, чтение данных с весов
     * 
     * @param data данные для отправки
     * @param soTimeout таймаут общего диапазона времени отправки и получения данных
     * @return данные с весов
     * @throws ConnectionNetScalesException - исключение связанное с несоединеним с весами
     */    
    protected byte[] sendData(byte[] data, int soTimeout) throws ConnectionNetScalesException {
        checkConnection();
        // soTimeout bounds the total time of all attempts, not of one. For example, soTimeout 3000
        // with a 1000 ms socket timeout allows about three send-receive rounds.
        long time = System.currentTimeMillis() + soTimeout;
        int attempt = 1;
        // With soTimeout of zero or less there is no deadline, and the loop repeats until a reply
        // arrives.
        for (; soTimeout > 0 ? System.currentTimeMillis() < time : true; attempt ++) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Write data (Attempt: {}): {}", attempt, Utils.byteArrayToHexString(data));
                }
                writeData(data);
                byte[] response = readData();
                if (log.isTraceEnabled()) {
                    log.trace("Read data (Attempt: {}): {}", attempt, Utils.byteArrayToHexString(response, true));
                }
                return response;
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.warn("Timeout error. attempt: {}", attempt);
                }
            }
        }
        // attempt was incremented after the last failed try, so one is subtracted.
        log.error("Connection timeout error. attempts: {}", attempt - 1);
        throw new ConnectionNetScalesException("Connection timeout exception");
    }
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#connect()
     */
    @Override
    public void connect() throws ConnectionNetScalesException {
        log.info("Connect scales : {}:{}", host, port);
        if (connected) {
            close();
        }
        try {
            // UDP has no handshake, so "connected" here only means the host resolved and a local
            // socket is open. The scale may still be unreachable.
            socketAddress = new InetSocketAddress(InetAddress.getByName(host), port);
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(udpSocketTimeout);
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
        connect();
    }
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#close()
     */
    @Override
    public void close() {
        log.info("Disconnect scales : {}:{}", host, port);
        // Any exception from closing is logged, not thrown, so the fields and flag are always
        // reset.
        try {
            udpSocket.close();
        } catch (Exception ex) {
            log.error("", ex);
        }
        socketAddress = null;
        udpSocket = null;
        connected = false;        
    }    
}

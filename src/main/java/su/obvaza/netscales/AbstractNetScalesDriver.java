/*
 * Provides the shared state and helpers for a scale driver: the target host and port, and a
 * connected flag. Subclasses supply the default port and the no-argument connect(), which does the
 * actual connecting. The connect(host) and connect(host, port) overloads store the target and then
 * delegate to that connect(). Subclass I/O calls checkConnection() first, so it fails until
 * connected is set. errorMessageByCode turns a numeric error code into text from a properties
 * resource.
 */
package su.obvaza.netscales;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.exception.ConnectionNetScalesException;

/**
 * Базовай обобщенный класс драйвера для работы с весами.
 * 
 * 
 */
public abstract class AbstractNetScalesDriver implements NetScalesDriver {
	
    private static final Logger log = LoggerFactory.getLogger(AbstractNetScalesDriver.class);
    
    protected String host;
    /**
     * Boxed so the no-argument constructor can leave it null; getPort unboxes it, so calling
     * getPort before a port is set throws NullPointerException.
     */
    protected Integer port;
    
    protected boolean connected = false;    
    
    protected AbstractNetScalesDriver(String host, Integer port) {
        this.host = host;
        if (port == null) {
            // Runs from the superclass constructor, before the subclass constructor body, so an
            // override must not depend on subclass fields.
            this.port = getDefaultPort(host);
        } else {
            this.port = port;
        }
    }
    
    protected AbstractNetScalesDriver(String host) {
        this(host, null);
    }
    
    protected AbstractNetScalesDriver() {}
    
    protected void checkConnection() throws ConnectionNetScalesException {
        if (!connected) {
            throw new ConnectionNetScalesException("Connection was not opened");
        }
    }
    
    protected abstract int getDefaultPort(String host);
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#connect(java.lang.String)
     */
    @Override
    public void connect(String host) throws ConnectionNetScalesException {
        connect(host, getDefaultPort(host));
    }
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#connect(java.lang.String, int)
     */
    @Override
    public void connect(String host, int port) throws ConnectionNetScalesException {
        // Host and port are stored before connect() runs because subclass connect() reads these
        // fields; they stay changed even if connecting then fails.
        this.host = host;
        this.port = port;
        connect();
    }
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#isConnect()
     */
    @Override
    public boolean isConnect() {
        return connected;
    }
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#getHost()
     */
    @Override
    public String getHost() {
        return host;
    }
    
    /* (non-Javadoc)
     * @see su.obvaza.netscales.NetScalesDriver#getPort()
     */
    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AbstractNetScalesDriver [host=");
        builder.append(host);
        builder.append(", port=");
        builder.append(port);
        builder.append(", connected=");
        builder.append(connected);
        builder.append("]");
        return builder.toString();
    }    
    
    /**
     * Получить текстовое соответствие номера ошибки
     * @param errorCode - номер ошибки
     * @param filePath - путь к ресурсу с описаниями ошибок
     * @return текст описание ошибки
     */
    protected static String errorMessageByCode(int errorCode, String filePath) {
        Properties p = new Properties();
        // A missing resource makes getResourceAsStream return null, the reader constructor then
        // throws, and the catch below logs it, leaving the properties empty.
        try (InputStreamReader streamReader = new InputStreamReader(AbstractNetScalesDriver.class.getClassLoader().getResourceAsStream(filePath), StandardCharsets.UTF_8)) {
            p.load(streamReader);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Keys are the decimal code: for example, code 5 looks up "5", and any absent key or
        // unreadable file yields "Unknown error".
        return p.getProperty(String.valueOf(errorCode), "Unknown error");
    }    
}

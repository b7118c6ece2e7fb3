/*
 * Drives a network scale over UDP. Each operation builds a command body, either directly or
 * through a datagram builder, and hands it to request. request prepends the command byte and a
 * 4-byte password field, has pkgWrapper frame the bytes, and sends them through the base class. A
 * nonzero status byte in the reply becomes a NetScalesException carrying that code and a message
 * looked up from a properties resource. ping times an ENQ/ACK exchange and opens and closes a
 * connection only when none was open before.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.AbstractUDPNetScalesDriver;
import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.Label;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.shtrih.BarcodePrefix;
import su.obvaza.netscales.shtrih.NetScalesPrefixUnload;
import su.obvaza.netscales.shtrih.ShtrihPackage;
import su.obvaza.netscales.util.Utils;

public class MertechNetScalesDriver extends AbstractUDPNetScalesDriver implements MertechScaleReboot, NetScalesPrefixUnload {
    private static final Logger log = LoggerFactory.getLogger(MertechNetScalesDriver.class);

    /**
     * Framing helper used by every request and by getModelVersion. The shown implementation keeps
     * no state, so one instance serves every call.
     */
    private final ShtrihPackageWrapper pkgWrapper = new ShtrihPackageWrapperImpl();

    /**
     * Written into every request as a 4-byte field placed just after the command byte.
     */
    private final String password;

    /**
     * Read only by checkCommunication as the wait for the ENQ reply, and printed in the ping log
     * line.
     */
    private final int pingTimeout;

    public MertechNetScalesDriver(int pingTimeout, int udpSocketTimeout, int udpSendTimeout, String host, Integer port, String password) {
        super(udpSocketTimeout, udpSendTimeout, host, port);
        this.pingTimeout = pingTimeout;
        this.password = password;
    }

    /**
     * Passes a null port through to the base constructor.
     */
    public MertechNetScalesDriver(int pingTimeout, int udpSocketTimeout, int udpSendTimeout, String host, String password) {
        this(pingTimeout, udpSocketTimeout, udpSendTimeout, host, null, password);
    }

    /**
     * The PLU record goes first. If it fails, the exception stops the method before the
     * ingredients message is sent. The message block is numbered with the PLU number, which
     * PluDatagramBuilder also writes into the record when ingredients are present, so the two
     * match.
     */
    @Override
    public void sendPLU(PLU plu) throws NetScalesException {
        PluDatagramBuilder pluDatagramBuilder = new PluDatagramBuilder(plu);
        request(ShtrihPackage.COMMAND_SEND_PLU_EX, pluDatagramBuilder);

        String message = plu.getIngredients();
        if (StringUtils.isNotEmpty(message)) {
            MessagesBlock messagesBlock = new MessagesBlock(message, plu.getPluNumber());
            request(ShtrihPackage.COMMAND_SEND_BLOCK_MESSAGE, messagesBlock);
        }
    }

    /**
     * The body is a single byte with the value 1.
     */
    public void sendUseExpirationDate() throws NetScalesException {
        byte[] body = new byte[] { Utils.int8ToByte(1)};
        request(0x8D, body);
    }

    @Override
    public void removePLU(PLU plu) throws NetScalesException {
        // The body is only the PLU number as a 16-bit field.
        byte[] body = Utils.int16ToBytes(plu.getPluNumber());
        request(ShtrihPackage.COMMAND_REMOVE_PLU, body);
    }

    @Override
    public void removeAllPLU() throws NetScalesException {
        request(ShtrihPackage.COMMAND_REMOVE_ALL_PLU);
    }

    @Override
    public String getModelVersion() throws NetScalesException {
        // The command is sent with an empty body. unwrap drops the 4-byte reply header and the
        // trailing byte, and the first remaining byte selects the model whose name is returned.
        byte[] response = request(0xAD);
        return MertechModel
            .parseModel(pkgWrapper.unwrap(response)[0])
                .getName();
    }


    @Override
    public void sendBarcode(Barcode barcode) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void removeBarcode(Barcode barcode) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void sendShop(Shop shop) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void removeShop(Shop shop) throws NetScalesException {
        throw new NotImplementedException("");
    }

    /**
     * Returns the round-trip time in milliseconds, or -1 when connecting or the ENQ exchange
     * throws a NetScalesException. That exception is logged as a warning rather than rethrown.
     */
    @Override
    public long ping() {
        log.debug("Ping scales : {}:{}", host, port);

        // Records the state before connecting, so the finally block closes only a connection that
        // this call opened and leaves an existing one alone.
        boolean disconnected = !isConnect();

        long rez = -1L;

        try {
            if (disconnected) {
                connect();
            }
            // Timing starts after connect, so the connection setup is not counted in the result.
            long begin = System.currentTimeMillis();
            checkCommunication();
            rez = System.currentTimeMillis() - begin;
        }
        catch (NetScalesException e) {
            log.warn(e.getMessage(), e);
        }
        finally {
            if (disconnected) {
                close();
            }
        }

        log.info("Ping scales : {}:{}, timeout : {}, result : {}", host, port, pingTimeout, rez);

        return rez;
    }

    @Override
    public void sendLabel(Label label) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void sendLabel(String filePath) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void removeLabel(Label label) throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void removeAllLabel() throws NetScalesException {
        throw new NotImplementedException("");
    }

    @Override
    public void sendDate(Date date) throws NetScalesException {
        // One Calendar, in the default time zone, feeds both builders, so the date and the time
        // come from the same instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        DateDatagramBuilder datagramBuilder = new DateDatagramBuilder(calendar);
        request(ShtrihPackage.COMMAND_SEND_DATE, datagramBuilder);

        // If the thread is interrupted during the pause, the interrupt flag is restored and an
        // exception is thrown, so the time part is never sent.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NetScalesException("Sending the date to the scale failed");
        }

        TimeDatagramBuilder timeDatagramBuilder = new TimeDatagramBuilder(calendar);
        request(ShtrihPackage.COMMAND_SEND_TIME, timeDatagramBuilder);
    }

    @Override
    public void sendPrefix(BarcodePrefix prefix) throws NetScalesException {
        PrefixDatagramBuilder prefixDatagramBuilder = new PrefixDatagramBuilder(prefix);
        request(ShtrihPackage.COMMAND_SEND_BARCODE_PREFIX, prefixDatagramBuilder);
    }

    @Override
    protected int getDefaultPort(String host) {
        // Every host gets the same port.
        return 1111;
    }

    private byte[] request(int command) throws NetScalesException {
        // An empty body makes the frame hold only the command byte and the password field.
        return request(command, new byte[0]);
    }

    private byte[] request(int command, DatagramBuilder datagramBuilder) throws NetScalesException {
        return request(command, datagramBuilder.createDatagram());
    }

    /**
     * The frame body is laid out as command byte, 4 password bytes, then the body, and wrap adds
     * STX, a length byte and LRC around it. The status is byte index 3 of the reply. The whole
     * reply, header included, is returned, so callers must unwrap it themselves.
     */
    private byte[] request(int command, byte[] body) throws NetScalesException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            // OutputStream.write(int) keeps only the low 8 bits of the command value.
            baos.write(command);
            //Password
            baos.write(Utils.stringToBytes(password, 4));
            baos.write(body);

            byte[] shtrihDatagram = pkgWrapper.wrap(baos.toByteArray());

            byte[] response = sendData(shtrihDatagram);

            int status = pkgWrapper.parseResponseCode(response);
            if (status != 0) {
                String errorMessage = errorByCode(status);
                log.error("Error request: {} - {}", status, errorMessage);
                throw new NetScalesException(status, errorMessage);
            }

            return response;
        }
        catch (IOException e) {
            // IOException from the streams or the send is reported as a connection failure.
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
    }

    /**
     * A code of 0 maps to "OK" without a lookup. Any other code is resolved through the base class
     * from the shtrih/errors.properties resource.
     */
    private static String errorByCode(int errorCode) {
        if (errorCode == 0) {
            return "OK";
        }
        return errorMessageByCode(errorCode, "shtrih/errors.properties");
    }

    /**
     * Returns true only when the first reply byte equals ACK. A NetScalesException from the send
     * propagates to the caller.
     */
    private boolean checkCommunication() throws NetScalesException {
        log.debug("Check communication with scales");
        String message = "Check communication result: {}";
        if (sendENQ(pingTimeout) == ShtrihPackage.ACK) {
            log.debug(message, "OK");
            return true;
        }
        log.debug(message, "FAIL");

        return false;
    }

    private byte sendENQ(int timeout) throws NetScalesException {
        // Sends the single byte ENQ outside the usual framing and returns the first byte of the
        // reply.
        return sendOneByte(ShtrihPackage.ENQ, timeout)[0];
    }

    @Override
    public void reboot() throws NetScalesException {
        // The reboot command is sent with no body.
        request(ShtrihPackage.COMMAND_REBOOT);
    }

}

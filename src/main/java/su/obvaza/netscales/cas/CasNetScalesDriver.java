/*
 * Sends PLU, barcode, shop and date/time records to a networked scale over TCP and turns each
 * reply into success or an exception. Every operation builds a frame with CasPackage, sends it
 * with writeData, reads one reply with readData and gets a status from
 * getErrorCodeFromResponseData; each write is answered by a read before the next write. A nonzero
 * status becomes a NetScalesException carrying the text from errorByCode, and an IOException
 * becomes a ConnectionNetScalesException. The protocolType fixed at construction decides whether a
 * PLU goes as one frame or as a frame followed by a direct message holding the rest of long
 * ingredients.
 */
package su.obvaza.netscales.cas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.AbstractTCPNetScalesDriver;
import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.Label;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.util.Utils;

public class CasNetScalesDriver extends AbstractTCPNetScalesDriver {

    private static final Logger log = LoggerFactory.getLogger(CasNetScalesDriver.class);

    /**
     * Used only to format the date for the trace log in sendDate; the bytes sent are built by
     * CasPackage.createBody(Date).
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Status values taken from the last body byte of an 'N' reply and turned into text by
     * errorByCode. SUCCESS is also the result for any reply whose opcode0 is not 'N'.
     * ERROR_UNKNOWN is set locally for a malformed 'N' reply and can never come from the byte,
     * which is read as 0..255.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_DATA_END = 99;
    public static final int ERROR_DATA_NOT_EXISTS = 98;
    public static final int ERROR_DATA_STRUCT_FAIL = 97;
    public static final int ERROR_UNKNOWN_DATA_TYPE = 95;
    public static final int ERROR_MEMORY_FULL = 89;
    public static final int ERROR_DIRECT_MESSAGE_FULL = 88;
    public static final int ERROR_HEADER_CK_FAIL = 84;
    public static final int ERROR_NUMBER_IS_OVER = 82;

    /**
     * Port used by the host-less constructor and returned by getDefaultPort for any host.
     */
    public static final int DEFAULT_PORT = 20304;

    public static final int MODEL_VERSION_CT100 = 100;
    public static final int MODEL_VERSION_CL5000J = 5000;
    public static final int MODEL_VERSION_UNKNOWN = -1;

    /**
     * Only DYNAMIC_MEMORY changes behaviour, in sendPLU; any other value, null included, takes the
     * single-frame path.
     */
    public final ProtocolType protocolType;

    public CasNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, String host, Integer port, ProtocolType protocolType) {
        super(pingTimeout, socketSoTimeout, connectionTimeout, host, port);
        this.protocolType = protocolType;
    }

    public CasNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, String host, ProtocolType protocolType) {
        super(pingTimeout, socketSoTimeout, connectionTimeout, host);
        this.protocolType = protocolType;
    }

    /**
     * Starts with no host and DEFAULT_PORT.
     */
    public CasNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, ProtocolType protocolType) {
        super(pingTimeout, socketSoTimeout, connectionTimeout, null, DEFAULT_PORT);
        this.protocolType = protocolType;
    }


    /**
     * Ignores the host argument, so every host gets the same port.
     */
    @Override
    protected int getDefaultPort(String host) {
        return DEFAULT_PORT;
    }

    /**
     * Throws on a null or empty reply and otherwise parses it as a frame. Only an 'N' reply
     * carries a status: its body must be exactly 5 bytes, and the fifth byte is the code. A body
     * of any other length gives ERROR_UNKNOWN. For example, a 5-byte body ending in 0x59 yields
     * 89, ERROR_MEMORY_FULL.
     */
    private static int getErrorCodeFromResponseData(byte[] responseData) throws ConnectionNetScalesException {
        int errorCode = 0;
        if (responseData == null || responseData.length == 0) {
            throw new ConnectionNetScalesException("Empty response");
        }
        CasPackage casResponse = CasPackage.parsePackageFromByteArray(responseData);

        // the status byte is only carried by 'N' responses
        if (casResponse.getOpcode0() == 78) {
            byte[] body = casResponse.getBody();
            if (body == null || body.length != 5) {
                errorCode = ERROR_UNKNOWN;
            } else {
                // Masking keeps high bytes positive: byte -2 becomes 254, which errorByCode
                // reports as "Unknown error".
                errorCode = body[4] & 0xFF;
            }
        }
        return errorCode;
    }

    @Override
    public void sendPLU(PLU plu) throws NetScalesException {
        log.trace("Send PLU: {} on {}:{}", plu, host, port);

        int status;
        try {

            if (protocolType == ProtocolType.DYNAMIC_MEMORY) {

                status = sendPluDynamicMemoryProtocol(plu);

            } else {

                // Single-frame path with the default opcodes; the body carries at most 300
                // ingredient bytes and no terminating zero.
                byte[] request = CasPackage.create()
                        .setBody(plu)
                        .build();

                writeData(request);

                byte[] response = readData();

                status = getErrorCodeFromResponseData(response);
            }

        } catch (IOException e) {
            // Any IOException from building, writing or reading ends the call here, so the status
            // check below is never reached.
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        // Kept outside the try so this NetScalesException is not wrapped as a connection failure.
        if (status != SUCCESS) {
            String errorMessage = errorByCode(status);
            log.error("Error sending PLU: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }

    /**
     * Sends the PLU with at most 450 ingredient bytes plus a zero byte, in a frame whose length
     * field announces the whole ingredients text, capped at 1050. When the text is longer than 450
     * characters and the first reply is SUCCESS, characters 450 up to 1049 follow in a direct
     * message. For example, a 1200-character text is cut to 1050: the first frame holds 450 bytes
     * and declares 147 + 1050 + 1 = 1198, and the direct message holds characters 450 to 1049 and
     * declares 4 + 1050 + 1 = 1055.
     */
    private int sendPluDynamicMemoryProtocol(PLU plu) throws NetScalesException, IOException {

        // Serves both as the ingredient cap of the first frame and as the start index of the
        // second part, so the two stay contiguous.
        int offset = 450;
        byte[] request = CasPackage.create()
                .setBody(plu, offset)
                .build();


        writeData(request);

        byte[] response = readData();

        int status = getErrorCodeFromResponseData(response);

        String ingredients = plu.getIngredients();

        // ingredients beyond the offset are sent separately as a direct message
        if (StringUtils.length(ingredients) > offset && status == SUCCESS) {

            // Cutting to 1050 makes the single 600-character chunk reach exactly the end, since
            // 450 + 600 = 1050; the same cap appears in both length fields in CasPackage.
            ingredients = StringUtils.truncate(ingredients, 1050);

            int chunkSize = 600;

            // Combines department and PLU into one key, for example department 2 and PLU 123 give
            // 2000123, sent as 4 bytes. The arithmetic is int, so it wraps once the sum exceeds
            // Integer.MAX_VALUE.
            byte[] deptPlu = Utils.int32ToBytes(plu.getDeptNumber() * 1000000 + plu.getPluNumber());

            // The indexes count characters; Math.min stops at the end of shorter text.
            String ingredientsChunk = ingredients.substring(offset, Math.min(offset + chunkSize, ingredients.length()));

            DirectMessage message = new DirectMessage(deptPlu, Utils.stringToBytes(ingredientsChunk), ingredients);

            // Same frame layout, but opcode1 is 108 instead of the default 76, and the body is the
            // 4-byte key plus the chunk and a zero byte.
            byte[] requestDirectMessage = CasPackage.create()
                    .setOpcode1((byte) 108)
                    .setBody(message)
                    .build();

            writeData(requestDirectMessage);

            byte[] responseDirectMessage = readData();

            // The direct message's status replaces the first one. If the first frame failed, no
            // direct message is sent and that failure is returned.
            status = getErrorCodeFromResponseData(responseDirectMessage);
        }

        return status;
    }

    @Override
    public void removePLU(PLU plu) throws NetScalesException {
        log.trace("Remove PLU: {} on {}:{}", plu, host, port);

        int status;
        try {

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            bas.write(Utils.int16ToBytes(plu.getDeptNumber()));
            bas.write(Utils.int32ToBytes(plu.getPluNumber()));

            byte[] request = CasPackage.create()
                    .setBody(bas.toByteArray())
                    .build();

            writeData(request);
            byte[] response = readData();

            status = getErrorCodeFromResponseData(response);

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (status != SUCCESS) {
            String errorMessage = errorByCode(status);
            log.error("Error removing PLU: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }

    @Override
    public void removeAllPLU() throws NetScalesException {
        PLU plu = new PLU();
        plu.setDeptNumber(0);
        plu.setPluNumber(0);
        removePLU(plu);
    }

    @Override
    public String getModelVersion() throws NetScalesException {
        throw new IllegalStateException("This method is not implemented yet");
    }


    @Override
    public void sendBarcode(Barcode barcode) throws NetScalesException {
        log.trace("Send Barcode: {} on {}:{}", barcode, host, port);

        int status;
        try {

            byte[] request = CasPackage.create()
                    .setOpcode1((byte) 66)
                    .setBody(barcode)
                    .build();

            writeData(request);

            byte[] response = readData();

            status = getErrorCodeFromResponseData(response);

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (status != SUCCESS) {
            String errorMessage = errorByCode(status);
            log.error("Error sending Barcode: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }

    @Override
    public void removeBarcode(Barcode barcode) throws NetScalesException {
        log.trace("Remove Barcode: {} on {}:{}", barcode, host, port);

        int status;
        try {

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            bas.write(Utils.int32ToBytes(barcode.getBarcodeNumber()));

            byte[] request = CasPackage.create()
                    .setOpcode1((byte) 66)
                    .setBody(bas.toByteArray())
                    .build();

            writeData(request);
            byte[] response = readData();

            status = getErrorCodeFromResponseData(response);

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (status != SUCCESS) {
            String errorMessage = errorByCode(status);
            log.error("Error removing Barcode: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }


    @Override
    public void sendShop(Shop shop) throws NetScalesException {
        log.trace("Send Shop: {} on {}:{}", shop, host, port);

        int status;
        try {

            byte[] request = CasPackage.create()
                    .setOpcode1((byte) 83)
                    .setBody(shop)
                    .build();

            writeData(request);

            byte[] response = readData();

            status = getErrorCodeFromResponseData(response);

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (status != SUCCESS) {
            String errorMessage = errorByCode(status);
            log.error("Error sending Shop: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }

    @Override
    public void removeShop(Shop shop) throws NetScalesException {
        log.trace("Remove Shop: {} on {}:{}", shop, host, port);

        int status;
        try {

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            bas.write(Utils.int32ToBytes(shop.getShopNumber()));

            byte[] request = CasPackage.create()
                    .setOpcode1((byte) 83)
                    .setBody(bas.toByteArray())
                    .build();

            writeData(request);
            byte[] response = readData();

            status = getErrorCodeFromResponseData(response);

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (status != SUCCESS) {
            String errorMessage = errorByCode(status);
            log.error("Error removing Shop: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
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
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String format = null;
        if (Objects.nonNull(date)) {
            format = dateFormat.format(date);
        }
        log.trace("Send date/time: {} on {}:{}", format, host, port);

        int status;
        try {

            // Uses opcode1 90.
            byte[] request = CasPackage.create()
                    .setOpcode1((byte) 90)
                    .setBody(date)
                    .build();

            writeData(request);

            byte[] response = readData();

            status = getErrorCodeFromResponseData(response);

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (status != SUCCESS) {
            String errorMessage = errorByCode(status);
            log.error("Error sending date/time: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }

    /**
     * Returns "OK" for SUCCESS, a fixed message for each listed code, and "Unknown error" for
     * anything else, ERROR_UNKNOWN included.
     */
    public static String errorByCode(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case ERROR_NUMBER_IS_OVER:
                errorMessage = "Error. Number is over";
                break;
            case ERROR_HEADER_CK_FAIL:
                errorMessage = "Error. Header, check sum fail";
                break;
            case ERROR_DIRECT_MESSAGE_FULL:
                errorMessage = "Error. Direct message is full";
                break;
            case ERROR_MEMORY_FULL:
                errorMessage = "Error. Memory is full";
                break;
            case ERROR_UNKNOWN_DATA_TYPE:
                errorMessage = "Error. Unknown data type";
                break;
            case ERROR_DATA_STRUCT_FAIL:
                errorMessage = "Error. Data struct fail";
                break;
            case ERROR_DATA_NOT_EXISTS:
                errorMessage = "Error. Data is not exist";
                break;
            case ERROR_DATA_END:
                errorMessage = "Error. Data end";
                break;
            case SUCCESS:
                errorMessage = "OK";
                break;
            default:
                errorMessage = "Unknown error";
        }
        return errorMessage;
    }
}

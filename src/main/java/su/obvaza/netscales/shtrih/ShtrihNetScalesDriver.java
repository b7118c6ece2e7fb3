/*
 * Drives network scales over UDP. Most operations build a request with ShtrihPackage from a
 * command byte, often the 4-byte password, and parameters. They send it with the inherited
 * sendData and take the status from the reply's fourth byte. A non-zero status becomes a
 * NetScalesException carrying a message from a properties file, and an IOException becomes a
 * ConnectionNetScalesException. sendPLU writes the PLU, then sends its ingredients as messages
 * sized by a max-lines value that is read once and cached. removeAllPLU starts the delete and
 * polls the mode until clearing ends, fails or times out.
 */
package su.obvaza.netscales.shtrih;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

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
import su.obvaza.netscales.util.Utils;

/**
 * Driver for Shtrih network scales working over UDP.
 */
public class ShtrihNetScalesDriver extends AbstractUDPNetScalesDriver implements
        NetScalesPrefixUnload {

    private static final Logger log = LoggerFactory.getLogger(ShtrihNetScalesDriver.class);

    /**
     * Used only to format the date for the debug log in sendDate(Date); the packet itself is built
     * from the Date object.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private static final int DEFAULT_PORT = 1111;
    /**
     * Fallback used by the constructor when the password argument is null.
     */
    private static final String DEFAULT_PASS = "0030";

    /**
     * Status values compared against the masked reply byte from getErrorCodeFromResponseData, so
     * they are written as unsigned values.
     */
    protected static final int SUCCESS = 0x00;
    /**
     * This code and ERROR_STRUCT_DB are the two statuses readState logs without throwing, so the
     * parsed state is still returned.
     */
    protected static final int ERROR_CLOCK = 0xA5;
    protected static final int ERROR_STRUCT_DB = 0xA8;
    
    protected String password;
    
    /**
     * Null until the first sendPLU whose PLU has ingredients, then cached for the rest of this
     * driver's life and never re-read.
     */
    protected Integer maxLinesInMessage = null;
    
    /**
     * The timeouts and sleep are in milliseconds as used by ping and removeAllPLUWithWait; the
     * port is passed to the superclass unchanged and may be null.
     */
    public ShtrihNetScalesDriver(int pingTimeout, int udpSocketTimeout, int udpSendTimeout,
    		int removeAllPluSleep, int removeAllPluTimeout,
    		String host, Integer port, String password) {
        super(udpSocketTimeout, udpSendTimeout, host, port);
        this.pingTimeout = pingTimeout;
        this.removeAllPluSleep = removeAllPluSleep;
        this.removeAllPluTimeout = removeAllPluTimeout;
        // A null password falls back to DEFAULT_PASS, so later stringToBytes(password, 4) calls
        // always get a non-null string.
        this.password = password == null ? DEFAULT_PASS : password;
    }

    /**
     * Passes a null port, leaving port choice to the superclass, for which this class supplies
     * 1111 through getDefaultPort.
     */
    public ShtrihNetScalesDriver(int pingTimeout, int udpSocketTimeout, int udpSendTimeout,
    		int removeAllPluSleep, int removeAllPluTimeout,
    		String host, String password) {
        this(pingTimeout, udpSocketTimeout, udpSendTimeout,
        		removeAllPluSleep, removeAllPluTimeout,
        		host, null, password);
    }

    @Override
    protected int getDefaultPort(String host) {
        return DEFAULT_PORT;
    }

    /**
     * Index 3 holds the status; masking with 0xff turns a signed byte such as -91 into 165 (0xA5)
     * so it can equal the int constants. A null reply or one shorter than 4 bytes throws
     * ConnectionNetScalesException instead of returning a code.
     */
    protected static int getErrorCodeFromResponseData(byte[] responseData) throws ConnectionNetScalesException {
        if (responseData != null && responseData.length >= 4) {
            return 0xff & responseData[3];
        }
        throw new ConnectionNetScalesException("Empty response");
    }
    
    /**
     * Sends the single ENQ byte with the given timeout rather than udpSendTimeout and returns the
     * first byte of the reply.
     */
    protected byte sendENQ(int timeout) throws NetScalesException {
        return sendOneByte(ShtrihPackage.ENQ, timeout)[0];
    }
    
    /**
     * Any reply byte other than ACK yields false; exceptions from the send are not caught here and
     * reach the caller.
     */
    protected boolean checkCommunication(int timeout) throws NetScalesException {        
        log.debug("Check communication with scales");
        String message = "Check communication result: {}";
        // ACK expected in reply to ENQ
        if (ShtrihPackage.ACK == sendENQ(timeout)) {
            log.debug(message, "OK");
            return true;
        } else {
            log.debug(message, "FAIL");
            return false;
        }
    }
    
    public boolean checkCommunication() throws NetScalesException {
        return checkCommunication(udpSendTimeout);
    }
    
    /**
     * The count is the byte right after the status; it is read before the status check, so on a
     * non-zero status it is discarded and an exception is thrown instead.
     */
    public int readMaxLinesMessage() throws NetScalesException {
    	log.debug("Read max lines in message");
        int status;
        int maxLinesMessage;
        try {
        	final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// command: request max lines in message
        	baos.write(ShtrihPackage.COMMAND_GET_MAX_LINES_MESSAGE);
        	// Password goes in as a fixed 4-byte field directly after the command byte.
        	baos.write(Utils.stringToBytes(password, 4));
            final byte[] request = ShtrihPackage.create(baos.toByteArray()).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
            maxLinesMessage = Utils.byteToInt(response[4]);
            log.debug("Max lines in message: {}", maxLinesMessage);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error reading max lines in message: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
        return maxLinesMessage;
    }
    
    /**
     * Unlike the write commands, this request carries no password, only the command byte.
     */
    public Mode readMode() throws NetScalesException {
        log.debug("Read current mode");
        int status;
        Mode mode;
        try {
            // command: request mode
            final byte[] request = ShtrihPackage.create(ShtrihPackage.COMMAND_GET_CURRENT_MODE).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
            mode = ShtrihPackage.parseMode(response);
            log.debug("Current mode: {}", mode);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error read mode: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
        return mode;
    }
    
    /**
     * Same request and response flow as readMode, except that two specific error statuses still
     * return the parsed state.
     */
    public State readState() throws NetScalesException {
        log.debug("Read current state");
        int status;
        State currentState;
        try {
            // command: request state
            final byte[] request = ShtrihPackage.create(ShtrihPackage.COMMAND_GET_CURRENT_STATE).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
            currentState = ShtrihPackage.parseState(response);
            log.debug("Current state: {}", currentState);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error read state: {} - {}", status, errorMessage);
            // Statuses other than ERROR_CLOCK and ERROR_STRUCT_DB throw; for those two the error
            // is only logged and currentState is returned.
            if (ERROR_CLOCK != status && ERROR_STRUCT_DB != status) {
                throw new NetScalesException(status, errorMessage);
            }
        }
        return currentState;
    }

    @Override
    public void sendPrefix(BarcodePrefix prefix) throws NetScalesException {
        log.debug("Send Prefix: {}", prefix);
        int status;
        try {
            // The setBody overload for the prefix type encodes the command and fields; setPassword
            // supplies the password the package writes.
            final byte[] request = ShtrihPackage.create().setPassword(password).setBody(prefix).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error sending Prefix: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }
    
    /**
     * Sends one ingredient message; sendPLU calls this once per message built by MessageBuilder.
     */
    public void sendMessage(Message message) throws NetScalesException {
        log.debug("Send Message: {}", message);
        int status;
        try {
            final byte[] request = ShtrihPackage.create().setPassword(password).setBody(message).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error sending Message: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }
    
    /**
     * Sends only the PLU record itself, with no ingredient messages, in a single request.
     */
    public void sendPLUWithoutIngredients(PLU plu) throws NetScalesException {
        log.debug("Send PLU: {}", plu);
        int status;
        try {
            final byte[] request = ShtrihPackage.create().setPassword(password).setBody(plu).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error sending PLU: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
   }
    
    @Override
    public void sendPLU(PLU plu) throws NetScalesException {
    	// The PLU record goes first, and its ingredient messages are sent only if it was accepted,
    	// since any failure throws before them.
    	sendPLUWithoutIngredients(plu);
    	if (StringUtils.isNotEmpty(plu.getIngredients())) {
			// The first PLU with ingredients costs one extra round trip to fetch the limit; later
			// calls reuse the cached value.
			if (maxLinesInMessage == null) {
				maxLinesInMessage = readMaxLinesMessage();
			}

			// The messages carry the PLU number, and the text is split so that no message exceeds
			// the scale's max-lines limit.
			List<Message> messages = new MessageBuilder().setNumber(plu.getPluNumber())
					.setText(plu.getIngredients()).setMaxLines(maxLinesInMessage).build();

			for (Message message :messages) {
				sendMessage(message);
			}
		}
    }

    /**
     * Batch variant: getBodyEx packs all PLUs into one body, so a single request and a single
     * status cover the whole list, and no ingredient messages are sent.
     */
    public void sendPLU(List<PLU> plu) throws NetScalesException {
        log.debug("Send PLU: {}", plu);
        int status;
        try {
            ShtrihPackage pack = ShtrihPackage.create().setPassword(password);
            final byte[] request = pack.setBody(pack.getBodyEx(plu)).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error sending PLU: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }

    /**
     * Only the number of the argument is used; the returned PLU is the one parsed from the reply.
     */
    public PLU readPLU(PLU plu) throws NetScalesException {
        log.debug("Read PLU with number: {}", plu.getPluNumber());
        try {
        	final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// command: request PLU data
        	baos.write(ShtrihPackage.COMMAND_READ_PLU_EX);
        	baos.write(Utils.stringToBytes(password, 4));
        	// The PLU number is written as a 16-bit field after the password.
        	baos.write(Utils.int16ToBytes(plu.getPluNumber()));
            final byte[] request = ShtrihPackage.create().setBody(baos.toByteArray()).build();
            final byte[] response = sendData(request);
            int status = getErrorCodeFromResponseData(response);
            // Checked inside the try, but NetScalesException is not an IOException, so it passes
            // through the catch to the caller.
            if (SUCCESS != status) {
                String errorMessage = errorByCode(status);
                log.error("Error reading PLU: {} - {}", status, errorMessage);
                throw new NetScalesException(status, errorMessage);
            }
            return ShtrihPackage.parsePLU(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
    }
    
    @Override
    public void removePLU(PLU plu) throws NetScalesException {
        log.debug("Remove PLU with number: {}", plu.getPluNumber());
        int status;
        try {
        	final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// command: remove PLU
        	baos.write(ShtrihPackage.COMMAND_REMOVE_PLU);
        	baos.write(Utils.stringToBytes(password, 4));
        	baos.write(Utils.int16ToBytes(plu.getPluNumber()));
            final byte[] request = ShtrihPackage.create().setBody(baos.toByteArray()).build();
            // The selection is cleared before the removal is sent; if clearing fails its exception
            // propagates and no removal request goes out.
            clearSelectedPLU();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
             String errorMessage = errorByCode(status);
             log.error("Error removing PLU: {} - {}", status, errorMessage);
             throw new NetScalesException(status, errorMessage);
        }
    }
    
    /**
     * Returns as soon as the scale acknowledges the command; the clearing itself continues on the
     * scale and is tracked by removeAllPLUWithWait through readMode.
     */
    public void removeAllPLUWithoutWait() throws NetScalesException {
        log.debug("Remove All PLU");
        int status;
        try {
        	final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// command: delete PLU database
        	baos.write(ShtrihPackage.COMMAND_REMOVE_ALL_PLU);
        	baos.write(Utils.stringToBytes(password, 4));
            final byte[] request = ShtrihPackage.create(baos.toByteArray()).build();
            // Same ordering as in removePLU: a failed clearSelectedPLU stops the call before the
            // delete request is sent.
            clearSelectedPLU();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error removing all PLU: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }
    
    public void clearSelectedPLU() throws NetScalesException {
    	log.debug("Clear selected PLU");
        int status;
        try {
        	final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// command: select PLU, number 0 clears the selection
        	baos.write(ShtrihPackage.COMMAND_CLEAR_SELECTED_PLU);
        	baos.write(Utils.stringToBytes(password, 4));
        	// Selecting PLU number 0 is what clears the current selection.
        	baos.write(Utils.int16ToBytes(0));
            final byte[] request = ShtrihPackage.create(baos.toByteArray()).build();
            final byte[] response = sendData(request);
            status = getErrorCodeFromResponseData(response);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ConnectionNetScalesException(e.getMessage(), e);
        }
        if (SUCCESS != status) {
            String errorMessage = errorByCode(status);
            log.error("Error while clearing selected PLU: {} - {}", status, errorMessage);
            throw new NetScalesException(status, errorMessage);
        }
    }
    
    /**
     * The deadline is start plus timeout; a timeout of 0 or less disables the limit, so polling
     * continues until the mode reports the end of clearing. With timeout 30000 and sleep 500 there
     * are at most about 60 mode reads.
     */
    public void removeAllPLUWithWait(int timeout) throws NetScalesException {
    	removeAllPLUWithoutWait();
    	long time = System.currentTimeMillis() + timeout;
    	while(true) {
        	// Checked before sleeping, so the last poll can start up to one sleep interval after
        	// the deadline.
        	if (timeout > 0 && System.currentTimeMillis() >= time) {
        		throw new NetScalesException("Clearing db PLUs. Timeout error.");
        	}
            log.debug("Waiting clearing db PLUs");
            try {
				// The sleep comes before each readMode, so the first mode read happens only after
				// removeAllPluSleep milliseconds.
				Thread.sleep(removeAllPluSleep);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait ends without another poll.
				Thread.currentThread().interrupt();
				throw new NetScalesException("Clearing db PLUs. Waiting interrupted.");
			}
        	Mode mode = readMode();
        	// Leaves the loop once clearing is no longer reported; an error flag at that moment
        	// turns the end into an exception.
        	if (!mode.isClearDb()) {
        		if (mode.isErrorClearDb()) {
                    log.error("Error clearing db PLUs");
                    throw new NetScalesException("Error clearing db PLUs");
                }
	    		if (log.isDebugEnabled()) {
	                // time minus timeout is the start moment, so this is the elapsed time: with
	                // timeout 30000, a start at 1000 and now at 3500, it logs 2500.
	                log.debug("End clearing db PLUs, with time: {}ms.", (System.currentTimeMillis() - time + timeout));
	            }
	    		break;
        	}
    	}
    }

    @Override
    public void removeAllPLU() throws NetScalesException {
    	// Uses the timeout fixed at construction, so a non-positive value makes this call wait
    	// without limit.
    	removeAllPLUWithWait(removeAllPluTimeout);
    }

    /**
     * This and the other overrides below throw the unchecked NotImplementedException, not
     * NetScalesException, so callers catching only NetScalesException will not catch them.
     */
    @Override
    public String getModelVersion() throws NetScalesException {
        throw new NotImplementedException("");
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
	
	 /**
	  * Sends one part of the date/time, chosen by type, as its own password-carrying request.
	  */
	 public void sendDate(DateType type, Date dateTime) throws NetScalesException {
	        int status;
	        try {
	            final byte[] request = ShtrihPackage.create().setPassword(password).setBody(type, dateTime).build();
	            final byte[] response = sendData(request);
	            status = getErrorCodeFromResponseData(response);
	        } catch (IOException e) {
	            log.error(e.getMessage(), e);
	            throw new ConnectionNetScalesException(e.getMessage(), e);
	        }
	        if (SUCCESS != status) {
	            String errorMessage = errorByCode(status);
	            log.error("Error sending {}: {} - {}", type, status, errorMessage);
	            throw new NetScalesException(status, errorMessage);
	        }
	    }
	
	@Override
	public void sendDate(Date dateTime) throws NetScalesException {
		// The formatted string is used only for logging.
		DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String formattedDateTime = dateFormat.format(dateTime);
        log.debug("Send date/time: {}", formattedDateTime);
        // Date and time go as two separate requests built from the same Date; if the date request
        // fails, the time request is never sent.
        sendDate(DateType.DATE, dateTime);
        sendDate(DateType.TIME, dateTime);
	}

    /**
     * Assigned only in the constructor; pingTimeout bounds the ENQ in ping, and the other two
     * drive the polling in removeAllPLUWithWait.
     */
    private int pingTimeout;
    private int removeAllPluSleep;
    private int removeAllPluTimeout;
    
    /**
     * Returns the round-trip time in milliseconds, or -1 when connecting or the ENQ exchange
     * throws. A non-ACK reply still yields a time, since only an exception leaves -1.
     */
    @Override
	public long ping() {
		log.debug("Ping scales : {}:{}", host, port);
		// Remembers whether this call opened the connection, so the finally block closes only what
		// this call opened and leaves an existing connection open.
		boolean disconnected = !isConnect();
		long rez = -1;
		try {
			if (disconnected) {
				connect();
			}
			long begin = System.currentTimeMillis();
			checkCommunication(pingTimeout);
			rez = System.currentTimeMillis() - begin;
		} catch (NetScalesException e) {
			// Failures are logged as warnings rather than rethrown, so callers only see the -1
			// result.
			log.warn(e.getMessage(), e);
		} finally {
			if (disconnected) {
				close();
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("Ping scales : {}:{}, timeout : {}, result : {}", host, port, pingTimeout, rez);
		}
		return rez;
	}
    
    /**
     * Status 0 maps to "OK" without a lookup; other codes are resolved through the inherited
     * errorMessageByCode using the shtrih errors properties file.
     */
    public static String errorByCode(int errorCode) {
        if (SUCCESS == errorCode)
            return "OK";
        return errorMessageByCode(errorCode, "shtrih/errors.properties");
    }
}

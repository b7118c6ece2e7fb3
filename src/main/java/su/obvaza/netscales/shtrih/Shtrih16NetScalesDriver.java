/*
 * Extends the Shtrih driver for a protocol variant whose packets carry a message id, which it uses
 * to match UDP replies to requests. sendPLUWithoutIngredients builds a PLU package with the stored
 * password and the V16 send command, hands it to sendData, then turns a non-success status from
 * the reply into a NetScalesException carrying the code and its text. sendData resends, each time
 * with a fresh id, until a reply with the same id arrives or the time limit passes.
 */
package su.obvaza.netscales.shtrih;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.PLU;
import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.util.Utils;

public class Shtrih16NetScalesDriver extends ShtrihNetScalesDriver {

	private static final Logger log = LoggerFactory.getLogger(Shtrih16NetScalesDriver.class); 
	
	private int messageId = 0;
	
	public Shtrih16NetScalesDriver(int pingTimeout, int udpSocketTimeout, int udpSendTimeout, int removeAllPluSleep,
								   int removeAllPluTimeout, String host, Integer port, String password) {
		super(pingTimeout, udpSocketTimeout, udpSendTimeout, removeAllPluSleep, removeAllPluTimeout, host, port, password);
	}

	public Shtrih16NetScalesDriver(int pingTimeout, int udpSocketTimeout, int udpSendTimeout, int removeAllPluSleep,
								   int removeAllPluTimeout, String host, String password) {
		super(pingTimeout, udpSocketTimeout, udpSendTimeout, removeAllPluSleep, removeAllPluTimeout, host, password);
	}

	/**
	 * Ids cycle from 1 to 65535: after 65535 the counter resets to 0 and the pre-increment yields
	 * 1, so 0 is never sent.
	 */
	private int nextMessageId() {
	    if (messageId == 65535) {
	        messageId = 0;
        }
		return ++messageId;
	}
	
	private static int getMessageId(byte[] data) {
		return ShtrihPackage.parseMessageId(data);
	}
	

	private byte[] sendData(ShtrihPackage shtrihPackage, int soTimeout) throws ConnectionNetScalesException {
		
		checkConnection();

		// The deadline is fixed at entry; with soTimeout of zero or less the check below never
		// fires and the loop retries without limit.
		long time = System.currentTimeMillis() + soTimeout;
		int attempt = 1;
		byte[] response;
		while (true) {				
			if (soTimeout > 0 && System.currentTimeMillis() >= time) {
				// Attempt minus one is the number of attempts already made.
				log.error("Connection timeout error. attempts: {}", (attempt - 1));
				throw new ConnectionNetScalesException("Connection timeout exception");
			}
			
			try {
				// A new id on each attempt lets a late reply to an earlier attempt be told apart
				// from the current one.
				byte[] data = shtrihPackage
						.setMessageId(nextMessageId())
						.build();

				if (log.isDebugEnabled()) {
					log.debug("Write data, messageId={} (Attempt: {}): {}", messageId, attempt, Utils.byteArrayToHexString(data));
				}
				writeData(data);
				
				response = readData();
				int responseId = getMessageId(response);
				if (log.isDebugEnabled()) {
					log.debug("Read data, response messageId={} (Attempt: {}): {}", responseId, attempt, Utils.byteArrayToHexString(response, true));
				}
				// A reply with another id is discarded and the request is sent again with a new id
				// instead of reading further.
				if (responseId == messageId) {
					break;
				}
				
				if (log.isDebugEnabled()) {
					log.warn("Network UDP package collision. MessageId: actual={}, expected={}", responseId, messageId);
				}
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.warn("Timeout error. attempt: {}", attempt);
				}
			}
			++attempt;
		}

		return response;
	}

	/*
	 * Отправка PLU без составов.
	 */
	@Override
	public void sendPLUWithoutIngredients(PLU plu) throws NetScalesException {
		log.debug("Send PLU: {}", plu);
		
		int status;
		try {
			ShtrihPackage shtrihPackage = ShtrihPackage.create()
					.setPassword(password)
					.setBody(plu, ShtrihPackage.COMMAND_SEND_PLU_EX_V16);
			
			byte[] response = sendData(shtrihPackage, udpSendTimeout);
			status = getErrorCodeFromResponseData(response);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ConnectionNetScalesException(e.getMessage(), e);
		}
		
		// Any status other than SUCCESS becomes a NetScalesException with that code, so its
		// message reads as the code, " - " and the text from errorByCode.
		if (status != SUCCESS) {
			String errorMessage = errorByCode(status);
			log.error("Error sending PLU: {} - {}", status, errorMessage);
			throw new NetScalesException(status, errorMessage);
		}
	}
}

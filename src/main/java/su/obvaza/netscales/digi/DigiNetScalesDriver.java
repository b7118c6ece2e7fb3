/*
 * Drives DIGI scales over TCP. Each public operation builds one request with DigiPackage, sends it
 * with writeData, reads the reply with readData and turns the reply's first byte into a status.
 * Requests differ only in the two opcode bytes and the body, and single records are identified by
 * a 4-byte BCD number. Any IOException becomes ConnectionNetScalesException, and any status other
 * than SUCCESS becomes NetScalesException carrying the code and its text from errorByCode.
 * sendDate makes two exchanges in a row, first reading the scale info to learn its version,
 * because the date body layout depends on it.
 */
package su.obvaza.netscales.digi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.AbstractTCPNetScalesDriver;
import su.obvaza.netscales.Barcode;
import su.obvaza.netscales.Label;
import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.digi.DigiPackage.Version;
import su.obvaza.netscales.exception.ConnectionNetScalesException;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.exception.ReadFileNSException;
import su.obvaza.netscales.util.Utils;

/**
 * Драйвер весов DIGI
 * 
 * 
 */
public class DigiNetScalesDriver extends AbstractTCPNetScalesDriver {
	private static final Logger log = LoggerFactory.getLogger(DigiNetScalesDriver.class);

	/**
	 * Команда выполнена успешно
	 */
	public static final int SUCCESS = 0x06;

	/**
	 * Нет данных
	 */
	public static final int ERROR_DATA_NOT_EXISTS = 0xE2;

	/**
	 * Неизвестная ошибка
	 */
	public static final int ERROR_UNKNOWN = -1;

	/**
	 * Used only to format the date for the trace log; the bytes sent to the scale are built from a
	 * Calendar in DigiPackage.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm";

	/**
	 * @see AbstractTCPNetScalesDriver#AbstractTCPNetScalesDriver(int, int, int,
	 *      String, Integer)
	 */
	public DigiNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, String host, int port) {
		super(pingTimeout, socketSoTimeout, connectionTimeout, host, port);
	}

	/**
	 * @see AbstractTCPNetScalesDriver#AbstractTCPNetScalesDriver(int, int, int,
	 *      String)
	 */
	public DigiNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout, String host) {
		super(pingTimeout, socketSoTimeout, connectionTimeout, host);
	}

	/**
	 * @see AbstractTCPNetScalesDriver#AbstractTCPNetScalesDriver(int, int, int)
	 */
	public DigiNetScalesDriver(int pingTimeout, int socketSoTimeout, int connectionTimeout) {
		super(pingTimeout, socketSoTimeout, connectionTimeout);
	}

	@Override
	protected int getDefaultPort(String host) {
		try {
			InetAddress inetAddress = InetAddress.getByName(host);
			byte[] array = inetAddress.getAddress();
			return 2000 + (0xFF & array[3]);
		} catch (UnknownHostException e) {
			log.error(e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Вычисляет код ошибки по данным
	 * 
	 * @param responseData
	 * @return
	 * @throws ConnectionNetScalesException
	 */
	private static int getErrorCodeFromResponseData(byte[] responseData) throws ConnectionNetScalesException {
		// A missing or empty reply is treated as a connection failure, not as a scale error code.
		if (responseData == null || responseData.length == 0) {
			throw new ConnectionNetScalesException("Empty response");
		}
		// Only the first byte matters, read unsigned so that 0xE2 compares equal to
		// ERROR_DATA_NOT_EXISTS; any other value, for example 0x15, collapses to ERROR_UNKNOWN
		// (-1), so callers never see the raw byte.
		int errorCode = (0xFF & responseData[0]);
		if (errorCode != SUCCESS && errorCode != ERROR_DATA_NOT_EXISTS) {
			errorCode = ERROR_UNKNOWN;
		}
		return errorCode;
	}

	/**
	 * @see AbstractTCPNetScalesDriver#sendPLU(su.obvaza.netscales.PLU)
	 */
	@Override
	public void sendPLU(PLU plu) throws NetScalesException {
		log.trace("Send PLU: {} on {}:{}", plu, host, port);
		int status;
		try {
			// create() presets opcodes 0xF1 0x25; only the body is replaced, here by the record
			// from DigiPackage.createBody(PLU).
			byte[] request = DigiPackage.create().setBody(plu).build();
			writeData(request);
			byte[] response = readData();
			status = getErrorCodeFromResponseData(response);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ConnectionNetScalesException(e.getMessage(), e);
		}
		// ERROR_DATA_NOT_EXISTS also ends in an exception; only SUCCESS returns normally.
		if (status != SUCCESS) {
			String errorMessage = errorByCode(status);
			log.error("Error sending PLU: {} - {}", status, errorMessage);
			throw new NetScalesException(status, errorMessage);
		}
	}

	/**
	 * @see AbstractTCPNetScalesDriver#removePLU(su.obvaza.netscales.PLU)
	 */
	@Override
	public void removePLU(PLU plu) throws NetScalesException {
		log.trace("Remove PLU: {} on {}:{}", plu, host, port);
		int status;
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			// The body is just the PLU number as 4 BCD bytes; opcode0 0xF3 replaces 0xF1 while
			// opcode1 keeps the default 0x25 that sendPLU uses.
			bas.write(Utils.intToBCD(plu.getPluNumber(), 4));
			byte[] request = DigiPackage.create().setOpcode0((byte) 0xF3).setBody(bas.toByteArray()).build();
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

	/**
	 * @see AbstractTCPNetScalesDriver#removeAllPLU()
	 */
	@Override
	public void removeAllPLU() throws NetScalesException {
		log.trace("Remove All PLU on {}:{}", host, port);
		int status;
		try {
			// No body is set, so build() emits only the two opcode bytes, 0xF2 and the default
			// 0x25.
			byte[] request = DigiPackage.create().setOpcode0((byte) 0xF2).build();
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

	/**
	 * Определяет версию весов
	 * 
	 * @return
	 * @throws NetScalesException
	 */
	private Version getVersion() throws NetScalesException {
		try {
			byte[] body = Utils.createByteArray(4);
			// The info request uses opcodes 0xF7 0x4F and a 4-byte body from
			// Utils.createByteArray.
			byte[] request = DigiPackage.create().setOpcode0((byte) 0xF7).setOpcode1((byte) 0x4F).setBody(body).build();
			writeData(request);
			byte[] response = readData();
			// A reply of any length other than 0xB6 (182) bytes is rejected before parsing, which
			// also keeps parseInfo from throwing IllegalArgumentException; the status byte is not
			// checked on this path.
			if (response == null || response.length != 0xB6) {
				String msg = "Error reading model version";
				log.error(msg);
				throw new NetScalesException(msg);
			}
			Map<String, Object> info = DigiPackage.parseInfo(response);
			// parseInfo always stores a Version under this key, UNKNOWN for an unrecognised model
			// byte, so name() does not fail on a parsed reply.
			Version version = (Version) (info.get("version"));
			String versionName = version.name();
			log.debug("Scale model version: {}", versionName);
			return version;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ConnectionNetScalesException(e.getMessage(), e);
		}
	}

	@Override
	public String getModelVersion() throws NetScalesException {
		log.trace("Read model version on {}:{}", host, port);
		// Each call queries the scale again; the version is not cached.
		return getVersion().name();
	}

	/**
	 * @see AbstractTCPNetScalesDriver#sendBarcode(su.obvaza.netscales.Barcode)
	 */
	@Override
	public void sendBarcode(Barcode barcode) throws NetScalesException {
		throw new NotImplementedException("");
	}

	/**
	 * @see AbstractTCPNetScalesDriver#removeBarcode(su.obvaza.netscales.Barcode)
	 */
	@Override
	public void removeBarcode(Barcode barcode) throws NetScalesException {
		throw new NotImplementedException("");
	}

	/**
	 * @see AbstractTCPNetScalesDriver#sendShop(su.obvaza.netscales.Shop)
	 */
	@Override
	public void sendShop(Shop shop) throws NetScalesException {
		log.trace("Send Shop: {} on {}:{}", shop, host, port);
		int status;
		try {
			// Shops use opcode1 0x3D with the default opcode0 0xF1; removeShop pairs the same 0x3D
			// with 0xF3.
			byte[] request = DigiPackage.create().setOpcode1((byte) 0x3D).setBody(shop).build();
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

	/**
	 * @see AbstractTCPNetScalesDriver#removeShop(su.obvaza.netscales.Shop)
	 */
	@Override
	public void removeShop(Shop shop) throws NetScalesException {
		log.trace("Remove Shop: {} on {}:{}", shop, host, port);
		int status;
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			// Only the shop number is sent, in the same 4-byte BCD form that starts
			// createBody(Shop).
			bas.write(Utils.intToBCD(shop.getShopNumber(), 4));
			byte[] request = DigiPackage.create().setOpcode0((byte) 0xF3).setOpcode1((byte) 0x3D)
					.setBody(bas.toByteArray()).build();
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

	/**
	 * Отправляет этикетку на весы
	 * 
	 * @param data
	 *            Данные этикетки
	 * @throws NetScalesException 
	 */
	private void sendLabel(byte[] data) throws NetScalesException {
		int status;
		try {
			// Shared by both public sendLabel overloads: the given bytes become the whole body
			// under opcode1 0x34.
			byte[] request = DigiPackage.create().setOpcode1((byte) 0x34).setBody(data).build();
			writeData(request);
			byte[] response = readData();
			status = getErrorCodeFromResponseData(response);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ConnectionNetScalesException(e.getMessage(), e);
		}
		if (status != SUCCESS) {
			String errorMessage = errorByCode(status);
			log.error("Error sending Label: {} - {}", status, errorMessage);
			throw new NetScalesException(status, errorMessage);
		}
	}

	/**
	 * @see AbstractTCPNetScalesDriver#sendLabel(su.obvaza.netscales.Label)
	 */
	@Override
	public void sendLabel(Label label) throws NetScalesException {
		log.trace("Send Label: {} on {}:{}", label, host, port);
		// Заполняем все поля сообщения
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		try {
			// Номер этикетки
			bas.write(Utils.intToBCD(label.getLabelNumber(), 4));
			// The label's raw data follows the 4-byte BCD number unchanged; nothing here checks
			// its layout.
			bas.write(label.getData());
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			// A failure while assembling the body in memory surfaces as IllegalStateException, not
			// as a NetScalesException.
			throw new IllegalStateException(e.getMessage(), e);
		}

		sendLabel(bas.toByteArray());
	}

	/**
	 * @see AbstractTCPNetScalesDriver#sendLabel(java.lang.String)
	 */
	@Override
	public void sendLabel(String filePath) throws NetScalesException {
		log.trace("Send Label from file path: {} on {}:{}", filePath, host, port);
		String strData;
		try {
			File file = new File(filePath);
			// The file is read as UTF-8 text and must hold the hex form of the complete label
			// body.
			strData = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ReadFileNSException("Could not read file", e);
		}
		byte[] data;
		try {
			// Unlike sendLabel(Label), nothing is prepended, so the decoded bytes are sent as the
			// whole body; any exception from decoding, not only IOException, becomes
			// ReadFileNSException.
			data = Utils.hexStringToByteArray(strData);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ReadFileNSException("Incorrect label file format", e);
		}
		sendLabel(data);
	}

	/**
	 * @see AbstractTCPNetScalesDriver#removeLabel(su.obvaza.netscales.Label)
	 */
	@Override
	public void removeLabel(Label label) throws NetScalesException {
		log.trace("Remove Label: {} on {}:{}", label, host, port);
		int status;
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			bas.write(Utils.intToBCD(label.getLabelNumber(), 4));
			// Same 0xF3 delete opcode as removePLU and removeShop, with opcode1 0x34 as in
			// sendLabel.
			byte[] request = DigiPackage.create().setOpcode0((byte) 0xF3).setOpcode1((byte) 0x34)
					.setBody(bas.toByteArray()).build();
			writeData(request);
			byte[] response = readData();
			status = getErrorCodeFromResponseData(response);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ConnectionNetScalesException(e.getMessage(), e);
		}
		if (status != SUCCESS) {
			String errorMessage = errorByCode(status);
			log.error("Error removing Label: {} - {}", status, errorMessage);
			throw new NetScalesException(status, errorMessage);
		}
	}

	/**
	 * @see AbstractTCPNetScalesDriver#removeAllLabel()
	 */
	@Override
	public void removeAllLabel() throws NetScalesException {
		log.trace("Remove All Label on {}:{}", host, port);
		int status;
		try {
			// Bodyless like removeAllPLU, but under opcode1 0x34.
			byte[] request = DigiPackage.create().setOpcode0((byte) 0xF2).setOpcode1((byte) 0x34).build();
			writeData(request);
			byte[] response = readData();
			status = getErrorCodeFromResponseData(response);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new ConnectionNetScalesException(e.getMessage(), e);
		}
		if (status != SUCCESS) {
			String errorMessage = errorByCode(status);
			log.error("Error removing all Label: {} - {}", status, errorMessage);
			throw new NetScalesException(status, errorMessage);
		}
	}

	/**
	 * @see AbstractTCPNetScalesDriver#sendDate(Date)
	 */
	@Override
	public void sendDate(Date date) throws NetScalesException {
		// The formatted string only feeds the trace log.
		DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
		String formattedDate = dateFormat.format(date);
		log.trace("Send date/time: {} on {}:{}", formattedDate, host, port);
		int status;
		try {
			// getVersion runs a full exchange first on the same connection and must finish before
			// the date request is written; its Version is stored in the package so setBody(Date)
			// can choose the SM100 layout.
			DigiPackage dp = DigiPackage.create(getVersion());
			byte[] request = dp.setOpcode1((byte) 0x4E).setBody(date).build();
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
	 * @param errorCode 
	 * @return Описание ошибки
	 */
	public static String errorByCode(int errorCode) {
		// Only the two known codes have their own text; ERROR_UNKNOWN and any other value map to
		// "Unknown error".
		switch (errorCode) {
		case DigiNetScalesDriver.SUCCESS:
			return "OK";
		case DigiNetScalesDriver.ERROR_DATA_NOT_EXISTS:
			return "Error. Data is not exist";
		}
		return "Unknown error";
	}
}

/*
 * Builds and parses byte frames for a scale protocol whose command bytes, flags and field limits
 * are declared as constants. A caller configures an instance through the chained setters (password
 * first, since every body builder writes it after the command byte), then sets a body and
 * optionally a message id, and calls build() to get the framed bytes. The framed bytes are STX, a
 * length byte, the body, the message id and an LRC checksum. The static parse methods work the
 * other way, slicing fixed offsets out of a received body and handing the bytes to PLU, Mode or
 * State.
 */
package su.obvaza.netscales.shtrih;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static su.obvaza.netscales.util.Utils.byteArrayLeToInt;
import static su.obvaza.netscales.util.Utils.byteArrayToInt;
import static su.obvaza.netscales.util.Utils.createByteArray;
import static su.obvaza.netscales.util.Utils.int16ToBytes;
import static su.obvaza.netscales.util.Utils.int24ToBytes;
import static su.obvaza.netscales.util.Utils.int32ToBytes;
import static su.obvaza.netscales.util.Utils.int8ToByte;
import static su.obvaza.netscales.util.Utils.stringToBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.PLU;
import su.obvaza.netscales.PLUType;
import su.obvaza.netscales.util.Utils;

public class ShtrihPackage {
	
	private static final Logger log = LoggerFactory.getLogger(ShtrihPackage.class);

	public static final byte ENQ = 0x05; // Запрос перед отправкой сообщения
	public static final byte STX = 0x02; // Начало пакета
	public static final byte STE = 0x03; // Завершение пакета
	public static final byte ACK = 0x06; // Подтверждение протокола
	public static final byte NAK = 0x15; // Отрицание протокола
	public static final byte BUSY = 0x0B; // Устройство занято

	public static final byte COMMAND_GET_CURRENT_STATE	= 0x11; // 17
	public static final byte COMMAND_GET_CURRENT_MODE	= 0x12; // 18
	public static final byte COMMAND_REBOOT				= (byte) 0xB8; // 184
	public static final byte COMMAND_GET_MAX_LINES_MESSAGE = (byte) 0xD2; // 210
	public static final byte COMMAND_SEND_PLU 			= 0x50; // 80
	public static final byte COMMAND_SEND_PLU_EX 		= 0x57; // 87
	public static final byte COMMAND_SEND_PLU_EX_V16 	= 0x5C; // 92
	public static final byte COMMAND_SEND_MESSAGE		= 0x52; // 82
	public static final byte COMMAND_SEND_MESSAGE_V16	= 0x5D; // 93
	public static final byte COMMAND_SEND_BLOCK_PLU_EX	= 0x55; // 85
	public static final byte COMMAND_SEND_BLOCK_MESSAGE	= 0x59; // 89
	public static final byte COMMAND_READ_PLU			= 0x51; // 81
	public static final byte COMMAND_READ_PLU_EX		= 0x58; // 88
	public static final byte COMMAND_REMOVE_ALL_PLU		= 0x18; // 24
	public static final byte COMMAND_REMOVE_PLU			= 0x54; // 84
	public static final byte COMMAND_SEND_BARCODE_PREFIX = 0x77; // 119
	public static final byte COMMAND_SEND_DATE 			= 0x22; // 34
	public static final byte COMMAND_SEND_TIME 			= 0x21; // 33
	public static final byte COMMAND_CLEAR_SELECTED_PLU= 0x37; // 55

	public static final byte FLAG_PLU_WEIGHT			= 0x00;
	public static final byte FLAG_PLU_PIECE			= (byte) 0x80;
	public static final byte FLAG_PREFIX_GROUP			= 0x20;
	public static final byte FLAG_PREFIX_WP			= 0x30;
	public static final byte FLAG_BARCODE_FORMAT		= 0x70;
	
	/**
	 * Only MAX_LINES_BLOCK_MESSAGE and MAX_SYMBOLS_MESSAGE_LINE are applied in this class: the
	 * first caps the line count in getBody(Message), the second is the fixed width of each line's
	 * text.
	 */
	public final static int MAX_LINES_MESSAGE = 30;
	public final static int MAX_LINES_BLOCK_MESSAGE = 8;
	public final static int MAX_SYMBOLS_MESSAGE_LINE = 50;

	/**
	 * Written into every body after the command byte with width 4, so it must be set before any
	 * setBody or getBody call that builds a body.
	 */
	private String password;
	private byte[] body;
	/**
	 * Never null after create(), which sets it empty; build() dereferences it, so an instance made
	 * with new and no setMessageId call would fail with a NullPointerException.
	 */
	private byte[] messageId;
	
	/**
	 * Формирует пакет: STX, длина, тело, идентификатор сообщения и контрольная сумма LRC.
	 */
	private byte[] prepareDataToSend() throws IOException {
		// The length byte counts only the body and message id, not STX or the checksum byte, so a
		// one-byte body with a two-byte id gives length 3.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(STX);
		baos.write(Utils.int8ToByte(body.length + messageId.length));
		
		if(body.length > 0)
			baos.write(body);
		
		if(messageId.length > 0)
			baos.write(messageId);
		
		baos.write(getLRC());
		
		return baos.toByteArray();
	}
	
	/**
	 * The checksum covers the same bytes as the frame except the leading STX: the length byte,
	 * body and message id. It is rebuilt here rather than shared with prepareDataToSend, so both
	 * must change together if the frame layout changes.
	 */
	private byte getLRC(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(Utils.int8ToByte(body.length + messageId.length));
			
			if(body.length > 0)
				baos.write(body);
			
			if(messageId.length > 0)
				baos.write(messageId);
			
			return Utils.calculateLRC(baos.toByteArray());
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		
		return 0;
	}

    public ShtrihPackage setPassword(String password){
    	this.password = password;
    	return this;
    }
    
    public ShtrihPackage setBody(byte[] body){
    	this.body = body;
    	return this;
    }

    /**
     * The PLU overloads route to getBodyEx, so the older layout from getBody(PLU) is produced only
     * when that method is called directly.
     */
    public ShtrihPackage setBody(PLU plu) throws IOException{
    	this.body = getBodyEx(plu);
    	return this;
    }
    
    public ShtrihPackage setBody(PLU plu, byte command) throws IOException{
    	this.body = getBodyEx(plu, command);
    	return this;
    }

    public ShtrihPackage setBody(BarcodePrefix prefix) throws IOException{
    	this.body = getBody(prefix);
    	return this;
    }
    
    public ShtrihPackage setBody(Message message) throws IOException{
    	this.body = getBody(message);
    	return this;
    }

    public ShtrihPackage setBody(DateType type, Date date) throws IOException{
    	this.body = getBody(type, date);
    	return this;
    }

    public ShtrihPackage setMessageId(int messageId){
    	this.messageId = Utils.int16ToBytes(messageId);
    	return this;
    }
    
    public byte[] build() throws IOException {
    	return prepareDataToSend();
    }
    
    /**
     * Тело сообщения отправки товара, ADD_PLU
     */
	public byte[] getBody(PLU plu) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(COMMAND_SEND_PLU);
		baos.write(Utils.stringToBytes(password, 4));

		baos.write(Utils.int16ToBytes(plu.getPluNumber()));

		baos.write(Utils.int32ToBytes(plu.getTmcCode()));

		baos.write(Utils.stringToBytes(plu.getName(), 28));
		
		if(StringUtils.isNotEmpty(plu.getName2()))
			baos.write(Utils.stringToBytes(plu.getName2(), 28));
		else
			baos.write(Utils.createByteArray(28));

		baos.write(Utils.priceToByte(plu.getPrice()));

		baos.write(Utils.createByteArray(2));

		baos.write(Utils.createByteArray(2));

		if(plu.getPrefix() != null)
			baos.write(Utils.int16ToBytes(plu.getPrefix()));
		else
			baos.write(Utils.createByteArray(2));

		baos.write(Utils.createByteArray(2));

		baos.write(Utils.createByteArray(1));

		baos.write(Utils.createByteArray(4));

		return baos.toByteArray();
	}

	/**
	 * Encodes one PLU record without a command or password, so the same record is used both for a
	 * single send and for each entry of a block send. Label numbers and prefixes outside 0..99
	 * throw IllegalStateException before the record is complete.
	 */
	public static byte[] getPLUEx(PLU plu) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(int16ToBytes(plu.getPluNumber()));

		baos.write(int32ToBytes(plu.getTmcCode()));
		
		if(isNotEmpty(plu.getName()))
			baos.write(stringToBytes(plu.getName(), 28));
		else
			baos.write(createByteArray(28));

		if(isNotEmpty(plu.getName2()))
			baos.write(stringToBytes(plu.getName2(), 28));
		else
			baos.write(createByteArray(28));

		if(plu.getPrice() != null)
			baos.write(int24ToBytes(plu.getPrice().intValue()));
		else 
			baos.write(int24ToBytes(0));

		if(plu.getLabelNumber() != null){
			if(plu.getLabelNumber() < 0 || plu.getLabelNumber() > 99)
				throw new IllegalStateException("Label format number must be in the range [0..99]");
			// A label number from 1 to 15 is OR-ed into the low bits of 0x70: label 5 gives 0x75.
			// Label 0 or 16..99 leaves the plain 0x70.
			if(plu.getLabelNumber() < 1 || plu.getLabelNumber() > 15)
				baos.write(FLAG_BARCODE_FORMAT);
			else
				baos.write((byte) (FLAG_BARCODE_FORMAT | int8ToByte(plu.getLabelNumber())));
		} else 
			baos.write(FLAG_BARCODE_FORMAT);

		int sellByDate = plu.getSellByDate() != null ? plu.getSellByDate() : 0;
		baos.write(int16ToBytes(sellByDate));

		baos.write(createByteArray(2));

		byte flagPrefix;

		if(plu.getPrefix() != null){
			if(plu.getPrefix() < 0 || plu.getPrefix() > 99)
				throw new IllegalStateException("Prefix must be in the range [0..99]");
			
			flagPrefix = FLAG_PREFIX_GROUP;
			baos.write(int16ToBytes(plu.getPrefix()));
		} else {
			flagPrefix = FLAG_PREFIX_WP;

			baos.write(createByteArray(2));
		}
		
		// When ingredients are present, the PLU's own number is written as the reference;
		// otherwise the field is zeroed.
		if(StringUtils.isNotEmpty(plu.getIngredients()))
			baos.write(Utils.int16ToBytes(plu.getPluNumber()));
		else
			baos.write(createByteArray(2));

		byte flagPLU;
		
		if(plu.getPluType() == PLUType.PIECE)
			flagPLU = FLAG_PLU_PIECE;
		else
			flagPLU = FLAG_PLU_WEIGHT;

		// Combines the type flag and the prefix flag: a piece PLU with a prefix gives 0x80 | 0x20
		// = 0xA0, and a weight PLU without a prefix gives 0x00 | 0x30 = 0x30.
		baos.write((byte)(flagPLU | flagPrefix));

		baos.write(createByteArray(4));
		
		baos.write(createByteArray(3));

		return baos.toByteArray();
	}

	/**
     * Тело сообщения отправки товара, ADD_PLU
     */
	public byte[] getBodyEx(PLU plu) throws IOException {
		return getBodyEx(plu, COMMAND_SEND_PLU_EX);
	}

	/**
     * Тело сообщения отправки товара, ADD_PLU
     */
	public byte[] getBodyEx(PLU plu, byte command) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(command);
		
		baos.write(stringToBytes(password, 4));
		
		baos.write(getPLUEx(plu));

		return baos.toByteArray();
	}
	
	/**
	 * Block form: the command byte, the password, a single count byte from the list size, then the
	 * records back to back in list order.
	 */
	public byte[] getBodyEx(List<PLU> plus) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(COMMAND_SEND_BLOCK_PLU_EX);
		
		baos.write(stringToBytes(password, 4));
		
		baos.write(int8ToByte(plus.size()));
		
		for(PLU plu : plus)
			baos.write(getPLUEx(plu));

		return baos.toByteArray();
	}
	
	/**
     * Тело сообщения добавления префикса 
     */
	public byte[] getBody(BarcodePrefix prefix) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(COMMAND_SEND_BARCODE_PREFIX);
		
		baos.write(stringToBytes(password, 4));

		// The type byte is the enum value minus one, and 0 when the type is null. The prefix
		// itself is mandatory and limited to 0..99.
		if(prefix.getPluType() != null)
			baos.write(Utils.int8ToByte(prefix.getPluType().getValue() - 1));
		else
			baos.write(0);
		
		if(prefix.getPrefix() != null){
			if(prefix.getPrefix() < 0 || prefix.getPrefix() > 99)
				throw new IllegalStateException("Prefix must be in the range [0..99]");
			
			baos.write(int8ToByte(prefix.getPrefix()));
		} else
			throw new IllegalStateException("Prefix can't be null");
		
		return baos.toByteArray();
	}
	
	/**
     * Тело сообщения отправки сообщения которое будет выведено на экраны весов и печататься на этикетках
     */
	public byte[] getBody(Message message) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(COMMAND_SEND_BLOCK_MESSAGE);
		
		baos.write(stringToBytes(password, 4));
		
		// More than MAX_LINES_BLOCK_MESSAGE lines (8) is rejected. Each line then takes the 2-byte
		// message number, a 1-byte line key and 50 bytes of text, with an empty text sent as 50
		// zero bytes.
		int countLinesInBlock = message.getLines().size();
		
		if(countLinesInBlock > ShtrihPackage.MAX_LINES_BLOCK_MESSAGE)
			throw new IllegalStateException("Count lines in block message must be less or equal " + MAX_LINES_BLOCK_MESSAGE);
		
		baos.write(int8ToByte(countLinesInBlock));
		
		byte[] number = Utils.int16ToBytes(message.getNumber());
		
		// Lines go out in the map's iteration order; the key, not the position, tells the device
		// which line it is.
		for(Map.Entry<Integer, String> line : message.getLines().entrySet()){
			baos.write(number);
			baos.write(int8ToByte(line.getKey()));

			if(StringUtils.isEmpty(line.getValue()))
				baos.write(createByteArray(ShtrihPackage.MAX_SYMBOLS_MESSAGE_LINE));
			else
				baos.write(stringToBytes(line.getValue(), ShtrihPackage.MAX_SYMBOLS_MESSAGE_LINE));
		}
		
		return baos.toByteArray();
	}
	
	/**
     * Тело сообщения установки даты или времени на весах
     */
	public byte[] getBody(DateType type, Date date) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// A type that is neither DATE nor TIME, including null, writes no command byte and no
		// fields, leaving only the password in the body.
		if(DateType.DATE == type)
			baos.write(ShtrihPackage.COMMAND_SEND_DATE);
		else if(DateType.TIME == type)
			baos.write(ShtrihPackage.COMMAND_SEND_TIME);
		
		baos.write(stringToBytes(password, 4));
		
		// Fields come from the default time zone's calendar. The month is shifted from Calendar's
		// zero-based value, so January is sent as 1, and the year is reduced modulo 100.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		if(DateType.DATE == type){
			baos.write(int8ToByte(cal.get(Calendar.DAY_OF_MONTH)));

			baos.write(int8ToByte(cal.get(Calendar.MONTH) + 1));

			baos.write(int8ToByte(cal.get(Calendar.YEAR) % 100));
		} else if(DateType.TIME == type){
			baos.write(int8ToByte(cal.get(Calendar.HOUR_OF_DAY)));

			baos.write(int8ToByte(cal.get(Calendar.MINUTE)));
			
			baos.write(int8ToByte(cal.get(Calendar.SECOND)));
		}
		
		return baos.toByteArray();
	}
	
	// ------------------------------------------------ PARSE DATA -------------------------------------------------------
	
	public static PLU parsePLU(byte[] body) throws IOException {
		PLU plu = new PLU();

		int offset = 3;
		
		byte[] tmcCode = new byte[4];
		System.arraycopy(body, offset + 1, tmcCode, 0, 4);
		plu.setTmcCode(byteArrayToInt(tmcCode));
		
		byte[] name1 = new byte[28];
		System.arraycopy(body, offset + 5, name1, 0, 28);
		plu.setName(new String(name1, "cp1251").trim());

		byte[] name2 = new byte[28];
		System.arraycopy(body, offset + 33, name2, 0, 28);
		plu.setName2(new String(name2, "cp1251").trim());

		log.debug("Result : {}", plu);
		
		return plu;
	}
	
	public static Mode parseMode(byte[] body){
		byte[] mode = new byte[3];
		System.arraycopy(body, 4, mode, 0, 3);
		return Mode.parseMode(mode);
	}
	
	/**
	 * Copies 74 bytes starting at index 2, exactly the length State.parseState requires, so the
	 * body must be at least 76 bytes long.
	 */
	public static State parseState(byte[] body){
		byte[] state = new byte[74];
		System.arraycopy(body, 2, state, 0, 74);
		return State.parseState(state);
	}
	
	/**
	 * Reads the id as a little-endian value from bytes 4 and 5, hence the minimum of six bytes.
	 */
	public static int parseMessageId(byte[] data){
		if(data != null && data.length >= 6){
			byte[] messageId = new byte[2];
			
			System.arraycopy(data, 4, messageId, 0, 2);
			
			return byteArrayLeToInt(messageId);
		} else 
			throw new IllegalArgumentException("Data must be length 6 bytes or great");
	}
	
	public final static ShtrihPackage create(byte[] body){
		ShtrihPackage shtrihPackage = new ShtrihPackage();
		
		shtrihPackage.body = body;
		// An empty id lets build() work without setMessageId; the frame then holds only the body.
		shtrihPackage.messageId = new byte[0];
		
		return shtrihPackage;
	}

	public final static ShtrihPackage create(byte body){
		return create(new byte[]{body});
	}

	public final static ShtrihPackage create(){
		// An empty body still frames correctly: STX, length 0 and a checksum over that single
		// length byte.
		return create(new byte[]{});
	}
}

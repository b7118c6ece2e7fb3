/*
 * Builds byte requests for the DIGI scale protocol and decodes the scale's info reply. create()
 * returns a builder preset to opcodes 0xF1 0x25 with an empty body; callers override either
 * opcode, set a body from raw bytes or from a PLU, Shop or Date, and build() concatenates opcode0,
 * opcode1 and body. The version passed to create() is used only by setBody(Date), so it has to be
 * chosen at creation. parseInfo maps the model byte of a 182-byte info reply to a Version.
 */
package su.obvaza.netscales.digi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.netscales.PLU;
import su.obvaza.netscales.Shop;
import su.obvaza.netscales.util.Utils;

/**
 * Класс работы с протоколом взаимодействия DIGI
 * 
 *
 */
public class DigiPackage {

	/**
	 * UNKNOWN is both the default from create() and the fallback in parseInfo; only SM100 changes
	 * a body layout in this class.
	 */
	public static enum Version {
		SM90, SM100, SM300, SM500, UNKNOWN;
	}

	private static final byte STATUS1_BYTE1_WEIGHT = 0x50;
	private static final byte STATUS1_BYTE1_PIECE = 0x51;
	/**
	 * -128 is the byte 0x80 written as a signed Java byte.
	 */
	private static final byte STATUS1_BYTE2 = -128;
	private static final byte[] STATUS2 = { 0x0D, 0x20, 0x00 };
	private static final byte FONT_SIZE = 4;
	private static final byte LABEL1 = 0x0A;
	private static final byte BARCODE = 0x05;
	private static final byte BARCODE_14DIGIT_WEIGHT = 0x01;
	private static final byte BARCODE_14DIGIT_PIECE = 0x02;
	private static final byte PREFIX = 0x22;
	private static final byte TERMINATOR1 = 0x0D;
	private static final byte TERMINATOR2 = 0x0C;
	private static final byte END = 0x00;
	/**
	 * cp866 encodes one byte per character, so for characters it covers, the String.length()
	 * written into each length field matches the encoded text.
	 */
	private static final String CHARSET = "cp866";

	private byte opcode0;
	private byte opcode1;
	private byte[] body;
	/**
	 * Set only by create(version) and read only by setBody(Date).
	 */
	private Version version;

	/**
	 * The frame is opcode0, opcode1 and the body with nothing added; the one length byte present
	 * is written into the body by createBody.
	 */
	private byte[] prepareDataToSend() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(opcode0);
		baos.write(opcode1);
		baos.write(body);
		return baos.toByteArray();
	}

	public byte getOpcode0() {
		return opcode0;
	}

	public DigiPackage setOpcode0(byte opcode0) {
		this.opcode0 = opcode0;
		return this;
	}

	public byte getOpcode1() {
		return opcode1;
	}

	public DigiPackage setOpcode1(byte opcode1) {
		this.opcode1 = opcode1;
		return this;
	}

	public byte[] getBody() {
		return body;
	}

	public DigiPackage setBody(byte[] body) {
		this.body = body;
		return this;
	}

	public DigiPackage setBody(PLU plu) throws IOException {
		this.body = createBody(plu);
		return this;
	}

	public DigiPackage setBody(Shop shop) throws IOException {
		this.body = createBody(shop);
		return this;
	}

	/**
	 * Uses the version fixed at creation; after plain create() it is UNKNOWN, so the SM100 layout
	 * is not chosen.
	 */
	public DigiPackage setBody(Date date) throws IOException {
		this.body = createBody(this.version, date);
		return this;
	}

	public byte[] build() throws IOException {
		return prepareDataToSend();
	}

	public static byte[] createBody(PLU plu) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Номер PLU
		baos.write(Utils.intToBCD(plu.getPluNumber(), 4));
		// Пустая секция
		baos.write(new byte[] { 0x00, 0x00 });
		// Первый байт поля status1
		byte digit14;
		// PIECE and CALCULATE share the piece status byte and 14-digit flag; WEIGHT and any other
		// type fall to the weight values.
		switch (plu.getPluType()) {
		case PIECE:
		case CALCULATE:
			// Штучное
			baos.write(STATUS1_BYTE1_PIECE);
			digit14 = BARCODE_14DIGIT_PIECE;
			break;
		case WEIGHT:
		default:
			// Весовое
			baos.write(STATUS1_BYTE1_WEIGHT);
			digit14 = BARCODE_14DIGIT_WEIGHT;
			break;
		}
		// Второй байт поля status1
		baos.write(STATUS1_BYTE2);
		// Поле status2
		baos.write(STATUS2);
		// Цена в копейках
		int price = plu.getPrice().intValue();
		// intValue drops any fraction, so the price must already be in the smallest unit, e.g.
		// 12.50 passed as 1250.
		baos.write(Utils.intToBCD(price, 4));
		// Номер этикетки
		if (plu.getLabelNumber() != null) {
			// An out-of-range label number aborts building the body; a null one falls back to
			// LABEL1.
			if (plu.getLabelNumber().intValue() < 0 || plu.getLabelNumber().intValue() > 99) {
				throw new IllegalStateException("Number label format must be in the range [0..99]");
			}
			baos.write(Utils.int8ToByte(plu.getLabelNumber().intValue()));
		} else {
			baos.write(LABEL1);
		}
		// Поле BARCODE
		baos.write(BARCODE);
		if (plu.getPrefix() != null) {
			if (plu.getPrefix().intValue() < 0 || plu.getPrefix().intValue() > 99) {
				throw new IllegalStateException("Prefix must be in the range [0..99]");
			}
			// The prefix is limited to 0..99 and converted by Utils.hexIntToByte; a null prefix
			// uses PREFIX.
			baos.write(Utils.hexIntToByte(plu.getPrefix().intValue()));
		} else {
			baos.write(PREFIX);
		}
		// Штрихкод код тмц
		byte[] barcode = new byte[5];
		Arrays.fill(barcode, (byte) 0x00);
		// The TMC code is multiplied by 10 and packed into the first 3 of the 5 barcode bytes, the
		// last 2 staying zero; e.g. 12345 becomes 123450, six digits, which is exactly what 3 BCD
		// bytes hold at two digits each.
		byte[] tmcCode = Utils.intToBCD(plu.getTmcCode() * 10, 3);
		System.arraycopy(tmcCode, 0, barcode, 0, 3);
		baos.write(barcode);
		// Поле BARCODE_14DIGIT
		baos.write(digit14);
		// Поле FONT_SIZE
		baos.write(FONT_SIZE);
		// Поле размер строки 1
		baos.write(Utils.int8ToByte(plu.getName().length()));
		// Поле строка 1
		baos.write(Utils.stringToBytes(plu.getName(), CHARSET));
		// The first name line is always written; the second, with its separating TERMINATOR1, only
		// when name2 is non-empty.
		if (StringUtils.isNotEmpty(plu.getName2())) {
			// Поле терминатор
			baos.write(TERMINATOR1);
			// Поле FONT_SIZE
			baos.write(FONT_SIZE);
			// Поле размер строки 2
			baos.write(Utils.int8ToByte(plu.getName2().length()));
			// Поле строка 2
			baos.write(Utils.stringToBytes(plu.getName2(), CHARSET));
		}
		// Поле терминатор 2
		baos.write(TERMINATOR2);
		// Поле END
		baos.write(END);
		// Byte 5, the second of the two empty bytes after the PLU number, is overwritten with the
		// total body length, so it can only be patched once everything else is written; a single
		// byte holds it.
		byte[] data = baos.toByteArray();
		// Размер хвоста команды
		data[5] = Utils.int8ToByte(data.length);
		return data;
	}

	public static byte[] createBody(Shop shop) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Номер магазина
		baos.write(Utils.intToBCD(shop.getShopNumber(), 4));
		// Пустая секция
		baos.write(new byte[] { 0x00, 0x00 });
		// Two more bytes from Utils.createByteArray follow the empty section; byte 5 is again
		// patched with the total length at the end.
		baos.write(Utils.createByteArray(2));
		// TERMINATOR1 goes only between lines, never before the first.
		boolean lineWritten = false;
		// Name, address and phone are each optional; an all-empty shop still gets the header,
		// TERMINATOR2 and END.
		if (StringUtils.isNotEmpty(shop.getName())) {
			// Поле FONT_SIZE
			baos.write(FONT_SIZE);
			// Поле размер строки 1
			baos.write(Utils.int8ToByte(shop.getName().length()));
			// Поле строка 1
			baos.write(Utils.stringToBytes(shop.getName(), CHARSET));
			lineWritten = true;
		}
		if (StringUtils.isNotEmpty(shop.getAddress())) {
			if (lineWritten) {
				// Поле терминатор
				baos.write(TERMINATOR1);
			}
			// Поле FONT_SIZE
			baos.write(FONT_SIZE);
			// Поле размер строки 2
			baos.write(Utils.int8ToByte(shop.getAddress().length()));
			// Поле строка 2
			baos.write(Utils.stringToBytes(shop.getAddress(), CHARSET));
			lineWritten = true;
		}
		// The phone is the last line, so it has no need to set lineWritten.
		if (StringUtils.isNotEmpty(shop.getPhoneNumber())) {
			if (lineWritten) {
				// Поле терминатор
				baos.write(TERMINATOR1);
			}
			// Поле FONT_SIZE
			baos.write(FONT_SIZE);
			// Поле размер строки 3
			baos.write(Utils.int8ToByte(shop.getPhoneNumber().length()));
			// Поле строка 3
			baos.write(Utils.stringToBytes(shop.getPhoneNumber(), CHARSET));
		}
		// Поле терминатор 2
		baos.write(TERMINATOR2);
		// Поле END
		baos.write(END);
		byte[] data = baos.toByteArray();
		// Размер хвоста команды
		data[5] = Utils.int8ToByte(data.length);
		return data;
	}

	public static byte[] createBody(Version version, Date date) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The body opens with 3 bytes from Utils.createByteArray and then 0xFF 0x00; for SM100,
		// 0x0E 0x00 are inserted before the date, shifting every later byte by two.
		baos.write(Utils.createByteArray(3));
		// X'FF' устанавливает следующие клавиши:<LF/NL> - сбросить ввод;
		// <Num/Ent> - запомнить дату;<Esc> - отменить ввод; <Ins> - не
		// менять дату.
		baos.write((byte) 0xFF);
		baos.write((byte) 0x00);
		if (Version.SM100 == version) {
			baos.write((byte) 0x0E);
			baos.write((byte) 0x00);
		}
		// Calendar.getInstance uses the default time zone, so the fields sent are local wall-clock
		// values.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Дата
		baos.write(Utils.intToBCD(cal.get(Calendar.DAY_OF_MONTH), 1));
		// Месяц(нумерация с 0)
		baos.write(Utils.intToBCD(cal.get(Calendar.MONTH) + 1, 1));
		// Год
		baos.write(Utils.intToBCD(cal.get(Calendar.YEAR) % 100, 1));
		// Two bytes from Utils.createByteArray separate the date from the time; day, month and
		// year take one BCD byte each, the year reduced by % 100 to two digits, and seconds are
		// not sent.
		baos.write(Utils.createByteArray(2));
		// Часы
		baos.write(Utils.intToBCD(cal.get(Calendar.HOUR_OF_DAY), 1));
		// Минуты
		baos.write(Utils.intToBCD(cal.get(Calendar.MINUTE), 1));
		return baos.toByteArray();
	}

	/**
	 * Создаёт объект заголовка пакета для обмена по протоколу DIGI
	 * 
	 * @return
	 */
	public static final DigiPackage create() {
		// With no version given, a Date body built from this package takes the non-SM100 layout.
		return create(Version.UNKNOWN);
	}
	
	public static final DigiPackage create(Version version) {
		DigiPackage digiPackage = new DigiPackage();
		digiPackage.opcode0 = (byte) 0xF1;
		digiPackage.opcode1 = (byte) 0x25;
		digiPackage.body = new byte[] {};
		digiPackage.version = version;
		return digiPackage;
	}

	/**
	 * Only the model byte at index 85 is decoded, and the map has a single "version" entry.
	 */
	public static final Map<String, Object> parseInfo(byte[] info) {
		final byte V_SM90_A = 0x00;
		final byte V_SM90_B = 0x01;
		final byte V_SM90_C = 0x03;
		final byte V_SM100_I = 0x10;
		final byte V_SM100 = 0x11;
		final byte V_SM300 = 0x05;
		final byte V_SM500_A = 0x02;
		final byte V_SM500_B = 0x04;

		// 0xB6 is 182; DigiNetScalesDriver checks the same length before calling, so this check
		// applies to other callers.
		if (info == null || info.length != 0xB6) {
			throw new IllegalArgumentException("Info must be 182 bytes");
		}

		Map<String, Object> map = new HashMap<>();
		Version version;

		// Байт модели весов
		switch (info[85]) {
		case V_SM90_A:
		case V_SM90_B:
		case V_SM90_C:
			version = Version.SM90;
			break;
		case V_SM100_I:
		case V_SM100:
			version = Version.SM100;
			break;
		case V_SM300:
			version = Version.SM300;
			break;
		case V_SM500_A:
		case V_SM500_B:
			version = Version.SM500;
			break;
		// Any model byte not listed above yields UNKNOWN rather than an error.
		default:
			version = Version.UNKNOWN;
		}

		map.put("version", version);

		return map;
	}

}

package su.obvaza.netscales.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for the scale data format. Multi-byte integers are written little-endian, low
 * byte first.
 */
public class Utils {

    /**
     * Cтандартная кодировка данных между весами и ПК
     */
    public static final String DEFAULT_ENCODING = "cp1251";

    /**
     * Static helpers only, no instances.
     */
    private Utils() {
    }

    /**
     * Конвертация стоимости в коп. в масиив из 4 byte
     *
     * @param price стоимость в коп.
     * @return массив из 4х byte
     */
    public static byte[] priceToByte(BigDecimal price) {
        // Цена в коп. в int
        int result = price.intValue();

        // Разбиение int на 4 byte
        return new byte[]{
                (byte) ((0xFF) & (result)),
                (byte) ((0xFF) & (result >> 8)),
                (byte) ((0xFF) & (result >> 16)),
                (byte) ((0xFF) & (result >> 24)),
        };
    }

    /**
     * Конвертация кол-ва товара
     *
     * @param quantity кол-во товара
     * @return массив из 2х byte
     */
    public static byte[] quantityToByte(BigDecimal quantity) {
        // Кол-во товара x 100
        int result = quantity.multiply(new BigDecimal("100")).intValue();

        // Разбиение int на 2 byte
        return new byte[]{
                (byte) ((0xFF) & (result)),
                (byte) ((0xFF) & (result >> 8)),
        };
    }

    /**
     * int8 в byte
     */
    public static byte int8ToByte(int arg) {
        // Only the low 8 bits are kept: 256 gives 0, -1 gives 0xFF.
        return (byte) (0xFF & arg);
    }

    /**
     * int16 в byte[]
     */
    public static byte[] int16ToBytes(int arg) {
        // Low byte first; bits above 16 are dropped.
        return new byte[]{
                (byte) ((0xFF) & (arg)),
                (byte) ((0xFF) & (arg >> 8)),
        };
    }

    /**
     * int24 в byte[]
     */
    public static byte[] int24ToBytes(int arg) {
        // Low byte first; bits above 24 are dropped.
        return new byte[]{
                (byte) ((0xFF) & (arg)),
                (byte) ((0xFF) & (arg >> 8)),
                (byte) ((0xFF) & (arg >> 16)),
        };
    }

    /**
     * int32 в byte[]
     */
    public static byte[] int32ToBytes(int arg) {
        // Разбиение int на 4 byte
        return new byte[]{
                (byte) ((0xFF) & (arg)),
                (byte) ((0xFF) & (arg >> 8)),
                (byte) ((0xFF) & (arg >> 16)),
                (byte) ((0xFF) & (arg >> 24)),
        };
    }

    /**
     * String в byte[]
     * с кодировкой CP1251
     */
    public static byte[] stringToBytes(String str) {
        return stringToBytes(str, DEFAULT_ENCODING);
    }

    /**
     * String в byte[]
     * с кодировкой CP1251
     */
    public static byte[] stringToBytes(String str, int length) {
        return stringToBytes(str, DEFAULT_ENCODING, length);
    }

    /**
     * String в byte[]
     */
    public static byte[] stringToBytes(String str, String charset) {

        // Null or empty input throws, so the padded variants never return an array built from
        // empty input.
        if (StringUtils.isEmpty(str)) {
            throw new IllegalArgumentException("String can't be empty");
        }

        // An unknown charset name throws. Unmappable characters get the charset's replacement
        // bytes.
        return str.getBytes(Charset.forName(charset));
    }

    /**
     * String в byte[]
     * если длина массива byte[] больше length,
     * байты свыше length игнорируются.
     * Если byte[] меньше length - byte[] дополняется нулями
     *
     * @param str     строка
     * @param charset кодировка
     * @param length  длина итогового массива byte[]
     */
    public static byte[] stringToBytes(String str, String charset, int length) {
        byte[] bytes = stringToBytes(str, charset);
        byte[] result = createByteArray(length);
        // In cp1251 each character is one byte, so length counts characters.
        System.arraycopy(bytes, 0, result, 0, Math.min(bytes.length, result.length));
        return result;
    }


    /**
     * Создание byte[] заданной длины
     * заполненной заданными данными
     *
     * @param length   длина массива
     * @param fillData значение для заполнения
     * @return byte[] заданной длины,
     * заполненный fillData
     */
    public static byte[] createByteArray(int length, byte fillData) {
        // A negative length throws NegativeArraySizeException.
        byte[] result = new byte[length];
        Arrays.fill(result, fillData);
        return result;
    }

    /**
     * Создание byte[] заданной длины
     * заполненной нулями
     *
     * @param length длина массива
     * @return byte[] заданной длины
     * * заполненной нулями
     */
    public static byte[] createByteArray(int length) {
        return createByteArray(length, (byte) 0);
    }

    /**
     * byte[] в int
     */
    public static int byteArrayToInt(byte[] array) {
        if (array.length > 4) {
            throw new IllegalStateException("Can't convert to int");
        }

        int result = 0;
        for (int i = array.length - 1; i >= 0; --i) {
            // An empty array gives 0. Arrays longer than 4 bytes are rejected.
            result |= ((0xFF) & array[i]) << 8 * i;
        }
        return result;
    }

    /**
     * Конвертирует массив байт в int Little endian
     *
     * @param array Массив байт
     * @return Результат конвертации
     */
    public static int byteArrayLeToInt(byte[] array) {
        // Empty arrays are rejected too, unlike byteArrayToInt.
        if (array.length < 1 || array.length > 4) {
            throw new IllegalStateException("Can't convert to int");
        }

        ByteBuffer bb;
        // Shorter input goes into the first, low-order bytes of a zeroed buffer, so the missing
        // high bytes read as 0. For example, {0x34, 0x12} gives 0x1234 = 4660.
        if (array.length < 4) {
            byte[] buffer = new byte[4];
            Arrays.fill(buffer, (byte) 0);
            System.arraycopy(array, 0, buffer, 0, array.length);
            bb = ByteBuffer.wrap(buffer);
        } else {
            bb = ByteBuffer.wrap(array);
        }
        // A wrapped buffer starts big-endian, so the order must be set before getInt.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * byte в int
     */
    public static int byteToInt(byte value) {
        // Gives the unsigned value, 0..255.
        return (0xFF) & value;
    }

    /**
     * Преобразование int в BCD код
     */
    public static byte[] intToBCD(int value, int size) {
        byte[] result = new byte[size];
        int sourceValue = value;

        int t;
        // Fills from the last byte toward the first, two decimal digits per byte. Digits that do
        // not fit in size are dropped, and zero or a negative value leaves all bytes 0. For
        // example, 1234 with size 3 gives {0x00, 0x12, 0x34}.
        for (int i = size - 1; i >= 0 && sourceValue > 0; sourceValue /= 100, --i) {
            t = sourceValue % 100;

            // The tens digit goes in the high nibble and the units digit in the low nibble.
            result[i] = (byte) (((0xFF) & ((t / 10) << 4)) | t % 10);
        }

        return result;
    }

    /**
     * byte[] в hex строку
     */
    public static String byteArrayToHexString(byte[] data) {
        return byteArrayToHexString(data, false);
    }

    /**
     * byte[] в hex строку
     *
     * @param trim удалять хвостовые нулевые данные из массива byte[]
     */
    public static String byteArrayToHexString(byte[] data, boolean trim) {
        String str;
        StringBuilder builder = new StringBuilder();

        // Конечный адрес конвертируемого массива
        int n = data.length;

        // Поиск реальной длинны массива byte[] без 
        // хвостовых нулей
        if (trim) {
            // Поиск с конца массива первого не нулевого 
            // значения
            for (int i = data.length - 1; i >= 0; --i) {
                if (data[i] != 0) {
                    // Keeps one trailing zero byte after the last non-zero one, e.g. {01, 00, 00}
                    // gives "01 00". An all-zero array is not trimmed at all.
                    n = i + 2; // захватим ещё один байт
                    break;
                }
            }

            // Захваченный лишний байт не должен выходить за границу массива
            n = Math.min(n, data.length);
        }

        // Разбиение массива на ячейки по 1 байту 
        // и запись таких данных в формате HEX строки
        // {00, 00, 00, 00} -> 00 00 00 00
        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                builder.append(' ');
            }

            // Приведение байта в HEX формат и проверка что бы байт был в формате 00.
            // Напр.: вместо A пишем 0A
            str = String.format("%X", data[i]);
            // A negative byte is formatted as its unsigned value (2^8 is added), so it always has
            // two digits. Only 0x00–0x0F need the padding.
            if (str.length() == 1) {
                builder.append('0');
            }

            builder.append(str);
        }

        return builder.toString();
    }

    /**
     * byte[] в String, каждый байт приводится к char напрямую
     */
    public static String byteArrayToString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; ++i) {
            // The cast sign-extends, so bytes 0x80–0xFF become U+FF80–U+FFFF rather than cp1251
            // letters.
            builder.append((char) data[i]);
        }
        return builder.toString();
    }


    /**
     * hex строка в byte[]
     */
    public static byte[] hexStringToByteArray(String strData) {

        // An empty string gives an empty array.
        if ((strData.length() % 2) != 0) {
            throw new IllegalArgumentException("Input string must contain an even number of characters");
        }

        final byte[] result = new byte[strData.length() / 2];
        final char enc[] = strData.toCharArray();

        for (int i = 0; i < enc.length; i += 2) {

            StringBuilder cur = new StringBuilder(2);
            cur.append(enc[i]).append(enc[i + 1]);
            // Non-hex characters throw NumberFormatException. Values 0x80–0xFF wrap to negative
            // bytes.
            result[i / 2] = (byte) Integer.parseInt(cur.toString(), 16);
        }

        return result;
    }

    /**
     * Формирование единого числа из префикса, дополненного нулями слева до prefixSize,
     * и кода товара, дополненного нулями слева до tmcCodeSize
     *
     * @param prefix       префикс
     * @param prefixSize   размер префикса
     * @param tmcCode      код товара
     * @param tmcCodeSize значение для заполенения кода товара нулями вначало( длина
     *                     кода товара до которого будет происходить дополнение 0)
     * @throws IllegalStateException
     */
    public static int prefixAndTmcCode(int prefix, int prefixSize, int tmcCode, int tmcCodeSize) {

        String prefixStr = String.valueOf(prefix);
        String tmcCodeStr = String.valueOf(tmcCode);

        if ((prefixSize > 0) && (prefixStr.length() > prefixSize)) {
            throw new IllegalStateException("prefix length must less or equal prefixSize");
        }

        if (tmcCodeStr.length() > tmcCodeSize) {
            throw new IllegalStateException("tmcCode length must less or equal tmcCodeSize");
        }

        StringBuilder builder = new StringBuilder();

        // A prefixSize of 0 or less leaves out the prefix entirely. For example, prefix 21 with
        // size 2 and code 345 with size 5 gives 2100345.
        if (prefixSize > 0) {
            for (int i = 0; i < (prefixSize - prefixStr.length()); ++i) {
                builder.append(0);
            }
            builder.append(prefix);
        }

        for (int i = 0; i < (tmcCodeSize - tmcCodeStr.length()); ++i) {
            builder.append(0);
        }

        builder.append(tmcCode);

        // Leading zeros of the prefix are lost in the int. More than Integer.MAX_VALUE throws
        // NumberFormatException.
        return Integer.parseInt(builder.toString());
    }

    /**
     * Десятичная запись числа, прочитанная как hex, в byte
     */
    public static byte hexIntToByte(int value) {
        // The decimal digits are read as hex, so 25 gives 0x25 = 37. Only the low 8 bits are kept,
        // so 100 (0x100) gives 0.
        return (new BigInteger(String.valueOf(value), 16))
                .byteValue();
    }


    /**
     * Расчет контрольной суммы для данных протокола
     *
     * @param data данные
     * @return контрольная сумма
     */
    public static byte calculateLRC(byte[] data) {
        byte cs = 0;
        for (int i = 0; i < data.length; i++) {
            // XOR of all bytes. An empty array gives 0.
            cs ^= (data[i] & 0xFF);
        }
        return cs;
    }

    /**
     * Возвращает бит который стоит в позиции position
     *
     * @param value    байт в котором проверяем бит
     * @param position позиция бита которую проверяем, диапазон от 0 - 7
     * @return (value & 0xFF) & (1 << position)
     */
    public static int getBit(byte value, int position) {
        if (position < 0 || position > 7) {
            throw new IllegalArgumentException("Position must be range [0..7]");
        }
        // Returns the mask value, not 0/1; for example, a set bit 3 gives 8.
        return (value & 0xFF) & (1 << position);
    }

    /**
     * Проверяет стоит ли в позиции position бит
     *
     * @param value    байт в котором проверяем бит
     * @param position позиция бита которую проверяем, диапазон от 0 - 7
     * @return (value & 0xFF) & (1 << position) > 0
     */
    public static boolean checkBit(byte value, int position) {
        // The masked value is never negative, so > 0 means the bit is set.
        return getBit(value, position) > 0;
    }
}

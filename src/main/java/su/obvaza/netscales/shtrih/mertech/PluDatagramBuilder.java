/*
 * Serializes one PLU into the fixed-layout body of the PLU record command. The fields are written
 * in this order: number (16-bit), code (32-bit), two 28-byte name fields, price, a flag byte
 * carrying the label number, sell-by value, 2 reserved zero bytes, produced date, message
 * reference, a zero byte, then 4 and 3 zero bytes. Optional fields that are missing are written as
 * zeros of the same width, so every later field keeps its offset.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.netscales.PLU;
import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.shtrih.ShtrihPackage;
import su.obvaza.netscales.util.Utils;

class PluDatagramBuilder extends AbstractDatagramBuilder {
    private static final Logger log = LoggerFactory.getLogger(PluDatagramBuilder.class);

    private final PLU plu;

    public PluDatagramBuilder(PLU plu) {
        super();
        this.plu = plu;
    }

    @Override
    protected void buildDatagramToStream(ByteArrayOutputStream baos) throws NetScalesException, IOException {
        baos.write(Utils.int16ToBytes(plu.getPluNumber()));
        baos.write(Utils.int32ToBytes(plu.getTmcCode()));

        if (StringUtils.isNotEmpty(plu.getName())) {
            baos.write(Utils.stringToBytes(plu.getName(), 28));
        } else {
            // An empty or null name still takes 28 zero bytes, which keeps the following fields at
            // their fixed positions.
            baos.write(Utils.createByteArray(28));
        }

        if (StringUtils.isNotEmpty(plu.getName2())) {
            baos.write(Utils.stringToBytes(plu.getName2(), 28));
        } else {
            baos.write(Utils.createByteArray(28));
        }

        if (plu.getPrice() != null) {
            // The price is sent in hundredths. BigDecimal.intValue drops the remaining fraction,
            // so 12.345 becomes 1234.5 and is sent as 1234.
            baos.write(Utils.int24ToBytes(plu.getPrice().multiply(new BigDecimal("100")).intValue()));
        } else {
            baos.write(Utils.int24ToBytes(0));
        }

        byte flagBarcodeFormat = ShtrihPackage.FLAG_BARCODE_FORMAT;//Тип штрихкода - 200, Формат штрихкода - 0
        // A label number from 1 to 15 is OR-ed into the flag byte, so label 5 gives flag | 5. A
        // null label, or a label of 0 or 16 to 99, sends the flag unchanged. A label outside 0 to
        // 99 throws before any flag byte is written.
        if (plu.getLabelNumber() != null) {
            if (plu.getLabelNumber() < 0 || plu.getLabelNumber() > 99) {
                throw new IllegalStateException("Label format number must be in the range [0..99]");
            }
            if (plu.getLabelNumber() >= 1 && plu.getLabelNumber() <= 15) {
                baos.write((byte) (flagBarcodeFormat | Utils.int8ToByte(plu.getLabelNumber())));
            } else {
                baos.write(flagBarcodeFormat);
            }
        } else {
            baos.write(flagBarcodeFormat);
        }

        int sellByDate = plu.getSellByDate() != null ? plu.getSellByDate() : 0;
        baos.write(Utils.int16ToBytes(sellByDate));

        //Срок реализации в часах
        baos.write(Utils.createByteArray(2));

        // The produced date is an integer read as yyyyMMdd digits. It is first parsed only to
        // validate it and then parsed again into a LocalDate. A value such as 123 fails the
        // pattern, logs a warning and is sent as two zero bytes, the same as null or 0.
        if (plu.getProducedDate() != null && plu.getProducedDate() != 0) {
            String producedDateString = plu.getProducedDate().toString();
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

            boolean isValidDate = false;
            try {
                dateFormatter.parse(producedDateString);
                isValidDate = true;
            } catch (DateTimeParseException ex) {
                isValidDate = false;
            }

            if (isValidDate) {
                final LocalDate producedDate = LocalDate.parse(producedDateString, dateFormatter);
                CompactDateDatagramBuilder compactDateDatagramBuilder = new CompactDateDatagramBuilder(producedDate);
                compactDateDatagramBuilder.buildDatagramToStream(baos);
            } else {
                //В случае ошибки возвращаем диапазон нулей
                log.warn("Incorrect date for PLU {}. Expected format of date yyyyMMdd. Parsing value of date is {}", plu.getPluNumber(), plu.getProducedDate());
                baos.write(Utils.createByteArray(2));
            }
        } else {
            baos.write(Utils.createByteArray(2));
        }


        // When ingredients exist, the PLU number is written here. This is the same number sendPLU
        // gives the MessagesBlock, and it links the record to its message.
        if (StringUtils.isNotEmpty(plu.getIngredients())) {
            baos.write(Utils.int16ToBytes(plu.getPluNumber()));
        } else {
            baos.write(Utils.createByteArray(2));
        }

        baos.write(0x00);

        //Название группы по матрице (старший - младший)
        baos.write(Utils.createByteArray(4));
        //Номер ограничителя
        baos.write(Utils.createByteArray(3));
    }
}

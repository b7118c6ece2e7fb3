package su.obvaza.netscales;

import lombok.Data;

/**
 * Формат ШК
 */
@Data
public class Barcode {

    /**
     * Номер формата ШК
     */
    private int barcodeNumber;

    /**
     * Тип ШК
     */
    private BarcodeType barcodeType;

    /**
     * Шаблон ШК
     */
    private String format;
}

package su.obvaza.netscales;

import lombok.Data;

/**
 * Ценник (этикетка)
 */
@Data
public class Label {

    /**
     * Номер этикетки
     */
    private int labelNumber;

    /**
     * Данные этикетки в том виде, в котором их принимают весы
     */
    private byte[] data;
}

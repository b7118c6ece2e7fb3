package su.obvaza.netscales.shtrih;

import lombok.Data;
import su.obvaza.netscales.PLUType;

/**
 * Префикс штрихкода
 */
@Data
public class BarcodePrefix {

    /**
     * Тип PLU, для которого задается префикс
     */
    private PLUType pluType;

    /**
     * Префикс
     */
    private Integer prefix;
}

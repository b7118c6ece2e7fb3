package su.obvaza.netscales;

/**
 * PLU типы
 * 
 * 
 */
public enum PLUType {
    /**
     * BarcodeFormatFactory uses these codes as the barcode number.
     */
    WEIGHT(1),
    PIECE(2),
    CALCULATE(3);
    
    private final int value;
    
    PLUType(int value) {
        this.value = value;
    }
    
    /**
     * Возвращает целочисленное представление типа PLU
     * @return значение типа PLU
     */
    public int getValue() {
        return value;
    }    
}

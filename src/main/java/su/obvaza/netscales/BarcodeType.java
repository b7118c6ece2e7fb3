package su.obvaza.netscales;

/**
 * Codes are explicit and start at 1, so they differ from ordinal() by one. Reordering constants
 * does not change getValue.
 */
public enum BarcodeType {
    EAN13(1),   /* <C> EAN-13                                    */
    EAN13A5(2), /* <C> EAN-13 c доп. 5                           */
    EAN8(3),	/* <C> EAN-8                                     */
    I20F5(4),	/* <C> I2of5 (ITF)                               */
    UPCA(5),	/* <C> UPC-A                                     */
    UPC13(6),	/* <C> UPC-E                                     */
    CODE39(7),	/*     Code 39                                   */
    CODE93(8),	/*     Code 93                                   */
    CODE128(9),	/*     Code 128                                  */
    CODABAR(10),/*     Codabar (NW-7)                            */
    RSS14(11),  /*     RSS-14 (GS1 DataBar, previously RSS)      */
    RSS14S(12), /*     RSS-14 Stacked (GS1 DataBar Stacked)      */
    RSS14SO(13),/*     RSS-14 Stacked Omnidirectional (GS1 DataBar Stacked Omnidirectional) */
    RSSLIM(14), /*     RSS Limited (GS1 DataBar Limited)         */
    RSSEXP(15); /*     RSS Expanded (GS1 DataBar Expanded)       */	

	private final int value;

	BarcodeType(int value) {
		this.value = value;
	}

	/**
	 * Возвращает целочисленное представление типа ШК
	 * 
	 * @return значение типа ШК
	 */
	public int getValue() {
		return value;
	}
}

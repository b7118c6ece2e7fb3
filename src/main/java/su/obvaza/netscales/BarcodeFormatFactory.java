package su.obvaza.netscales;

public class BarcodeFormatFactory {

	/**
	 * Формат ШК для весовых товаров
	 */
	private static final String WEIGHT_FORMAT = "IIIIIIIWWWWWC";

	/**
	 * Формат ШК для штучных товаров
	 */
	private static final String PIECE_FORMAT = "IIIIIIIQQQQQC";

	/**
	 * Конструктор
	 */
	private BarcodeFormatFactory() {
	}

	/**
	 * Получение шаблона ШК по умолчанию
	 * 
	 * @return ШК
	 */
	public static Barcode getBarcode() {
		return getBarcode(PLUType.WEIGHT);
	}

	/**
	 * Получение шаблона ШК
	 * 
	 * @param pluType тип PLU
	 * @return ШК
	 */
	public static Barcode getBarcode(PLUType pluType) {
		Barcode barcode = new Barcode();
		// The barcode number is the PLU type code, 1 to 3.
		barcode.setBarcodeNumber(pluType.getValue());
		barcode.setBarcodeType(BarcodeType.EAN13);
		switch (pluType) {
		case WEIGHT:
			barcode.setFormat(WEIGHT_FORMAT);
			break;
		case PIECE:
			barcode.setFormat(PIECE_FORMAT);
			break;
		// Calculated PLUs share the piece format.
		case CALCULATE:
			barcode.setFormat(PIECE_FORMAT);
			break;
		// Any other type falls back to the weight format.
		default:
			barcode.setFormat(WEIGHT_FORMAT);
			break;
		}
		return barcode;
	}
}

package su.obvaza.netscales.shtrih;

public enum DateType {

	/**
	 * Дата
	 */
	DATE,

	/**
	 * Время
	 */
	TIME;

	/**
	 * Формат возвращения строки для оборудования STRIH
	 */
	@Override
	public String toString() {
		// DATE becomes "date" and TIME becomes "time".
		return name().toLowerCase();
	}
}

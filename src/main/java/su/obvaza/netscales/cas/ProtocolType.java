package su.obvaza.netscales.cas;

/**
 * Протокол работы с весами
 *
 */
public enum ProtocolType {
	/**
	 * Стандартный протокол
	 */
	DEFAULT,

	/**
	 * Протокол с увеличенной памятью
	 */
	DYNAMIC_MEMORY,
}

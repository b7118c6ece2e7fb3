/*
 * Base checked exception for scale operations, carrying a numeric error code that stays
 * ERROR_UNKNOWN unless the constructor taking a code is used.
 */
package su.obvaza.netscales.exception;

public class NetScalesException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int ERROR_UNKNOWN = -1;

	private final int errorCode;

	public NetScalesException(String message) {
		super(message);
		errorCode = ERROR_UNKNOWN;
	}

	public NetScalesException(String message, Throwable cause) {
		super(message, cause);
		errorCode = ERROR_UNKNOWN;
	}

	public NetScalesException(int errorCode, String message) {
		// The code is put in front of the text, so code 5 with "Bad PLU" gives the message "5 -
		// Bad PLU".
		super(errorCode + " - " + message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

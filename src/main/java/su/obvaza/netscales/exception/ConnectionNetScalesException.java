/*
 * Checked exception for failures connecting to the scales; it sets no error code, so getErrorCode
 * reports ERROR_UNKNOWN.
 */
package su.obvaza.netscales.exception;

public class ConnectionNetScalesException extends NetScalesException {

	private static final long serialVersionUID = 1L;

	public ConnectionNetScalesException(String message) {
		super(message);
	}

	public ConnectionNetScalesException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception for file reading failures, always with error code ERROR_UNKNOWN because it
 * passes no code upward.
 */
package su.obvaza.netscales.exception;

public class ReadFileNSException extends NetScalesException {

	private static final long serialVersionUID = 1L;

	public ReadFileNSException(String message) {
		super(message);
	}

	public ReadFileNSException(String message, Throwable cause) {
		super(message, cause);
	}
}

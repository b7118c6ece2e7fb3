/*
 * Holds two flags about the scales' database state, which parseMode decodes from a three-byte
 * reply.
 */
package su.obvaza.netscales.shtrih;

import su.obvaza.netscales.util.Utils;

public class Mode {

	private boolean clearDb;
	private boolean errorClearDb;

	public boolean isClearDb() {
		return clearDb;
	}

	public void setClearDb(boolean clearDb) {
		this.clearDb = clearDb;
	}

	public boolean isErrorClearDb() {
		return errorClearDb;
	}

	public void setErrorClearDb(boolean errorClearDb) {
		this.errorClearDb = errorClearDb;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Mode [clearDb=");
		builder.append(clearDb);
		builder.append(", errorClearDb=");
		builder.append(errorClearDb);
		builder.append("]");
		return builder.toString();
	}

	public static Mode parseMode(byte[] data) {
		// Null or any other length is rejected before decoding.
		if (data == null || data.length != 3) {
			throw new IllegalArgumentException("Data must be length 3 bytes");
		}

		Mode mode = new Mode();
		// Only the third byte is read: Utils.checkBit at position 0 sets clearDb and at position 3
		// sets errorClearDb.
		mode.setClearDb(Utils.checkBit(data[2], 0));
		mode.setErrorClearDb(Utils.checkBit(data[2], 3));
		return mode;
	}
}

/*
 * Holds three counters read from a 74-byte device state block, which parseState fills from fixed
 * offsets. ShtrihPackage.parseState cuts that block out of a received body before calling it.
 */
package su.obvaza.netscales.shtrih;

import static su.obvaza.netscales.util.Utils.byteArrayLeToInt;
import static su.obvaza.netscales.util.Utils.byteToInt;

public class State {
	
	private int sizePluDb;
	private int sizeMessageDb;
	private int countLineInMessage;

	public int getSizePluDb() {
		return sizePluDb;
	}

	public void setSizePluDb(int sizePluDb) {
		this.sizePluDb = sizePluDb;
	}

	public int getSizeMessageDb() {
		return sizeMessageDb;
	}

	public void setSizeMessageDb(int sizeMessageDb) {
		this.sizeMessageDb = sizeMessageDb;
	}

	public int getCountLineInMessage() {
		return countLineInMessage;
	}

	public void setCountLineInMessage(int countLineInMessage) {
		this.countLineInMessage = countLineInMessage;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("State [sizePluDb=");
		builder.append(sizePluDb);
		builder.append(", sizeMessageDb=");
		builder.append(sizeMessageDb);
		builder.append(", countLineInMessage=");
		builder.append(countLineInMessage);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The length must be exactly 74 or IllegalArgumentException is thrown. Reading starts at
	 * offset 9: two little-endian 16-bit values at 9–10 and 11–12, then a single byte at 13 for
	 * the line count. The other bytes are not read.
	 */
	public static State parseState(byte[] data){
		if(data != null && data.length == 74){
			State state = new State();
			
			int offset = 9;
			
			byte[] buffer = new byte[2];
			
			System.arraycopy(data, offset, buffer, 0, 2);
			state.setSizePluDb(byteArrayLeToInt(buffer));
			offset += 2;
			
			System.arraycopy(data, offset, buffer, 0, 2);
			state.setSizeMessageDb(byteArrayLeToInt(buffer));
			offset += 2;
			
			state.setCountLineInMessage(byteToInt(data[offset]));
			
			return state;
		} else 
			throw new IllegalArgumentException("Data must be length 74 bytes");
	}
}

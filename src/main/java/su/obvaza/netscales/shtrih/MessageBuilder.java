/*
 * Splits a text into word-wrapped lines and groups them into Message objects for the Shtrih
 * scales. Limits are set through chained setters with defaults from ShtrihPackage, then build
 * wraps the text and fills exactly maxLines numbered slots, padding missing lines with null, in
 * blocks of at most maxLinesBlock entries per Message.
 */
package su.obvaza.netscales.shtrih;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class MessageBuilder {

	private int number;
	
	private String text;
	
	private int maxLines = ShtrihPackage.MAX_LINES_MESSAGE;
	
	private int maxLinesBlock = ShtrihPackage.MAX_LINES_BLOCK_MESSAGE;
	
	private int maxSymbolsLine = ShtrihPackage.MAX_SYMBOLS_MESSAGE_LINE;
	
	public int getNumber() {
		return number;
	}

	public MessageBuilder setNumber(int number) {
		this.number = number;
		return this;
	}

	public String getText() {
		return text;
	}

	public MessageBuilder setText(String text) {
		this.text = text;
		return this;
	}

	public int getMaxLines() {
		return maxLines;
	}

	public MessageBuilder setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		return this;
	}

	public int getMaxLinesBlock() {
		return maxLinesBlock;
	}

	public MessageBuilder setMaxLinesBlock(int maxLinesBlock) {
		this.maxLinesBlock = maxLinesBlock;
		return this;
	}

	public int getMaxSymbolsLine() {
		return maxSymbolsLine;
	}

	public MessageBuilder setMaxSymbolsLine(int maxSymbolsLine) {
		this.maxSymbolsLine = maxSymbolsLine;
		return this;
	}

	public List<Message> build() {
		List<Message> messages = new ArrayList<>();
		
		List<String> lines = getLines(text, maxSymbolsLine);

		Map<Integer, String> blockLines = new HashMap<>();
		// With maxLines 8, maxLinesBlock 4 and three wrapped lines this yields two messages: keys
		// 1 to 3 with text plus key 4 as null, then keys 5 to 8 all null; wrapped lines beyond
		// maxLines are dropped.
		for (int i = 0; i < maxLines; i++) {
			// The block is flushed before adding the next slot, so a full block is sent only when
			// another slot follows, and the last one is added after the loop.
			if (blockLines.size() >= maxLinesBlock) {
				messages.add(new Message(number, blockLines));
				blockLines = new HashMap<>();
			}

			if (i < lines.size()) {
				// Keys are numbered from 1 and keep counting across blocks, so the second block
				// starts at maxLinesBlock plus 1.
				blockLines.put(i + 1, lines.get(i));
			} else {
				blockLines.put(i + 1, null);
			}
		}
		if (!blockLines.isEmpty()) {
			messages.add(new Message(number, blockLines));
		}
		
		return messages;
	}
	
	private static List<String> getLines(String text, int maxSymbolsLine) {
		// Null or empty text gives no lines, so build sends every slot as null.
		if (StringUtils.isEmpty(text)) {
            return Collections.emptyList();
        }
		
		// Passing true lets WordUtils break words longer than maxSymbolsLine, so every line fits
		// the width.
		return Arrays.asList(WordUtils.wrap(text, maxSymbolsLine, "\n", true).split("\n"));
	}
}

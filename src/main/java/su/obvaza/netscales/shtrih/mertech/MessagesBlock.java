/*
 * Encodes text as a fixed block of 8 lines, each 50 characters wide, for sending as a numbered
 * message. The constructor wraps the text at 50 columns, keeps only the first 8 lines and pads
 * each with spaces. The datagram is a line-count byte followed, for each line, by the message
 * number, a 1-based line index and the line's bytes.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.util.Utils;

class MessagesBlock extends AbstractDatagramBuilder {
    private static final int LENGTH_LINE = 50;
    private static final int SIZE_BLOCK = 8;
    private final String[] lines;
    private final int messageNumber;

    public MessagesBlock(String text, int messageNumber) {
        String[] fullMessageLines;
        if (StringUtils.isEmpty(text)) {
            fullMessageLines = new String[0];
        } else {
            // With wrapLongWords set to true, a word longer than 50 characters is split as well.
            // For example, 120 letters without spaces become lines of 50, 50 and 20 characters,
            // followed by 5 blank lines.
            fullMessageLines = WordUtils.wrap(text, LENGTH_LINE, "\n", true).split("\n");
        }

        lines = new String[SIZE_BLOCK];

        for (int i = 0; i < SIZE_BLOCK; i++) {
            String line;
            if (fullMessageLines.length > i) {
                line = fullMessageLines[i];
            } else {
                line = "";
            }
            // Every wrapped line is at most 50 characters, so padding always brings it to exactly
            // 50. Lines beyond the eighth are dropped.
            lines[i] = StringUtils.rightPad(line, LENGTH_LINE);
        }

        this.messageNumber = messageNumber;
    }

    @Override
    protected void buildDatagramToStream(ByteArrayOutputStream baos) throws NetScalesException, IOException {
        if (lines.length == 0) {
            throw new NetScalesException("Error create messages block datagram. Messages block is empty");
        }

        baos.write(Utils.int8ToByte(lines.length));
        for (int l = 0; l < lines.length; l++) {
            baos.write(Utils.int16ToBytes(messageNumber));
            baos.write(Utils.int8ToByte(l + 1));
            baos.write(Utils.stringToBytes(lines[l]));
        }
    }

}

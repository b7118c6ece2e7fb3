/*
 * Packs a date into two bytes: a two-digit year, a month whose lowest bit lands in the top bit of
 * the first byte and whose next three bits fill the low bits of the second, and the day.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;

import su.obvaza.netscales.exception.NetScalesException;

public class CompactDateDatagramBuilder extends AbstractDatagramBuilder {
    private final LocalDate localDate;

    public CompactDateDatagramBuilder(LocalDate localDate) {
        this.localDate = localDate;
    }

    @Override
    protected void buildDatagramToStream(ByteArrayOutputStream baos) throws NetScalesException, IOException {
        // The two-digit year is taken from the year's decimal text after its first two characters,
        // so 2024 gives "24", which is 24.
        int shortYear = Integer.parseInt(String.valueOf(localDate.getYear()).substring(2));
        int month = localDate.getMonthValue();
        int day = localDate.getDayOfMonth();

        // year in the low 7 bits, month split across both bytes, day in the high 5 bits of the second byte
        byte firstByte = (byte) (0b01111111 & shortYear);
        // For 2024-03-15, year 24 is 0x18, month 3 shifted left by 7 keeps bit 0x80, so firstByte
        // is 0x98; then month>>1 is 1 and day 15<<3 is 0x78, so secondByte is 0x79.
        firstByte |= 0b10000000 & (month << 7);
        byte secondByte = (byte) ((0b00000111 & (month >> 1))| (0b11111000 & (day << 3)));

        byte[] body = {firstByte, secondByte};
        baos.write(body);
    }
}

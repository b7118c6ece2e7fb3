/*
 * Writes a date as three single bytes: day of month, month and two-digit year. Calendar months
 * count from zero, hence the +1, so 15 March 2024 becomes 15, 3, 24.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import su.obvaza.netscales.util.Utils;

class DateDatagramBuilder extends AbstractDatagramBuilder {
    private final Calendar calendar;

    public DateDatagramBuilder(Calendar calendar) {this.calendar = calendar;}

    @Override
    protected void buildDatagramToStream(ByteArrayOutputStream baos) {
        baos.write(Utils.int8ToByte(calendar.get(Calendar.DAY_OF_MONTH)));
        baos.write(Utils.int8ToByte(calendar.get(Calendar.MONTH) + 1));
        baos.write(Utils.int8ToByte(calendar.get(Calendar.YEAR) % 100));
    }
}

/*
 * Encodes a time of day as three bytes: hour, minute and second, taken from the given calendar.
 * sendDate sends it after the date, using the same calendar.
 */
package su.obvaza.netscales.shtrih.mertech;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import su.obvaza.netscales.exception.NetScalesException;
import su.obvaza.netscales.util.Utils;

class TimeDatagramBuilder extends AbstractDatagramBuilder {

    private final Calendar calendar;

    public TimeDatagramBuilder(Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    protected void buildDatagramToStream(ByteArrayOutputStream baos) throws NetScalesException, IOException {
        // HOUR_OF_DAY uses a 24-hour range, so 5 PM is sent as 17.
        baos.write(Utils.int8ToByte(calendar.get(Calendar.HOUR_OF_DAY)));
        baos.write(Utils.int8ToByte(calendar.get(Calendar.MINUTE)));
        baos.write(Utils.int8ToByte(calendar.get(Calendar.SECOND)));
    }

}

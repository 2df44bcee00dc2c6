/*
 * Holds a date and time in a Calendar and converts between three forms: the day-first text read by
 * setValue, the zero-padded text built by toString and returned by getValue, and the millisecond
 * count written by serialize and read by restore. Text round-trips, because toString always
 * produces DD/MM/YYYY hh:mm:ss, which setValue splits at the space and parses again. A null or
 * empty value sets the epoch instant.
 */
package safe.safestore;

import java.util.Calendar;
import java.util.Date;

import unnamed.SafeStoreUtils;
import unnamed.Tokenizer;

/**
 * Memorizza una data
 *
 */
public class SafeDate extends SafeType {
    /**
     * Each instance owns its calendar, which uses the default time zone.
     */
    private Calendar calendar = Calendar.getInstance();
    public static String defaultDate = "01/01/2100";

    public SafeDate() {
    }

    public final void setValue(String newValue) {
        String sDate = null;
        String sTime = null;

        if ((newValue != null) && (newValue.length() > 0)) {
            // se il valore contiene anche l'orario, dividiamo i due valori
            if ((newValue.length() > 10) && (newValue.indexOf(' ') > -1)) {
                sDate = newValue.substring(0, newValue.indexOf(' '));
                sTime = newValue.substring(newValue.indexOf(' ') + 1);
            } else {
                sDate = newValue;
            }

            // Slash is tried first, then dash. Either one must give exactly three tokens (day,
            // month, year), or the value is rejected.
            Tokenizer st = new Tokenizer(sDate, '/');

            if (st.size() != 3) {
                st = new Tokenizer(sDate, '-');
                if (st.size() != 3) {
                    throw new IllegalArgumentException("SafeDate.Dimensione del value non attesa");
                }
            }

            // The year token can still carry a time when the value was not split, so anything
            // after its first space is dropped.
            String sYear = st.getToken(2);
            if (sYear.indexOf(' ') > -1) {
                sYear = st.getToken(2).substring(0, st.getToken(2).indexOf(' '));
            }

            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(st.getToken(0)));
            // Calendar months start at 0, so a month token of 1 sets MONTH to 0; toString adds the
            // 1 back.
            calendar.set(Calendar.MONTH, Integer.parseInt(st.getToken(1)) - 1);
            calendar.set(Calendar.YEAR, Integer.parseInt(sYear));
            // A date with no time means midnight.
            if (sTime == null) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else {
                st = null;
                st = new Tokenizer(sTime, ':');
                // Hours are read on the 24-hour scale.
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.getToken(0)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(st.getToken(1)));
                // Without a seconds token, SECOND is 0.
                calendar.set(Calendar.SECOND, st.size() >= 3 ? Integer.parseInt(st.getToken(2)) : 0);
            }
        } else {
            // l'inizio dei tempi
            calendar.setTime(new java.util.Date(0));
        }
    }

    public final Object getValue() {
        return toString();
    }

    /**
     * Stores the instant as decimal milliseconds since the epoch, so restore sets the exact same
     * instant whatever the text format.
     */
    public final StringBuffer serialize() {
        return super.wrap(new StringBuffer(Long.toString(calendar.getTime().getTime())));
    }

    public final void restore(StringBuffer stream) {
        calendar.setTime(new java.util.Date(Long.parseLong(stream.toString())));
    }

    /**
     * Each field is zero-padded to a fixed width, giving DD/MM/YYYY hh:mm:ss.
     */
    public String toString() {
        return new StringBuffer()
                .append(SafeStoreUtils.padLeftNumber(calendar.get(Calendar.DAY_OF_MONTH), 2, "0")).append("/")
                .append(SafeStoreUtils.padLeftNumber(calendar.get(Calendar.MONTH) + 1, 2, "0")).append("/")
                .append(SafeStoreUtils.padLeftNumber(calendar.get(Calendar.YEAR), 4, "0")).append(" ")
                .append(SafeStoreUtils.padLeftNumber(calendar.get(Calendar.HOUR_OF_DAY), 2, "0")).append(":")
                .append(SafeStoreUtils.padLeftNumber(calendar.get(Calendar.MINUTE), 2, "0")).append(":")
                .append(SafeStoreUtils.padLeftNumber(calendar.get(Calendar.SECOND), 2, "0")).toString();
    }
}

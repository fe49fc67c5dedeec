package evaluation.numerotec.com.evaluation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions shared by the screens and the database. Stored dates are written with
 * formattedFromDate and read back with the pattern "yyyy-MM-dd HH:mm:ss".
 */
public class Helper {
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns null when there is no date to read or it does not match the pattern.
     */
    public Date stringToDate(String aDate, String aFormat) {
        if (aDate == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(aFormat, Locale.US).parse(aDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A missing date gives an empty string.
     */
    public String formattedFromDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(date);
    }

    /**
     * Whole hours from one date to the other, negative once the second date has passed, rounded
     * down so that a date passed by minutes already counts. A missing date gives 0.
     */
    public long getTimeDifferenceInHours(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        return Math.floorDiv(to.getTime() - from.getTime(), 60 * 60 * 1000L);
    }
}

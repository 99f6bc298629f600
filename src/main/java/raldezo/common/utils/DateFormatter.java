package raldezo.common.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;

public abstract class DateFormatter {
    public static final class DateFormatSamples extends DateFormatter {
        public static final int[] FORMAT_IDS;

        static {
            FORMAT_IDS = new int[] {
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY, // full weekday and month
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_WEEKDAY, // abbreviated weekday
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH // abbreviated weekday and month
            };
        }

        private static boolean sameEntries(String[] entries, String[] shortEntries) {
            for (int index = 0; index < entries.length; index++) {
                if (!entries[index].equals(shortEntries[index])) {
                    return false;
                }
            }
            return true;
        }

        public static String[] getDateFormats(Context app) {
            DateFormatSymbols instance = DateFormatSymbols.getInstance();
            boolean sameMonths = sameEntries(instance.getMonths(), instance.getShortMonths());
            boolean sameWeekdays = sameEntries(instance.getWeekdays(),
                    instance.getShortWeekdays());

            long timestamp = System.currentTimeMillis();
            if (sameWeekdays) {
                return new String[] {
                        DateUtils.formatDateTime(app, timestamp, FORMAT_IDS[0])
                };
            } else if (sameMonths && !sameWeekdays) {
                return new String[] {
                        DateUtils.formatDateTime(app, timestamp, FORMAT_IDS[0]),
                        DateUtils.formatDateTime(app, timestamp, FORMAT_IDS[1])
                };
            } else {
                return new String[] {
                        DateUtils.formatDateTime(app, timestamp, FORMAT_IDS[0]),
                        DateUtils.formatDateTime(app, timestamp, FORMAT_IDS[1]),
                        DateUtils.formatDateTime(app, timestamp, FORMAT_IDS[2])
                };
            }
        }
    }
}

/*
 * Turns a parsed MRAID calendar event into an Android intent that opens a calendar event editor
 * with the fields already filled in. Creator.create copies each field that is present on the
 * JsCalendarEvent into an intent extra, parsing date strings with a DateTimeParser. Any recurrence
 * goes to buildRecurrenceRuleString, which feeds key/value pairs into an RFC 5545 rule builder and
 * uses the Transformer classes to render the day, month and weekday lists. Failures inside create
 * and buildRecurrenceRuleString are rewrapped as InvalidCalendarParamsException, so callers handle
 * one checked type.
 */
package com.braneria.sdk.core.mraid;

import android.content.Intent;
import android.provider.CalendarContract.Events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.braneria.sdk.core.Log;
import com.braneria.sdk.utils.DateTimeParser;

/**
 * @see {@link http://developer.android.com/reference/android/provider/CalendarContract.EventsColumns.html}
 */
public class CalendarEventIntent extends Intent {

    /**
     * Creator returns plain Intent objects, so nothing outside this class builds a
     * CalendarEventIntent.
     */
    private CalendarEventIntent() {
        super();
    }

    public static class InvalidCalendarParamsException extends Exception {
        public InvalidCalendarParamsException(String message) {
            super("Calendar params is invalid because " + message);
        }
    }

    public interface Transformer {
        /**
         * Indexed by day number 0 to 6, Sunday first, giving the two-letter weekday codes that RFC
         * 5545 uses in BYDAY.
         */
        static final String[] WEEK_MAPPER = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

        String transform(int i);
    }

    public static class DaysInYearTransformer implements Transformer {

        @Override
        public String transform(int i) {
            // Zero and negative inputs shift down by one and positive days pass through. Within
            // the parser's range of -364 to 365, 0 becomes -1 (the last day of the year in RFC
            // 5545) and -364 becomes -365, so 0 is never emitted.
            return Integer.toString(i <= 0 ? i - 1 : i);
        }
    }

    public static class MonthsInYearTransformer implements Transformer {

        @Override
        public String transform(int i) {
            return Integer.toString(i);
        }
    }

    public static class DaysInMonthTransformer implements Transformer {

        @Override
        public String transform(int i) {
            // Uses the same shift as the year transformer: within the parser's range of -30 to 31,
            // 0 becomes -1 (the last day of the month) and -30 becomes -31.
            return Integer.toString(i <= 0 ? i - 1 : i);
        }
    }

    public static class DaysInWeekTransformer implements Transformer {

        @Override
        public String transform(int i) {
            // Expects 0 to 6, since any other index throws ArrayIndexOutOfBoundsException; the
            // parser's DayInWeekValidator rejects such values beforehand.
            return WEEK_MAPPER[i];
        }
    }

    static public class Creator {
        private DateTimeParser dateParser;

        public Creator() {
            dateParser = new DateTimeParser();
        }

        // RFC 5545 UTC date-time, as the recurrence rule and the exception dates take it
        private static String rfc5545(Date date) {
            // Creates a new formatter on each call because SimpleDateFormat keeps mutable state,
            // and forces the zone to UTC so the literal trailing Z holds.
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(date);
        }

        public static String buildCommaList(int[] arr, Transformer trans) {
            StringBuilder listBuilder = new StringBuilder();
            // Walks the array from the end, so [1, 3] yields ',3,1' and then '3,1' once the
            // leading comma is dropped. An empty array leaves nothing to delete, so deleteCharAt
            // throws StringIndexOutOfBoundsException.
            for (int i = arr.length - 1; i >= 0; i--) {
                listBuilder.append(",");
                listBuilder.append(trans.transform(arr[i]));
            }
            listBuilder.deleteCharAt(0);
            return listBuilder.toString();
        }

        private int getAndroidCalendarStatusCode(JsCalendarEvent.Status jsStatus) {
            // PENDING has no Android counterpart and maps to STATUS_CONFIRMED, the same as
            // CONFIRMED and the default branch.
            switch (jsStatus) {
            case CANCELLED:
                return Events.STATUS_CANCELED;
            case PENDING:
                return Events.STATUS_CONFIRMED;
            case TENTATIVE:
                return Events.STATUS_TENTATIVE;
            default:
                return Events.STATUS_CONFIRMED;
            }
        }

        private void logUnsupportColumn(String column) {
            Log.e("Column'" + column
                    + "' is currently unsupported in Android Calendar event."
                    + "For more detail, see http://developer.android.com/reference/android/provider/CalendarContract.EventsColumns.html");
        }

        public String buildRecurrenceRuleString(JsCalendarRepeatRule recurrence) throws InvalidCalendarParamsException {
            // addRule silently drops any key the builder did not register in addAllKeys, so these
            // keys must match that set exactly.
            CalendarRecurrenceRuleBuilder ruleBuilder = new CalendarRFC5545RecurrenceRuleBuilder();
            try {
                JsCalendarRepeatRule.Frequency frequency = recurrence.getFrequency();
                // A rule with no frequency fails here with a NullPointerException, which the catch
                // turns into InvalidCalendarParamsException. A weekly rule yields FREQ=WEEKLY.
                ruleBuilder.addRule("FREQ", frequency.toString().toUpperCase());
                ruleBuilder.addRule("INTERVAL", String.valueOf(recurrence.getInterval()));
                if (recurrence.getExpires() != null) {
                    ruleBuilder.addRule("UNTIL", rfc5545(dateParser.parse(recurrence.getExpires())));
                }
                // Only the lists that match the frequency are written, so DAILY adds nothing
                // beyond FREQ, INTERVAL and UNTIL.
                switch (frequency) {
                case WEEKLY:
                    if (recurrence.getDaysInWeek() != null) {
                        ruleBuilder.addRule("BYDAY", buildCommaList(recurrence.getDaysInWeek(),
                                new DaysInWeekTransformer()));
                    }
                    break;
                case MONTHLY:
                    if (recurrence.getDaysInMonth() != null) {
                        ruleBuilder.addRule("BYMONTHDAY", buildCommaList(recurrence.getDaysInMonth(),
                                new DaysInMonthTransformer()));
                    }
                    if (recurrence.getWeeksInMonth() != null) {
                        // weeksInMonth has no rule key here, so a monthly rule that carries it
                        // only logs an error.
                        logUnsupportColumn(JsCalendarRepeatRule.RepeatRuleColumn.WEEKS_IN_MONTH);
                    }
                    break;
                case YEARLY:
                    if (recurrence.getMonthsInYear() != null) {
                        ruleBuilder.addRule("BYMONTH", buildCommaList(recurrence.getMonthsInYear(),
                                new MonthsInYearTransformer()));
                    }
                    if (recurrence.getDaysInYear() != null) {
                        ruleBuilder.addRule("BYYEARDAY", buildCommaList(recurrence.getDaysInYear(),
                                new DaysInYearTransformer()));
                    }
                    break;
                case DAILY:
                default:
                    break;
                }
            } catch (Exception e) {
                // Errors from date parsing and from building the lists above both reach the caller
                // as InvalidCalendarParamsException, carrying the original message.
                throw new InvalidCalendarParamsException(e.getMessage());
            }

            return ruleBuilder.buildRule();
        }

        public Intent create(JsCalendarEvent options) throws InvalidCalendarParamsException {
            // ACTION_EDIT on the event item type asks a calendar app for its event editor.
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity.
            Intent calendarEventIntent = new Intent(Intent.ACTION_EDIT);
            calendarEventIntent.setType("vnd.android.cursor.item/event");
            calendarEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (options.getDescription() != null) {
                    // The event's description becomes the title, and further down its summary
                    // becomes the description.
                    calendarEventIntent.putExtra(AndroidCalendarEventColumn.TITLE, options.getDescription());
                }
                if (options.getStart() != null) {
                    // Start and end are put in as epoch milliseconds taken from the parsed Date.
                    calendarEventIntent.putExtra(AndroidCalendarEventColumn.BEGIN_TIME, dateParser.parse(
                            options.getStart()).getTime());
                }

                if (options.getEnd() != null) {
                    calendarEventIntent.putExtra(AndroidCalendarEventColumn.END_TIME, dateParser.parse(
                            options.getEnd()).getTime());
                } else {
                    // With no end time, the event is flagged as all day.
                    calendarEventIntent.putExtra(AndroidCalendarEventColumn.ALL_DAY, true);
                }
                if (options.getLocation() != null) {
                    calendarEventIntent.putExtra(AndroidCalendarEventColumn.LOCATION, options.getLocation());
                }
                if (options.getStatus() != null) {
                    calendarEventIntent.putExtra(AndroidCalendarEventColumn.STATUS,
                            getAndroidCalendarStatusCode(options.getStatus()));
                }
                if (options.getTransparency() != null) {
                    if (options.getTransparency() == JsCalendarEvent.Transparency.TRANSPARENT) {
                        calendarEventIntent.putExtra(AndroidCalendarEventColumn.TRANSPARENCY, 1);
                    } else {
                        calendarEventIntent.putExtra(AndroidCalendarEventColumn.TRANSPARENCY, 0);
                    }
                }
                if (options.getSummary() != null) {
                    calendarEventIntent.putExtra(AndroidCalendarEventColumn.DESCRIPTION, options.getSummary());
                }
                if (options.getReminder() != null) {
                    logUnsupportColumn("reminder");
                }

                if (options.getRecurrence() != null) {
                    final JsCalendarRepeatRule recurrence = options.getRecurrence();

                    String rrule = this.buildRecurrenceRuleString(recurrence);
                    Log.e("MRAID-2.0: rrule: " + rrule);
                    // An empty rule, which occurs when the builder accepted no pair, is left out
                    // rather than sent as an empty extra.
                    if (rrule != null && !rrule.isEmpty()) {
                        calendarEventIntent.putExtra(AndroidCalendarEventColumn.RECURRENCE_RULE, rrule);
                    }
                    if (recurrence.getExceptionDates() != null) {
                        // one comma-separated list, so that every date is kept
                        StringBuilder exceptionDates = new StringBuilder();
                        // Each date is formatted in UTC. The comma is added only once text is
                        // already present, so the list never starts with a separator.
                        for (String expiredDate : recurrence.getExceptionDates()) {
                            exceptionDates.append(exceptionDates.length() > 0 ? "," : "")
                                    .append(rfc5545(dateParser.parse(expiredDate)));
                        }
                        calendarEventIntent.putExtra(AndroidCalendarEventColumn.EXCEPTION_DATES,
                                exceptionDates.toString());
                    }
                }
            } catch (Exception e) {
                throw new InvalidCalendarParamsException(e.getMessage());
            }
            return calendarEventIntent;
        }
    }

    interface AndroidCalendarEventColumn {
        static final String TITLE = "title";

        static final String DESCRIPTION = "description";

        static final String BEGIN_TIME = "beginTime";

        static final String END_TIME = "endTime";

        static final String ALL_DAY = "allDay";

        static final String LOCATION = "eventLocation";

        static final String STATUS = "eventStatus";

        static final String TRANSPARENCY = "transparency";

        static final String RECURRENCE_RULE = "rrule";

        static final String RECURRENCE_DATE = "rdate";

        static final String EXCEPTION_DATES = "exdate";

        static final String CALENDAR_ID = "calendar_id";

        static final String ALLOWED_REMINDERS = "allowedReminders";
    }

}

/*
 * Parses and validates the recurrence part of a calendar event from JSON. RuleParser reads
 * interval, expiry and exception dates for every rule, then reads only the day, week or month
 * lists that the given frequency uses. Each element of those lists is checked against a
 * RangeValidator subclass. A JSON type error, an unknown frequency or an out-of-range value each
 * leaves parse as InvalidRuleException. Lists belonging to other frequencies are ignored, even
 * when present.
 */
package com.braneria.sdk.core.mraid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsCalendarRepeatRule {
    public static class InvalidRuleException extends Exception {
        public InvalidRuleException(String message) {
            super("Calendar Recurrence Rule is invalid because " + message);
        }
    }

    /**
     * JSON keys of the recurrence object; WEEKS_IN_MONTH also names the column in log and error
     * messages.
     */
    interface RepeatRuleColumn {
        static final String FREQUENCY = "frequency";

        static final String DAYS_IN_MONTH = "daysInMonth";

        static final String DAYS_IN_WEEK = "daysInWeek";

        static final String WEEKS_IN_MONTH = "weeksInMonth";

        static final String DAYS_IN_YEAR = "daysInYear";

        static final String EXPIRES = "expires";

        static final String INTERVAL = "interval";

        static final String MONTHS_IN_YEAR = "monthsInYear";

        static final String EXCEPTION_DATES = "exceptionDates";
    }

    public static class RuleParser implements JsonParser<JsCalendarRepeatRule> {
        @Override
        public JsCalendarRepeatRule parse(JSONObject json) throws InvalidRuleException {
            JsCalendarRepeatRule options = new JsCalendarRepeatRule();
            try {
                // Defaults to 1 when absent; a given interval below 1, such as 0, is rejected.
                options.interval = 1;
                if (json.has(RepeatRuleColumn.INTERVAL)) {
                    // getInt also coerces numeric strings and doubles, so '2' and 2.7 both give 2.
                    options.interval = json.getInt(RepeatRuleColumn.INTERVAL);
                    if (options.interval < 1) {
                        throw new InvalidRuleException("Calendar recurrence rule interval must be a position integer (>= 1)");
                    }
                }
                if (json.has(RepeatRuleColumn.EXPIRES)) {
                    options.expires = json.getString(RepeatRuleColumn.EXPIRES);
                }
                if (json.has(RepeatRuleColumn.EXCEPTION_DATES)) {
                    // Exception dates stay raw strings here and are parsed later, when the
                    // calendar intent is built.
                    options.exceptionDates = fromJsonToStringArray(json, RepeatRuleColumn.EXCEPTION_DATES);
                }

                // Without a frequency, no per-frequency list is read and frequency stays null.
                if (json.has(RepeatRuleColumn.FREQUENCY)) {
                    // An unrecognised frequency string throws IllegalArgumentException, which the
                    // catch below rewraps.
                    options.frequency = Frequency.toEnum(json.getString(RepeatRuleColumn.FREQUENCY));
                    if (options.frequency == Frequency.WEEKLY) {
                        if (json.has(RepeatRuleColumn.DAYS_IN_WEEK)) {
                            options.daysInWeek = fromJsonToIntArray(json, RepeatRuleColumn.DAYS_IN_WEEK);
                            validateRange(options.daysInWeek, new DayInWeekValidator());
                        }
                    } else if (options.frequency == Frequency.MONTHLY) {
                        if (json.has(RepeatRuleColumn.DAYS_IN_MONTH)) {
                            options.daysInMonth = fromJsonToIntArray(json, RepeatRuleColumn.DAYS_IN_MONTH);
                            validateRange(options.daysInMonth, new DayInMonthValidator());
                        }
                        if (json.has(RepeatRuleColumn.WEEKS_IN_MONTH)) {
                            options.weeksInMonth = fromJsonToIntArray(json, RepeatRuleColumn.WEEKS_IN_MONTH);
                            validateRange(options.weeksInMonth, new WeekInMonthValidator());
                        }
                    } else if (options.frequency == Frequency.YEARLY) {
                        if (json.has(RepeatRuleColumn.DAYS_IN_YEAR)) {
                            options.daysInYear = fromJsonToIntArray(json, RepeatRuleColumn.DAYS_IN_YEAR);
                            validateRange(options.daysInYear, new DayInYearValidator());
                        }
                        if (json.has(RepeatRuleColumn.MONTHS_IN_YEAR)) {
                            options.monthsInYear = fromJsonToIntArray(json, RepeatRuleColumn.MONTHS_IN_YEAR);
                            validateRange(options.monthsInYear, new MonthInYearValidator());
                        }
                    }
                }
            } catch (Exception e) {
                // JSON errors, enum lookups and the validators' own InvalidRuleException are all
                // caught here, and only the message is kept.
                throw new InvalidRuleException(e.getMessage());
            }
            return options;
        }
    }

    static private int[] fromJsonToIntArray(JSONObject json, String column) throws JSONException {
        JSONArray rawData = json.getJSONArray(column);
        int[] result = new int[rawData.length()];
        // Runs backwards but writes by index, so element order is kept and [1, 15] stays [1, 15].
        // A non-numeric element makes getInt throw JSONException.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = rawData.getInt(i);
        }
        return result;
    }

    static private String[] fromJsonToStringArray(JSONObject json, String column) throws JSONException {
        JSONArray rawData = json.getJSONArray(column);
        String[] result = new String[rawData.length()];
        // Works like fromJsonToIntArray; getString also turns non-string elements such as 5 into
        // their text.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = rawData.getString(i);
        }
        return result;
    }

    static private void validateRange(int[] dataList, RangeValidator valid) throws InvalidRuleException {
        // Stops at the first out-of-range value, checking from the end, so daysInWeek [2, 7] fails
        // on 7 with '7 is invalid. daysInWeek must be between [0,6]'. An empty list passes.
        for (int i = dataList.length - 1; i >= 0; i--) {
            valid.validate(dataList[i]);
        }
    }

    public enum Frequency {
        DAILY("daily"), WEEKLY("weekly"), MONTHLY("monthly"), YEARLY("yearly");

        /**
         * Matches the four lowercase names in any case. Any other string reaches valueOf, which
         * then throws IllegalArgumentException, because every spelling of the constant names has
         * already been matched.
         */
        public static Frequency toEnum(String freq) {
            if (freq.toLowerCase().equals("daily")) {
                return DAILY;
            } else if (freq.toLowerCase().equals("weekly")) {
                return WEEKLY;
            } else if (freq.toLowerCase().equals("monthly")) {
                return MONTHLY;
            } else if (freq.toLowerCase().equals("yearly")) {
                return YEARLY;
            }
            return valueOf(freq);
        }

        private Frequency(String freq) {
            this.freq = freq;
        }

        @Override
        public String toString() {
            // Lowercase spelling; the intent builder uppercases it for the FREQ key.
            return this.freq;
        }

        final String freq;
    }

    abstract static class RangeValidator {
        /**
         * All ranges are inclusive. For days in a month and in a year, the calendar transformers
         * shift non-positive values down by one, so -30..31 becomes -31..-1 and 1..31 in the rule.
         */
        static final int MIN_WEEK_IN_MONTH = -3;

        static final int MAX_WEEK_IN_MONTH = 4;

        static final int MIN_MONTH_IN_YEAR = 1;

        static final int MAX_MONTH_IN_YEAR = 12;

        static final int MIN_DAY_IN_YEAR = -364;

        static final int MAX_DAY_IN_YEAR = 365;

        static final int MIN_DAY_IN_MONTH = -30;

        static final int MAX_DAY_IN_MONTH = 31;

        /**
         * Sunday is 0, matching the weekday code table that the intent builder indexes with these
         * values.
         */
        static final int MIN_DAY_IN_WEEK = 0;

        static final int MAX_DAY_IN_WEEK = 6;

        public abstract void validate(int i) throws InvalidRuleException;

        public void validateBetweenAndThrow(int i, String column, int min, int max) throws InvalidRuleException {
            if (i < min || i > max) {
                throw new InvalidRuleException(i + " is invalid. " + column + " must be between [" + min + "," + max + "]");
            }
        }
    }

    public static class WeekInMonthValidator extends RangeValidator {
        @Override
        public void validate(int i) throws InvalidRuleException {
            validateBetweenAndThrow(i, RepeatRuleColumn.WEEKS_IN_MONTH, MIN_WEEK_IN_MONTH, MAX_WEEK_IN_MONTH);
        }
    }

    public static class MonthInYearValidator extends RangeValidator {
        @Override
        public void validate(int i) throws InvalidRuleException {
            validateBetweenAndThrow(i, RepeatRuleColumn.MONTHS_IN_YEAR, MIN_MONTH_IN_YEAR, MAX_MONTH_IN_YEAR);
        }
    }

    public static class DayInYearValidator extends RangeValidator {
        @Override
        public void validate(int i) throws InvalidRuleException {
            validateBetweenAndThrow(i, RepeatRuleColumn.DAYS_IN_YEAR, MIN_DAY_IN_YEAR, MAX_DAY_IN_YEAR);
        }
    }

    public static class DayInWeekValidator extends RangeValidator {
        @Override
        public void validate(int i) throws InvalidRuleException {
            validateBetweenAndThrow(i, RepeatRuleColumn.DAYS_IN_WEEK, MIN_DAY_IN_WEEK, MAX_DAY_IN_WEEK);
        }
    }

    public static class DayInMonthValidator extends RangeValidator {
        @Override
        public void validate(int i) throws InvalidRuleException {
            validateBetweenAndThrow(i, RepeatRuleColumn.DAYS_IN_MONTH, MIN_DAY_IN_MONTH, MAX_DAY_IN_MONTH);
        }
    }

    /**
     * At least 1 after a successful parse.
     */
    private int interval;

    private String expires;

    private String[] exceptionDates;

    /**
     * Null when the JSON has no frequency.
     */
    private Frequency frequency;

    /**
     * Each list is set only when its key is present and the frequency uses it; otherwise it stays
     * null.
     */
    private int[] daysInWeek;

    private int[] daysInMonth;

    private int[] weeksInMonth;

    private int[] monthsInYear;

    private int[] daysInYear;

    /**
     * Instances are created only by RuleParser.
     */
    private JsCalendarRepeatRule() {
    }

    public int[] getDaysInMonth() {
        return this.daysInMonth;
    }

    public int[] getDaysInWeek() {
        return this.daysInWeek;
    }

    public int[] getDaysInYear() {
        return this.daysInYear;
    }

    public String[] getExceptionDates() {
        return this.exceptionDates;
    }

    public String getExpires() {
        return this.expires;
    }

    public Frequency getFrequency() {
        return this.frequency;
    }

    public int getInterval() {
        return this.interval;
    }

    public int[] getMonthsInYear() {
        return this.monthsInYear;
    }

    public int[] getWeeksInMonth() {
        return this.weeksInMonth;
    }

}

/*
 * Holds one calendar event sent from an ad's script, read out of a JSONObject by
 * CalendarEventParser and then read through the getters. Every field but id is optional and stays
 * null when its key is absent. Date fields stay raw strings for the consumer to parse, while
 * status, transparency and recurrence are converted when read.
 */
package com.braneria.sdk.core.mraid;

import org.json.JSONException;
import org.json.JSONObject;

public class JsCalendarEvent {

    public static class CalendarEventParser implements JsonParser<JsCalendarEvent> {
        @Override
        public JsCalendarEvent parse(JSONObject json) throws JsCalendarRepeatRule.InvalidRuleException, JSONException {
            final JsCalendarEvent options = new JsCalendarEvent();
            // The id is the parse time in milliseconds, not a value taken from the JSON.
            options.id = Long.toString(System.currentTimeMillis());

            if (json.has("description")) {
                options.description = json.getString("description");
            }
            if (json.has("location")) {
                options.location = json.getString("location");
            }
            if (json.has("start")) {
                options.start = json.getString("start");
            }
            if (json.has("end")) {
                options.end = json.getString("end");
            }
            if (json.has("status")) {
                // An unknown status string escapes as an IllegalArgumentException from valueOf,
                // which is unchecked and not among the declared exceptions.
                options.status = Status.toEnum(json.getString("status"));
            }
            if (json.has("transparency")) {
                options.transparency = Transparency.toEnum(json.getString("transparency"));
            }
            if (json.has("recurrence")) {
                // A malformed recurrence object throws InvalidRuleException and aborts parsing of
                // the whole event.
                options.recurrence = new JsCalendarRepeatRule.RuleParser().parse(json.getJSONObject("recurrence"));
            }
            if (json.has("reminder")) {
                options.reminder = json.getString("reminder");
            }
            if (json.has("summary")) {
                options.summary = json.getString("summary");
            }

            return options;
        }
    }

    public enum Transparency {
        TRANSPARENT("transparent"), OPAQUE("opaque");

        final String prop;

        Transparency(String prop) {
            this.prop = prop;
        }

        /**
         * Matches 'transparent' or 'opaque' in any case. Any other string reaches valueOf, which
         * then throws IllegalArgumentException, because every spelling of the two constant names
         * has already been matched.
         */
        public static Transparency toEnum(String param) {
            if (param.toLowerCase().equals("transparent")) {
                return TRANSPARENT;
            } else if (param.toLowerCase().equals("opaque")) {
                return OPAQUE;
            }
            return valueOf(param);
        }

        @Override
        public String toString() {
            // Returns the lowercase JSON spelling rather than the constant name.
            return this.prop;
        }
    }

    public enum Status {
        PENDING("pending"), TENTATIVE("tentative"), CONFIRMED("confirmed"), CANCELLED("cancelled");

        /**
         * Follows the same scheme as Transparency.toEnum: 'Tentative' or 'TENTATIVE' gives
         * TENTATIVE, and an unmatched string throws IllegalArgumentException from valueOf.
         */
        public static Status toEnum(String status) {
            if (status.toLowerCase().equals("pending")) {
                return PENDING;
            } else if (status.toLowerCase().equals("tentative")) {
                return TENTATIVE;
            } else if (status.toLowerCase().equals("confirmed")) {
                return CONFIRMED;
            } else if (status.toLowerCase().equals("cancelled")) {
                return CANCELLED;
            }
            return valueOf(status);
        }

        private Status(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return this.status;
        }

        final String status;
    }

    private String description;

    private String location;

    private String summary;

    private String start;

    private String end;

    private Status status;

    private Transparency transparency;

    private String id;

    private String reminder;

    private JsCalendarRepeatRule recurrence;

    /**
     * Instances are created only by CalendarEventParser.
     */
    private JsCalendarEvent() {
    }

    public String getDescription() {
        return this.description;
    }

    public String getEnd() {
        return this.end;
    }

    public String getId() {
        return this.id;
    }

    public String getLocation() {
        return this.location;
    }

    public JsCalendarRepeatRule getRecurrence() {
        return this.recurrence;
    }

    public String getReminder() {
        return this.reminder;
    }

    public String getStart() {
        return this.start;
    }

    public Status getStatus() {
        return this.status;
    }

    public String getSummary() {
        return this.summary;
    }

    public Transparency getTransparency() {
        return this.transparency;
    }

}

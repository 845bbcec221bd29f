/*
 * Collects recurrence-rule parameters as key/value pairs and joins them into a semicolon-separated
 * rule string. It accepts only the keys that a subclass registers in addAllKeys.
 */
package com.braneria.sdk.core.mraid;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

abstract public class CalendarRecurrenceRuleBuilder {

    protected final String name;

    static class ParameterTable extends Hashtable<String, String> {
        public String join() {
            if (this.isEmpty()) {
                return "";
            }
            StringBuilder joinBuilder = new StringBuilder();
            // Order follows Hashtable key enumeration, not insertion order, so {FREQ=DAILY,
            // INTERVAL=2} may join as 'FREQ=DAILY;INTERVAL=2' or the reverse.
            Enumeration<String> keyEnumeration = keys();
            while (keyEnumeration.hasMoreElements()) {
                String key = keyEnumeration.nextElement();
                String value = get(key);
                joinBuilder.append(';').append(key).append('=').append(value);
            }
            joinBuilder.deleteCharAt(0);
            return joinBuilder.toString();
        }
    }

    protected final ParameterTable ruleParams;

    final HashSet<String> keys;

    public CalendarRecurrenceRuleBuilder(String name) {
        this.name = name;
        this.ruleParams = new ParameterTable();
        this.keys = new HashSet<String>();
        // The subclass override runs during construction, before the subclass's own fields are
        // initialised, which is why keys and ruleParams are created first.
        this.addAllKeys();
    }

    protected abstract void addAllKeys();

    public void addRule(final String key, final String value) {
        if (!this.keys.contains(key)) {
            return;
        }
        // Hashtable rejects null values, so a null value for an accepted key throws
        // NullPointerException. A repeated key replaces the earlier value.
        this.ruleParams.put(key, value);
    }

    public String buildRule() {
        if (this.ruleParams.isEmpty()) {
            return "";
        }
        return ruleParams.join();
    }

    public String getName() {
        return this.name;
    }
}

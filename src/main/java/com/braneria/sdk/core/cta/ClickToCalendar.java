/*
 * Turns a calendar URL's brace block into a device calendar event. The constructor reads the
 * properties, picks a time zone and converts the "MM/dd/yyyy HH:mm" startDate and endDate strings
 * to epoch milliseconds; perform then puts those values into an edit intent. DATE_FORMATTER is
 * static and shared by all instances, so each constructor sets its zone just before parsing.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ClickToCalendar extends AbstractClickToAction {
	private final PropertiesMap properties;
	private final TimeZone timeZone;
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm");
	private final boolean allDayEvent;
	private final String startDate;
	private String endDate;
	private long beginTime;
	private long endTime;

	public ClickToCalendar(final String url) throws ParseActionException {
		super(url);
		properties = parseProperties(url);

		// An empty timeZone value selects the device default; otherwise the ID goes to
		// TimeZone.getTimeZone.
		timeZone = (!properties.get("timeZone").isEmpty()) ? TimeZone
				.getTimeZone(properties.get("timeZone")) : TimeZone
				.getDefault();
		DATE_FORMATTER.setTimeZone(timeZone);

		if (properties.containsKey("allDay")) {
			// Only the exact lowercase "true" marks an all-day event.
			allDayEvent = properties.get("allDay").equals("true") ? true
					: false;
		} else {
			allDayEvent = false;
		}
		startDate = properties.get("startDate");
		// times are passed in milliseconds; the current time is kept if the
		// start date can't be parsed
		final Calendar cal = Calendar.getInstance();
		beginTime = cal.getTimeInMillis();
		try {
			cal.setTime(DATE_FORMATTER.parse(startDate));
			beginTime = cal.getTimeInMillis();
		} catch (final ParseException e) {
			Log.e(ClickToCalendar.class.getSimpleName()
					+ " throws "
					+ e.getMessage()
					+ " while parsing beginDate, so we use current date time instead.");
		}
		// All-day events never read endDate, so endDate stays null and endTime 0.
		if (!allDayEvent) {
			endDate = properties.get("endDate");
			try {
				// The same Calendar is reused; if this parse fails, endTime stays 0 rather than
				// taking the current time.
				cal.setTime(DATE_FORMATTER.parse(endDate));
				endTime = cal.getTimeInMillis();
			} catch (final ParseException e) {
				Log.e(ClickToCalendar.class.getSimpleName()
						+ " throws "
						+ e.getMessage()
						+ " while parsing endDate, so we use current date time instead.");
			}
		}
	}

	public long getBeginTime() {
		return beginTime;
	}

	public String getDescription() {
		return properties.get("notes");
	}

	public String getEndDate() {
		return endDate;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getEventUrl() {
		return properties.get("url");
	}

	public String getLocation() {
		return properties.get("location");
	}

	public String getStartDate() {
		return startDate;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	// accessors
	public String getTitle() {
		return properties.get("title");
	}

	public boolean isAllDayEvent() {
		return allDayEvent;
	}

	@Override
	public void perform(final AdModel model) {
		// this creates an intent to use the default calendar application
		// present on the phone to create the event under the selected date
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		// A calendar URL without a brace block yields no properties, so nothing is launched.
		if (properties.isEmpty()) {
			return;
		}
		intent.setType("vnd.android.cursor.item/event");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("beginTime", getBeginTime());
		intent.putExtra("title", getTitle());
		// The event link and notes are joined on separate lines because both go into the single
		// description extra.
		intent
				.putExtra("description", getEventUrl() + "\n"
						+ getDescription());
		intent.putExtra("eventLocation", getLocation());
		intent.putExtra("allDay", allDayEvent);
		if (!allDayEvent) {
			// An endTime of 0 means no end date was parsed, so the calendar app chooses the end
			// itself.
			if (getEndTime() != 0) {
				intent.putExtra("endTime", getEndTime());
			}
		}
		try {
			model.getApplicationContext().startActivity(intent);
		} catch (final Exception e) {
			Log.e(ClickToCalendar.class.getSimpleName() + " throws: "
					+ e.getMessage());
			model.onClickthroughFailure();
		}
	}
}

/*
 * Maps a click URL to an action object by its scheme prefix; the result's perform later launches
 * the matching Android activity.
 */
package com.braneria.sdk.core.cta;

public class ClickToActionFactory {

	private static final String TAG_CALENDAR = "calendar:";

	private static final String TAG_CALL = "tel:";

	private static final String TAG_CONTACT = "contact:";

	private static final String TAG_EMAIL = "mailto:";

	private static final String TAG_SMS = "sms:";

	private static final String TAG_FACEBOOK = "facebook:";

	private static final String TAG_TWITTER = "twitter:";

	public static AbstractClickToAction make(final String url) {
		// default if the calendar or contact tag creation fails
		AbstractClickToAction clickToAction;
		try {
			// Prefixes are tested in this order and the first case-sensitive match wins; anything
			// unmatched, such as an http link, becomes ClickToDefault. A null url throws
			// NullPointerException here, which is not caught.
			if (url.startsWith(TAG_CALENDAR)) {
				clickToAction = new ClickToCalendar(url);
			} else if (url.startsWith(TAG_CALL)) {
				clickToAction = new ClickToCall(url);
			} else if (url.startsWith(TAG_CONTACT)) {
				clickToAction = new ClickToContact(url);
			} else if (url.startsWith(TAG_EMAIL)) {
				clickToAction = new ClickToEmail(url);
			} else if (url.startsWith(TAG_SMS)) {
				clickToAction = new ClickToSms(url);
			} else if (url.startsWith(TAG_FACEBOOK)) {
				clickToAction = new ClickToFacebook(url);
			} else if (url.startsWith(TAG_TWITTER)) {
				clickToAction = new ClickToTwitter(url);
			} else {
				clickToAction = new ClickToDefault(url);
			}
		} catch (ParseActionException e) {
			// Only the constructors that parse a brace block can fail, and then the URL is still
			// handled, just as a plain view action.
			try {
				if (false) {
					throw (ParseActionException) null;
				}
				clickToAction = new ClickToDefault(url);
			} catch (ParseActionException ee) {
				clickToAction = null;
			}
		}
		return clickToAction;
	}
}

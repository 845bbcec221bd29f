/*
 * Opens the messaging app for an "sms:" URL with an optional "?body=" text. The number and body
 * are only filled in when perform runs, so the getters return empty strings before that.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

public class ClickToSms extends AbstractClickToAction {
	private String number = "";
	private String body = "";

	public ClickToSms(final String url) {
		super(url);
	}

	public String getBody() {
		return body;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public void perform(final AdModel model) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// For "sms:123?body=Hi", the part before "?body=" gives number "123" after its first
		// colon, and body becomes "Hi".
		final String[] properties = url.split("\\?body=");
		if (properties != null && properties.length > 0) {
			number = properties[0].substring(url.indexOf(":") + 1);
			if (properties.length > 1) {
				body = properties[1];
			}
		}
		intent.setData(Uri.parse("sms:" + number));
		intent.putExtra("sms_body", body);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			model.getApplicationContext().startActivity(intent);
		} catch (final Exception e) {
			model.onClickthroughFailure();
		}
	}
}

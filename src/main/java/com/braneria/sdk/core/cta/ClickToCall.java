/*
 * Starts a phone call screen by viewing the whole "tel:" URL, reporting any launch failure to the
 * model.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToCall extends AbstractClickToAction {

	private final String phoneNumber;

	public ClickToCall(final String url) {
		super(url);
		// Drops the four-character "tel:" prefix, e.g. "tel:123" gives "123"; perform uses the
		// full url instead.
		phoneNumber = url.substring(4);
	}

	// accessor
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public void perform(final AdModel model) {
		try {
			final Uri number = Uri.parse(url);
			final Intent intent = new Intent(Intent.ACTION_VIEW, number);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			model.getApplicationContext().startActivity(intent);
		} catch (final Exception e) {
			Log.e(ClickToCall.class.getSimpleName() + " throws: "
					+ e.getMessage());
			model.onClickthroughFailure();
		}
	}
}

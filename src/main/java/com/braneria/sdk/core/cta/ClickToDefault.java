/*
 * Fallback action that views the whole URL with ACTION_VIEW so the system picks a handler, such as
 * a browser for http links; launch failures are logged and reported to the model.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToDefault extends AbstractClickToAction {
	// Default action
	public ClickToDefault(final String url) {
		super(url);
	}

	@Override
	public void perform(final AdModel model) {
		try {
			final Uri uri = Uri.parse(url);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			model.getApplicationContext().startActivity(intent);
		} catch (final Exception e) {
			Log.e(ClickToDefault.class.getSimpleName() + " throws: "
					+ e.getMessage());
			model.onClickthroughFailure();
		}
	}
}

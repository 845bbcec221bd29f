/*
 * Builds a new-contact screen from a contact URL's brace block. The constructor parses the
 * properties and joins the address fields once into postal; the getters read single properties,
 * and perform copies them into the system contacts insert intent.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.provider.ContactsContract;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToContact extends AbstractClickToAction {
	private PropertiesMap properties;
	private String postal;
	private final static String[] POSTAL_KEYS = { "street", "city", "state",
			"zip", "country" };
	private static final String ADDRESS_DELIM = ", ";

	public ClickToContact(final String url) throws ParseActionException {
		super(url);
		properties = parseProperties(url);
		postal = parsePostal();
	}

	/**
	 * Joins street, city, state and zip each followed by ", ", skipping empty ones, then appends
	 * country with no delimiter. With city "A", zip "B" and an empty country the result is "A, B,
	 * ".
	 */
	private String parsePostal() {
		final StringBuilder addressBuilder = new StringBuilder();
		for (int index = 0; index < POSTAL_KEYS.length - 1; index++) {
			final String postalMember = properties.get(POSTAL_KEYS[index]);
			if (!postalMember.isEmpty()) {
				addressBuilder.append(postalMember).append(ADDRESS_DELIM);
			}
		}
		final int postalLength = POSTAL_KEYS.length - 1;
		if (postalLength >= 0) {
			final String postalMember = properties.get(POSTAL_KEYS[postalLength]);
			if (!postalMember.isEmpty()) {
				addressBuilder.append(postalMember);
			}
		}
		return addressBuilder.toString();
	}

	// accessor
	public String getCompany() {
		return properties.get("company");
	}

	public String getEmail() {
		return properties.get("email");
	}

	public String getFax() {
		return properties.get("fax");
	}

	public String getFirstName() {
		return properties.get("firstName");
	}

	/**
	 * The space and last name are added only when a lastName key exists.
	 */
	public String getFullName() {
		return properties.get("firstName")
				+ (properties.containsKey("lastName") ? (" " + properties
						.get("lastName")) : "");
	}

	public String getLastName() {
		return properties.get("lastName");
	}

	public String getPhoneNumber() {
		return properties.get("phone");
	}

	public String getPostal() {
		return postal;
	}

	public String getWorkUrl() {
		return properties.get("url");
	}

	@Override
	public void perform(final AdModel model) {
		final Intent intent = new Intent(Intent.ACTION_INSERT);
		// A contact URL without a brace block has no properties, so no screen opens.
		if (properties.isEmpty()) {
			return;
		}
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

		final String nameKey = "name";
		intent.putExtra(nameKey, this.getFullName());
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, this.getEmail());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE,
				this.getPhoneNumber());
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY,
				this.getCompany());
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL,
				this.getPostal());
		// The fax number fills the secondary phone slot, and the next extra labels that slot as a
		// work fax.
		intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,
				this.getFax());
		intent
				.putExtra(
						ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
						android.provider.Contacts.PhonesColumns.FAX_WORK);
		// notes field to host the url
		intent.putExtra(ContactsContract.Intents.Insert.NOTES, this
				.getWorkUrl());

		// Starting an activity from the application context rather than an Activity requires this
		// flag on Android.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			model.getApplicationContext().startActivity(intent);
		} catch (final Exception e) {
			Log.e(ClickToContact.class.getSimpleName() + " throws: "
					+ e.getMessage());
			model.onClickthroughFailure();
		}
	}
}

/*
 * Base type for ad click actions: each subclass keeps the raw URL and implements perform, and
 * subclasses needing key/value data call parseProperties from their constructor to read a
 * "{key:value|key:value}" block that follows a colon.
 */
package com.braneria.sdk.core.cta;

import com.braneria.sdk.core.AdModel;

public abstract class AbstractClickToAction {
	protected final String url;

	public AbstractClickToAction(final String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public abstract void perform(AdModel model);

	protected PropertiesMap parseProperties(final String url) throws ParseActionException {
		try {
			final PropertiesMap properties = new PropertiesMap();
			if (url.matches(".*:\\{.*\\}")) {
				final String testStr = url.substring(url.indexOf("{") + 1,
						url.indexOf("}"));
				String keyvalue[] = testStr.split("\\|");
				for (int i = 0; i < keyvalue.length; ++i) {
					keyvalue[i] = keyvalue[i].trim();
					String split[] = keyvalue[i].split(":");
					final String key = split[0];
					if (split.length > 2) {
						String temp = "";
						for (int j = 1; j < split.length - 1; ++j) {
							temp += split[j] + ":";
						}
						temp += split[split.length - 1];
						split[1] = temp;
					}
					if (split.length >= 2) {
						final String value = split[1].trim();
						properties.put(key, value);
					}
				}
			}
			return properties;
		} catch (Exception e) {
			throw new ParseActionException(url);
		}
	}
}

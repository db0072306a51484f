/*
 * Stand-in for Google Analytics' HitBuilders (not served here): an event hit is a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			this.hit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			this.hit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			this.hit.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			Map<String, String> result = new HashMap<String, String>(this.hit);
			result.put("&t", "event");
			return result;
		}
	}
}

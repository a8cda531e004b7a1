/*
 * Picks one display string from Greek, English, French and German candidates according to the
 * locale preference. When the matching candidate is empty it falls back to English, and in the
 * default case an empty English falls back to Greek.
 */
package sollerix.lib;

import sollerix.lib.settings.Preferences;

public abstract class ValueResolver {
	/**
	 * Turns null and the literal text "null" into an empty string and trims everything else.
	 */
	protected String sanitize(String value) {
		if (value == null) {
			return "";
		}

		if ("null".equals(value)) {
			return "";
		}

		return value.trim();
	}
	
	public String resolve(String gr, String en) {
		return resolveForPreference(gr, en, "", "");
	}

	public String resolveWithDefault(String gr, String en, String fr) {
		return resolveForPreference(gr, en, fr, "");
	}

	public String resolveForPreference(String gr, String en, String fr, String de) {
		String result = "";

		gr = sanitize(gr);
		en = sanitize(en);
		fr = sanitize(fr);
		de = sanitize(de);

		// Example: with a Greek locale, gr "" and en "Hello" give "Hello"; with any unlisted
		// locale, en "" and gr "Γεια" give "Γεια".
		if (Preferences.isGreekLocale()) {
			if (gr.length() != 0) {
				result = gr;
			} else {
				result = en;
			}
		} else if (Preferences.isFrenchLocale()) {
			if (fr.length() != 0) {
				result = fr;
			} else {
				result = en;
			}
		} else if (Preferences.isGermanLocale()) {
			if (de.length() != 0) {
				result = de;
			} else {
				result = en;
			}
		} else {
			if (en.length() != 0) {
				result = en;
			} else {
				result = gr;
			}
		}

		if (result == null) {
			result = "";
		}

		if ("null".equals(result)) {
			result = "";
		}

		return result;
	}
}

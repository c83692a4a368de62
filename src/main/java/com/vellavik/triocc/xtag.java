/*
 * Parses values out of "key=value" pairs separated by ';' and fills ${name} placeholders in a
 * template from such a string. The int and long readers and replaceSymbols all go through
 * stringOrDefault for lookup. selfTest logs four sample lookups so their results can be compared
 * by eye.
 */
package com.vellavik.triocc;

import android.util.Log;

public class xtag {

	static public int intOrDefault(String str, final String key, int def) {
		String tmp = stringOrDefault(str, key, null);
		if (tmp == null)
			return def;
		try {
			// If the value does not parse, for example "id=x", def is returned unchanged.
			def = Integer.parseInt(tmp);
		} catch (final Exception ex) {
		}
		return def;

	}

	static public long longOrDefault(String str, final String key, long def) {
		String tmp = stringOrDefault(str, key, null);
		if (tmp == null)
			return def;
		try {
			def = Long.parseLong(tmp);
		} catch (final Exception ex) {
		}
		return def;
	}

	// Looks up "key=value" in a ';'-separated string, also matching the
	// upper-case form of the key.
	static public String stringOrDefault(final String str, final String key,
			String def) {
		String ret = def;
		if (str == null || key == null)
			return def;
		if (key.length() == 0)
			return def;
		// Since str is longer than key, it is at least as long as key plus "=", so the prefix
		// substring below stays in range.
		if (str.length() <= key.length())
			return def;

		String lookFor = key + "=";
		String lookForUpper = lookFor.toUpperCase();
		int ix = 0;
		// A key at the very start of str has no ';' before it, so it is matched on its own.
		if ((str.substring(0, lookFor.length()).equals(lookFor))
				|| (str.substring(0, lookForUpper.length()).equals(lookForUpper)))
			ix = 0;
		else {
			// Elsewhere the key must follow a ';', so looking up "id" does not match inside
			// "noid=5".
			lookFor = ";" + lookFor;
			lookForUpper = lookFor.toUpperCase();
			ix = str.indexOf(lookFor);
			if (ix == -1) {
				ix = str.indexOf(lookForUpper);
			}
		}
		if (ix >= 0) {
			// The value ends at the next ';' or at the end of str; for "id=3;name=x", "id" gives
			// "3".
			final int eix = str.indexOf(";", ix + lookFor.length());
			if (eix >= 0) {
				ret = str.substring(ix + lookFor.length(), eix);
			} else {
				ret = str.substring(ix + lookFor.length());
			}
		}
		return ret;
	}

	// Replaces ${name} with the value of name from valueString and
	// resolves backslash escapes (\n becomes a newline).
	public static String replaceSymbols(final String template,
			final String valueString) {
		String ret = "";
		// A trailing backslash with nothing after it is dropped; other escaped characters, such as
		// \$, are kept literally.
		boolean escape = false;
		for (int x = 0; x < template.length(); ++x) {
			char c = template.charAt(x);
			if (escape) {
				escape = false;
				if (c == 'n') {
					c = '\n';
				}
				ret += c;
			} else if (c == '\\') {
				escape = true;
			} else if (c == '$') {
				// A '$' in the last three characters is kept literally.
				if (x >= (template.length() - 3)) {
					ret += c;
				} else if (template.charAt(x + 1) != '{') {
					ret += c;
				} else {
					boolean found = false;
					String symbol = "";
					int symbolEnd = x;
					for (int y = x + 2; y < template.length(); ++y) {
						if (template.charAt(y) == '}') {
							found = true;
							symbol = template.substring(x + 2, y);
							symbolEnd = y;
							break;
						}
					}
					if (found) {
						// A missing name becomes an empty string, so "Hi ${x}" with "y=1" gives
						// "Hi ".
						String rep = stringOrDefault(valueString, symbol, "");
						rep = rep.replace("\\n", "\n");
						ret += rep;
					} else {
						ret += c;
					}
					// Without a closing '}', symbolEnd is still x, so the '{' is copied as
					// ordinary text on the next pass.
					x = symbolEnd;
				}
			} else {
				ret += c;
			}
		}

		return ret;
	}

	public static void selfTest() {
		Log.i("Mainactivity:",
				"id sould be 3 "
						+ intOrDefault(
								"AQQ00;fc=SETAGSTATE;id=3;name=Bela Lugosi",
								"id", 23));
		Log.i("Mainactivity:",
				"noid sould be 23 "
						+ intOrDefault(
								"AQQ00;fc=SETAGSTATE;id=3;name=Bela Lugosi",
								"noid", 23));
		Log.i("Mainactivity:",
				"name sould be Bela Lugosi "
						+ stringOrDefault(
								"AQQ00;fc=SETAGSTATE;id=3;name=Bela Lugosi",
								"name", "NoName"));
		Log.i("Mainactivity:",
				"name sould be NoName "
						+ stringOrDefault(
								"AQQ00;fc=SETAGSTATE;id=3;name=Bela Lugosi",
								"noname", "NoName"));

	}

}

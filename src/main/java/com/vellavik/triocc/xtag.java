package com.vellavik.triocc;

import android.util.Log;

public class xtag {

	static public int intOrDefault(String str, final String key, int def) {
		String tmp = stringOrDefault(str, key, null);
		if (tmp == null)
			return def;
		try {
			// An unparsable value leaves def unchanged.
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
	static public String stringOrDefault(final String tmp, final String key,
			String def) {
		String ret = def;
		if (tmp == null || key == null)
			return def;
		if (key.length() == 0)
			return def;
		// Since tmp is longer than key, it is at least as long as key plus "=", so the prefix
		// substring below stays in range.
		if (tmp.length() <= key.length())
			return def;

		String lookFor = key + "=";
		String lookForUpper = lookFor.toUpperCase();
		int ix = 0;
		if ((tmp.substring(0, lookFor.length()).equals(lookFor))
				|| (tmp.substring(0, lookForUpper.length()).equals(lookForUpper)))
			ix = 0;
		else {
			// The leading ';' keeps a key like "id" from matching inside "noid=". The upper-case
			// form is tried only when the exact case is absent.
			lookFor = ";" + lookFor;
			lookForUpper = lookFor.toUpperCase();
			ix = tmp.indexOf(lookFor);
			if (ix == -1) {
				ix = tmp.indexOf(lookForUpper);
			}
		}
		if (ix >= 0) {
			// The value runs to the next ';' or to the end. In "fc=X;id=3;name=B", "id" gives "3".
			final int eix = tmp.indexOf(";", ix + lookFor.length());
			if (eix >= 0) {
				ret = tmp.substring(ix + lookFor.length(), eix);
			} else {
				ret = tmp.substring(ix + lookFor.length());
			}
		}
		return ret;
	}

	// Replaces ${name} with the value of name from valueString and
	// resolves backslash escapes (\n becomes a newline).
	public static String replaceSymbols(final String tmp,
			final String valueString) {
		String ret = "";
		boolean escape = false;
		for (int x = 0; x < tmp.length(); ++x) {
			char c = tmp.charAt(x);
			if (escape) {
				escape = false;
				if (c == 'n') {
					c = '\n';
				}
				ret += c;
			} else if (c == '\\') {
				escape = true;
			} else if (c == '$') {
				// Fewer than four characters left cannot hold "${x}", so the '$' stays literal.
				if (x >= (tmp.length() - 3)) {
					ret += c;
				} else if (tmp.charAt(x + 1) != '{') {
					ret += c;
				} else {
					boolean found = false;
					String symbol = "";
					int sumbPos = x;
					for (int y = x + 2; y < tmp.length(); ++y) {
						if (tmp.charAt(y) == '}') {
							found = true;
							symbol = tmp.substring(x + 2, y);
							sumbPos = y;
							break;
						}
					}
					if (found) {
						// An unknown symbol becomes an empty string.
						String rep = stringOrDefault(valueString, symbol, "");
						rep = rep.replace("\\n", "\n");
						ret += rep;
					} else {
						ret += c;
					}
					// Resumes after the closing '}'. If none was found, only the '$' is consumed.
					x = sumbPos;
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

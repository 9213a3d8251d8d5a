package com.drarinex.caas.common.utils;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

/**
 * convenience class to wrap up some string routines.
 */
public class StringUtils {
	public static final String S_NL = System.getProperties().getProperty(
			"line.separator");
	public static final String S_EMPTY = "";

	/**
	 * test if a string is null, empty or only whitespace
	 * 
	 * @param toTest
	 *            the string to test, may be null also
	 * @return true if it is null, empty or only whitespace
	 */
	public static boolean isStringNullOrEmpty(String toTest) {
		return null == toTest || toTest.trim().isEmpty();
	}

	public static String join(Iterable<String> strings, String separator) {
		StringBuilder sb = new StringBuilder();
		// Null input gives null. Null and blank strings are skipped, so "a", "", "b" joined with
		// "," gives "a,b".
		if (strings == null)
			return null;
		boolean includeSeparator = false;
		for (String s : strings) {
			if (isStringNullOrEmpty(s))
				continue;
			if (includeSeparator) {
				sb.append(separator);
            }
			sb.append(s);
			// A null separator joins the strings with nothing between them.
			includeSeparator = separator != null;
		}
		return sb.toString();
	}

    public static String indent(String string, int indentChars) {
        final String indent = Strings.repeat(S_EMPTY + " ", indentChars);
        final StringBuilder sb = new StringBuilder();
        boolean firstLine = true;
        // Splits only on the platform line separator, so text with other line endings is treated
        // as one line. Every line, including empty ones, is indented.
        for (String line : Splitter.on(S_NL).split(string)) {
          if (!firstLine) {
              sb.append(S_NL);
          }
          firstLine = false;
          sb.append(indent);
          sb.append(line);
        }
        return sb.toString();
    }


}

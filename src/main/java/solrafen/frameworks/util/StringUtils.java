package solrafen.frameworks.util;

import java.awt.Component;
import java.awt.Graphics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class with all sorts of utilities for strings.
 */
public class StringUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(StringUtils.class);


	/**
	 * Adds a period to the lexical representation of this value.
	 * @param str Input string
	 * @return Lexical representation with period added
	 */
	public static String addPeriod(String str)
	{
		// The string must be non-empty, since its last character is read.
		if (str.charAt(str.length()-1) == '.') {
			return str;
		}
		return str + ".";
	}

	/**
	 * Adds quotation marks at the beginning and at the end of the string. For an empty
	 * string, the method will return two quotation marks nevertheless.
	 * @param str Input string
	 * @return Given string with quotation marks attached
	 */
	public static String addQuotes(String str)
	{
		if (str.length() == 0) {
			return "\"\"";
		}

		// Each end is checked separately, so "\"abc" becomes "\"abc\"" and a lone quote character
		// is returned unchanged.
		if (str.charAt(0) != '\"') {
			str = '\"' + str;
		}

		if (str.charAt(str.length()-1) != '\"') {
			str = str + '\"';
		}

		return str;
	}

	/**
	 * Adds quotation marks at the beginning and at the end of the string. For an empty
	 * string, the method will return two quotation marks nevertheless.
	 * Unlike addQuotes(), the quotes will be added only on Windows.
	 * @param str Input string
	 * @return Given string with quotation marks attached
	 */
	public static String addQuotesIfWindows(String str)
	{
		// On other platforms the string is returned as given.
		if (MiscUtils.isWindows()) {
			return addQuotes(str);
		}

		return str;
	}


	/**
	 * Converts a string from underscored to camel-case. The string consists of
	 * multiple parts, each of which is separated by the '_' character. The parts will be
	 * joined together to a normal word, but each part will be capitalized.
	 * @param str Input string.
	 * @param doFirstLetter
	 *            If <code>true</code>, the first letter will be converted to upper case
	 * @return The given string in camel-case.
	 */
	public static String camelizeUnderscored(String str, boolean doFirstLetter) {
		String sOutput;

		if(str == null || str.length() == 0) {
			return str;
		}

		// E.g. "SET_NAME" with false gives "setName", and "MAX_RATE" with true gives "MaxRate".
		// split drops trailing empty parts, so a trailing underscore vanishes.
		String[] components = str.split("_");

		sOutput = "";
		if(doFirstLetter) {
			sOutput = sOutput +
				components[0].substring(0, 1).toUpperCase() +
				components[0].substring(1).toLowerCase();
		} else {
			sOutput = sOutput + components[0].toLowerCase();
		}

		// Two underscores in a row make an empty part, which is skipped.
		for(int i = 1; i < components.length; i++) {
			if(components[i].length() == 0) {
				continue;
			}
			sOutput = sOutput +
				components[i].substring(0, 1).toUpperCase() +
				components[i].substring(1).toLowerCase();
		}

		return sOutput;
	}

	/**
	 * Takes into consideration the font of the provided Component and returns the height of
	 * pixels of the string if it would to be drawn in that font.
	 * @param s the string to measure
	 * @param c the component that will be used to draw the string
	 * @return
	 *  Returns the height of pixels required by the string to be painted on the Component.
	 */
	public static int height(String s, Component c)
	{
		return c.getFontMetrics(c.getFont()).getHeight();
	}

	/**
	 * Takes into consideration the font of the provided Graphics and returns the height of
	 * pixels of the string if it would to be drawn in that font.
	 * @param s the string to measure
	 * @param g The graphic object that will be used on for the string
	 * @return
	 *  Returns the height of pixels required by the string to be painted on the Component.
	 */
	public static int height(String s, Graphics g)
	{
		return g.getFontMetrics(g.getFont()).getHeight();
	}

	/**
	 * Automatically handles plurals, i.e. adding an 's' to the provided words if required.
	 * @param str The basic form of the word, e.g. user
	 * @param count If different from 1 then str will receive an 's' as last character
	 * @return The pluralized form of the string
	 */
	public static String pluralize(String str, int count)
	{
		// Any count but 1, including 0 and negatives, gets the plural. Only "s" is appended.
		if (count == 1) {
			return str;
		}
		return str + "s";
	}


	/**
	 * Removes all characters that are invalid on filesystems.
	 * @param name The input filename, without path prefix.
	 * @return The name with all invalid characters removed.
	 */
	public static String sanitizeFileName(String name)
	{
		// Removes / \ ? % * : | " < >, e.g. "a:b?.txt" becomes "ab.txt".
		String invalidCharsPattern = "[/\\\\?%*:|\"<>]";
		return name.replaceAll(invalidCharsPattern, "");
	}


	/**
	 * Strip all the last / or \ in a String.
	 * @param s A string
	 * @return Returns your String without the last / or \
	 */
	public static String stripTrailingSlashes(String s) {
		if (s == null) {
			return null;
		}
		// Removes every trailing slash of either kind: "a/b//\\" gives "a/b", and a string of only
		// slashes gives "".
		int end = s.length()-1;
		while (end >= 0 &&
				(s.charAt(end)=='/' ||
				s.charAt(end)=='\\')) {
			end--;
		}
		return s.substring(0, end+1);
	}


	/**
	 * Takes into consideration the font of the provided Component and returns the width of
	 * pixels of the string if it would to be drawn in that font.
	 * @param s The string to measure
	 * @param c The component that will be used to draw the string
	 * @return Returns the width of pixels required by the string to be painted on the Component.
	 */
	public static int width(String s, Component c)
	{
		// Measured in the component's current font.
		return c.getFontMetrics(c.getFont()).stringWidth(s);
	}

	/**
	 * Takes into consideration the font of the provided Graphics and returns the width of
	 * pixels of the string if it would to be drawn in that font.
	 * @param s The string to measure
	 * @param g The Graphics object that will be used for the Component.
	 * @return Returns the width of pixels required by the string to be painted on the Component.
	 */
	public static int width(String s, Graphics g)
	{
		return g.getFontMetrics(g.getFont()).stringWidth(s);
	}
}

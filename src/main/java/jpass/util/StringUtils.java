/*
 * Removes leading and trailing white space, as judged by Character.isWhitespace; null input throws
 * NullPointerException.
 */
package jpass.util;

/** String utilities. */
public final class StringUtils
{
	/** Strips surrounding white space. */
	public static String stripString(String text)
	{
		return text.strip();
	}
}

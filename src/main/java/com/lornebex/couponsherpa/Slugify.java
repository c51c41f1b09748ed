/*
 * Turns text into a URL slug: each whitespace or asterisk becomes a hyphen, every character that
 * is not a word character or hyphen is removed, and the result is lowercased and URL-encoded as
 * UTF-8. Example: "Big Sale 50%" becomes "Big-Sale-50%", then "Big-Sale-50", then "big-sale-50".
 */
package com.lornebex.couponsherpa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convert unicode strings into something URL safe.
 */
public class Slugify {	
	/**
	 * The class matches one character at a time, so two spaces give two hyphens and "a*b" gives
	 * "a-b".
	 */
	private final static Pattern WHITESPACE = Pattern.compile("[\\s*]");
	private final static Pattern NONLATIN = Pattern.compile("[^\\w-]");
	
    public static String slugify(String input) throws UnsupportedEncodingException {		
        // Null or empty input returns an empty string without encoding.
        if (input == null || input.length() == 0) {
			return "";
		}
        Matcher m = WHITESPACE.matcher(input);
        String nowhitespace = m.replaceAll("-");

        m = NONLATIN.matcher(nowhitespace);
        String slug = m.replaceAll("");
        // Lowercasing with Locale.ENGLISH keeps the result the same whatever the device's language
        // is.
        String utf = URLEncoder.encode(slug.toLowerCase(Locale.ENGLISH), "UTF-8");
        
        return utf;
    }
}

/*
 * Turns text into a lowercase, URL-encoded slug. Whitespace becomes hyphens, other characters are
 * stripped, and null or empty input yields an empty string.
 */
package com.lornebex.couponsherpa.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class Slugify {

    /**
     * Each whitespace character or literal asterisk becomes its own hyphen, so "a  b" becomes
     * "a--b".
     */
    private final static Pattern WHITESPACE = Pattern.compile("[\\s*]");
    private final static Pattern NONLATIN = Pattern.compile("[^\\w-]");

    public static String slugify(String input) throws UnsupportedEncodingException {
        if ((input == null) || (input.length() == 0)) {
            return "";
        }

        String nowhitespace = WHITESPACE.matcher(input).replaceAll("-");
        String slug = NONLATIN.matcher(nowhitespace).replaceAll("");
        return URLEncoder.encode(slug.toLowerCase(Locale.ENGLISH), "UTF-8");
    }
}

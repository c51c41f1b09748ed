package com.nortafen.m2m.internal.util;

import java.util.regex.Pattern;

public class StringUtil {
    static {
        Pattern.compile("(\\(c\\))|(&copy;)", 2);
        Pattern.compile("(\\(r\\))|(&reg;)", 2);
        Pattern.compile("(\\(tm\\))|(&tm;)", 2);
        Pattern.compile("(\\\\r\\\\n)|\\\\r|\\\\n");
    }

    public static String quote(String text) {
        StringBuilder builder = new StringBuilder();
        StringUtil.appendQuoted(text, builder);
        return builder.toString();
    }

    /**
     * Wraps text in double quotes without escaping. null becomes the bare word null, so
     * quote(null) and quote("null") differ.
     */
    public static void appendQuoted(String text, StringBuilder builder) {
        if (text == null) {
            builder.append("null");
        } else {
            builder.append('\"');
            builder.append(text);
            builder.append('\"');
        }
    }
}

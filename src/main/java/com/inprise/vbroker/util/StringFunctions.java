/*
 * Converts between a delimited string and a string array, in both directions.
 */
package com.inprise.vbroker.util;

import java.util.StringTokenizer;

public final class StringFunctions {

    private StringFunctions() {
    }

    /**
     * Splits a string into the tokens between any of the delimiter characters.
     */
    public static String[] toStringArray(String s, String delimiters) {
        StringTokenizer tokens = new StringTokenizer(s, delimiters);
        // Tokens are counted first to size the array; empty tokens are skipped, so "a,,b" with ","
        // gives two elements.
        String[] result = new String[tokens.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tokens.nextToken();
        }
        return result;
    }

    public static String ArrayToString(String[] array, String separator) {
        return String.join(separator, array);
    }
}

/*
 * Detects, strips and adds one matching pair of quotes around a whole value, with '\0' standing
 * for no quoting. Quotes inside the value are never escaped or read.
 */
package com.selretec.common.utils;

/**
 * Single or double quotes around a whole value, as in shell assignments.
 */
public class StringQuoter {
    private StringQuoter() {
    }

    /**
     * Returns the quotation mark that opens and closes the value, or '\0' when it is not quoted.
     */
    public static char getQuotationMark(String value) {
        // The value needs at least two characters, so a lone quote character does not count as
        // quoted; "'a'" gives '\''.
        if (value != null && value.length() >= 2) {
            char first = value.charAt(0);
            if ((first == '\'' || first == '"') && value.charAt(value.length() - 1) == first) {
                return first;
            }
        }
        return '\0';
    }

    /**
     * A null value stays null and the mark '\0' leaves the value as is.
     */
    public static String quote(String value, char quotationMark) {
        if (value == null || quotationMark == '\0') {
            return value;
        }
        // The value is wrapped as it is, so a mark inside it is not escaped.
        return quotationMark + value + quotationMark;
    }

    public static String unquote(String value, char quotationMark) {
        // Strips only when the value carries that mark at both ends; unquote("x", '"') returns
        // "x".
        if (quotationMark != '\0' && getQuotationMark(value) == quotationMark) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public static String unquote(String value) {
        // Uses whatever mark the value itself carries.
        return unquote(value, getQuotationMark(value));
    }
}

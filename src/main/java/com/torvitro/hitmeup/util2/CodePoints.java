/*
 * Turns a Unicode code point into a one- or two-char String.
 */
package com.torvitro.hitmeup.util2;

public class CodePoints {

    public static String codePointToString(int codepoint) {
        return new String(Character.toChars(codepoint));
    }
}

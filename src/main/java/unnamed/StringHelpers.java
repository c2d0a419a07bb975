/*
 * Trims both ends of a string and treats Unicode space separators as blanks too.
 */
package unnamed;

public final class StringHelpers {
    /** Drops white space, the full-width and no-break spaces included, from both ends. */
    public static CharSequence trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        // An all-blank or empty string gives an empty sequence, because start meets end.
        return text.subSequence(start, end);
    }

    private static boolean isSpace(char c) {
        // isSpaceChar adds the no-break spaces that isWhitespace leaves out.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}

package com.galvarex.cottonon.handy;

public class StringUtils {
    /**
     * Upper-cases the first letter of each word and leaves the other letters as they are, so
     * "samsung" gives "Samsung" and "HTC" stays "HTC".
     */
    public static String toTitleCase(String input) {
        // A null input throws a NullPointerException.
        StringBuilder titleCase = new StringBuilder(input.length());
        boolean nextTitleCase = true;

        for (char c : input.toCharArray()) {
            // Only whitespace starts a new word, so "x-ray" gives "X-ray"; a letter right after a
            // hyphen keeps its case.
            if (Character.isWhitespace(c)) {
                nextTitleCase = true;
            }
            else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            titleCase.append(c);
        }

        return titleCase.toString();
    }
}

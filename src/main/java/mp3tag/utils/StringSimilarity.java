package mp3tag.utils;

/**
 * Compares two strings by their edit distance.
 */
public final class StringSimilarity {

    private StringSimilarity() {
    }

    /**
     * Calculates how similar two strings are, ignoring case.
     * A missing string counts as an empty one.
     *
     * @param first  first string, may be null
     * @param second second string, may be null
     * @return 1 for equal strings down to 0 for strings without anything in common
     */
    public static double similarity(final String first, final String second) {
        final String a = first == null ? "" : first.toLowerCase();
        final String b = second == null ? "" : second.toLowerCase();
        final int longerLength = Math.max(a.length(), b.length());
        if (longerLength == 0) {
            return 1.0;
        }
        return (longerLength - editDistance(a, b)) / (double) longerLength;
    }

    /**
     * Levenshtein distance: the number of inserted, deleted or replaced characters that turn one string into the other.
     */
    private static int editDistance(final String a, final String b) {
        int[] costs = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            costs[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int above = costs[j];
                final int replace = diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                costs[j] = Math.min(replace, Math.min(above, costs[j - 1]) + 1);
                diagonal = above;
            }
        }
        return costs[b.length()];
    }
}

package b.a.a.a.a;

import java.util.Arrays;

public class BoundedLevenshteinDistance
implements Metric<Integer> {
    public final Integer threshold = null;

    /**
     * Returns the edit distance; with a threshold, returns -1 once the distance exceeds it. Null
     * inputs throw in both modes.
     */
    public Integer distance(CharSequence left, CharSequence right) {
        if (this.threshold != null) {
            int limit = this.threshold;
            if (left == null || right == null) {
                throw new IllegalArgumentException("Strings must not be null");
            }
            if (limit < 0) {
                throw new IllegalArgumentException("Threshold must not be negative");
            }
            int leftLength = left.length();
            int rightLength = right.length();
            // Against an empty string the distance is the other length, e.g. "" vs "abc" gives 3,
            // or -1 when that is above the limit.
            if (leftLength == 0) {
                if (rightLength <= limit) {
                    return rightLength;
                }
                return -1;
            }
            if (rightLength == 0) {
                if (leftLength <= limit) {
                    return leftLength;
                }
                return -1;
            }
            // The shorter sequence indexes the cost rows, the longer one drives the outer loop.
            CharSequence outer;
            CharSequence inner;
            int outerLength;
            int innerLength;
            if (leftLength > rightLength) {
                outer = left;
                inner = right;
                outerLength = leftLength;
                innerLength = rightLength;
            } else {
                outer = right;
                inner = left;
                outerLength = rightLength;
                innerLength = leftLength;
            }
            int[] previous = new int[innerLength + 1];
            int[] current = new int[innerLength + 1];
            // Cells past the limit start at MAX_VALUE; e.g. limit 2 and inner length 5 give
            // boundary 3, so previous is [0,1,2,MAX,MAX,MAX].
            int boundary = Math.min(innerLength, limit) + 1;
            for (int j = 0; j < boundary; ++j) {
                previous[j] = j;
            }
            Arrays.fill(previous, boundary, previous.length, Integer.MAX_VALUE);
            Arrays.fill(current, Integer.MAX_VALUE);
            for (int i = 1; i <= outerLength; ++i) {
                char outerChar = outer.charAt(i - 1);
                current[0] = i;
                // Only a band of cells within the threshold around the diagonal is computed.
                int min = Math.max(1, i - limit);
                // Avoids int overflow in i + limit when the limit is very large.
                int max = i > Integer.MAX_VALUE - limit ? innerLength : Math.min(innerLength, i + limit);
                // An empty band means the length gap alone already exceeds the limit.
                if (min > max) {
                    return -1;
                }
                // Resets the cell left of the band so a value left from two rows back is not read
                // as a neighbour.
                if (min > 1) {
                    current[min - 1] = Integer.MAX_VALUE;
                }
                for (int j = min; j <= max; ++j) {
                    if (inner.charAt(j - 1) == outerChar) {
                        current[j] = previous[j - 1];
                        continue;
                    }
                    // Cheapest of insertion, deletion or substitution, plus one.
                    current[j] = Math.min(Math.min(current[j - 1], previous[j]), previous[j - 1]) + 1;
                }
                // After the swap, previous holds the row just built, so the result is read from
                // previous.
                int[] swap = current;
                current = previous;
                previous = swap;
            }
            if (previous[innerLength] <= limit) {
                return previous[innerLength];
            }
            return -1;
        } else if (left != null && right != null) {
            int leftLength = left.length();
            int rightLength = right.length();
            if (leftLength == 0) {
                return rightLength;
            }
            if (rightLength == 0) {
                return leftLength;
            }
            CharSequence outer;
            CharSequence inner;
            int outerLength;
            int innerLength;
            if (leftLength > rightLength) {
                outer = left;
                inner = right;
                outerLength = leftLength;
                innerLength = rightLength;
            } else {
                outer = right;
                inner = left;
                outerLength = rightLength;
                innerLength = leftLength;
            }
            // One row only: costs[j] still holds the previous row until overwritten, and upperLeft
            // keeps the diagonal value.
            int[] costs = new int[innerLength + 1];
            for (int j = 0; j <= innerLength; ++j) {
                costs[j] = j;
            }
            for (int i = 1; i <= outerLength; ++i) {
                int upperLeft = costs[0];
                char outerChar = outer.charAt(i - 1);
                costs[0] = i;
                for (int j = 1; j <= innerLength; ++j) {
                    int upper = costs[j];
                    int cost = inner.charAt(j - 1) == outerChar ? 0 : 1;
                    costs[j] = Math.min(Math.min(costs[j - 1] + 1, costs[j] + 1), upperLeft + cost);
                    upperLeft = upper;
                }
            }
            return costs[innerLength];
        } else {
            throw new IllegalArgumentException("Strings must not be null");
        }
    }
}

package app.util;

public abstract class VersionUtil {
    /**
     * Compares dot-separated numeric versions part by part; a missing part counts as 0, so "2.0"
     * equals "2.0.0". A part that is not a number also counts as 0. Returns a negative number, 0
     * or a positive number as a is older than, equal to or newer than b.
     */
    public static int compareVersions(String a, String b) {
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            long va = i < partsA.length ? parsePart(partsA[i]) : 0;
            long vb = i < partsB.length ? parsePart(partsB[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

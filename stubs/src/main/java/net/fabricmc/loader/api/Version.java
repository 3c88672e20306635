// Stand-in for the Fabric loader: a dotted version that compares number by number.
package net.fabricmc.loader.api;

import java.util.Arrays;

public record Version(String text, int[] parts) implements Comparable<Version> {
    public static Version parse(String text) {
        // Drops any pre-release suffix, so 1.0-beta equals 1.0 here, unlike Fabric's ordering.
        String core = text.split("[+-]", 2)[0];
        return new Version(text, Arrays.stream(core.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }
}

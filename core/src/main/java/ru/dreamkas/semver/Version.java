/*
 * Holds a three-part version; toString joins the parts with dots, so Version.of(1, 2, 3) prints
 * 1.2.3.
 */
package ru.dreamkas.semver;

public record Version(int major, int minor, int patch) {

    public static Version of(int major, int minor, int patch) {
        return new Version(major, minor, patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}

// Stands in for Play services' Preconditions: refuses an argument that fails its check.
package common;

public final class Checks {
    private Checks() {}

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }
}

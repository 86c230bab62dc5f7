// Stands in for Play services' Preconditions: refuses an argument that fails its check.
package com.google.android.gms.common.internal;

public final class Preconditions {
    private Preconditions() {}

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }
}

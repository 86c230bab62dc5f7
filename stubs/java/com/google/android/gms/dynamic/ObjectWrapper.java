// Stands in for Play services' ObjectWrapper: wraps an object and hands it back on unwrap.
package com.google.android.gms.dynamic;

public final class ObjectWrapper implements IObjectWrapper {
    private final Object value;

    private ObjectWrapper(Object value) {
        this.value = value;
    }

    public static IObjectWrapper wrap(Object value) {
        return new ObjectWrapper(value);
    }

    public static Object unwrap(IObjectWrapper wrapper) {
        return ((ObjectWrapper) wrapper).value;
    }
}

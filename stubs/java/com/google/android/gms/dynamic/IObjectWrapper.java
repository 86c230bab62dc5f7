// Stands in for Play services' IObjectWrapper: an object handed across as a wrapper.
package com.google.android.gms.dynamic;

public interface IObjectWrapper {
}

// Stands in for Play services' ObjectWrapper: wraps an object and hands it back on unwrap.
package wrapper;

public final class DataBlob implements DataBlobLike {
    private final Object value;

    public DataBlob(Object value) {
        this.value = value;
    }

    public static Object unwrap(DataBlobLike blob) {
        return ((DataBlob) blob).value;
    }
}

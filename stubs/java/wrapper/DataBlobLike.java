// Stands in for Play services' IObjectWrapper: an object handed across as a wrapper.
package wrapper;

public interface DataBlobLike {
}

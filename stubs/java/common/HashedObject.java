// Stands in for Play services' local side of the certificate-data interface (its binder stub),
// which certificate classes extend.
package common;

public abstract class HashedObject implements CertificateLike {
}

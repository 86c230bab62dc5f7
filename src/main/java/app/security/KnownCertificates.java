/*
 * Holds the primary and secondary certificates from CertificateConstants in a two-entry array.
 */
package app.security;

public final class KnownCertificates {

	public static final app.security.CertificateHash[] known = new CertificateHash[] { CertificateConstants.primaryCertificate, CertificateConstants.secondaryCertificate };

}

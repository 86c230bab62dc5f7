package app.security;

/**
 * The certificates KnownCertificates lists. The project holds no certificate data: their 25 bytes
 * are placeholders.
 */
public final class CertificateConstants {

    public static final CertificateHash primaryCertificate = new ByteWrapper(new byte[] {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });

    public static final CertificateHash secondaryCertificate = new ByteWrapper(new byte[] {
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 });

}

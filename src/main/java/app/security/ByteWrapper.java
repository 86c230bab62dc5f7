package app.security;

/**
 * Certificate hash over a byte array kept as given.
 */
public class ByteWrapper extends CertificateHash {

    private final byte[] bytes;

    public ByteWrapper(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    public byte[] getCertBytes() {
        return bytes;
    }

}

package app.security;

import android.os.RemoteException;
import android.util.Log;

import common.HashedObject;
import common.CertificateLike;
import common.Checks;

import wrapper.DataBlobLike;
import wrapper.DataBlob;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Equality compares the full certificate bytes; the hash only filters out mismatches early.
 */
public abstract class CertificateHash extends HashedObject {

    public final int hash;

    public CertificateHash(byte[] cert) {
        // Certificate data is expected to be exactly 25 bytes long
        Checks.checkArgument(cert.length == 25);
        // The hash is computed once from the constructor input. getCertBytes must return those
        // same bytes, or equals and hashCode will disagree.
        this.hash = Arrays.hashCode(cert);
    }

    public static byte[] toLatin1Bytes(String str) {
        try {
            // ISO-8859-1 is a standard charset, so this catch cannot fire in practice.
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException exception) {
            throw new AssertionError(exception);
        }
    }

    public abstract byte[] getCertBytes();

    @Override
    public final int getHash() {
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        byte[] bytes = null;
        boolean bool = false;

        if ((obj == null) || !(obj instanceof CertificateLike)) {
            return false;
        }

        try {
            CertificateLike localCertificateLike = (CertificateLike) obj;
            // Comparing hashes first means a mismatch never has to fetch the other side's bytes.
            if (localCertificateLike.getHash() != hash) {
                return false;
            }
            DataBlobLike dblob = localCertificateLike.toDataBlob();
            if (dblob == null) {
                return false;
            }
            bytes = ((byte[]) DataBlob.unwrap(dblob));
            bool = Arrays.equals(getCertBytes(), bytes);
            return bool;
        } catch (RemoteException re) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", re);
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final DataBlobLike toDataBlob() {
        return new DataBlob(getCertBytes());
    }

}

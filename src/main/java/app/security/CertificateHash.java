/*
 * Holds a certificate's bytes with a precomputed hash and compares it with any CertificateLike by
 * hash first, then by its unwrapped bytes. Subclasses supply the bytes through getCertBytes.
 */
package app.security;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import common.HashedObject;
import common.CertificateLike;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class CertificateHash extends HashedObject {

    public final int hash;

    public CertificateHash(byte[] cert) {
        // Certificate data is expected to be exactly 25 bytes long
        Preconditions.checkArgument(cert.length == 25);
        // Computed once from the constructor's array, so equals and hashCode stay consistent only
        // if getCertBytes returns the same content.
        this.hash = Arrays.hashCode(cert);
    }

    public static byte[] toLatin1Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException exception) {
            // The Java platform must support ISO-8859-1, so this branch is not expected to run.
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
        if ((obj == null) || !(obj instanceof CertificateLike)) {
            return false;
        }

        try {
            CertificateLike other = (CertificateLike) obj;
            // The cheap int check rejects most mismatches before the other side's bytes are
            // fetched and compared.
            if (other.getHash() != hash) {
                return false;
            }
            IObjectWrapper wrapper = other.getWrappedBytes();
            if (wrapper == null) {
                return false;
            }
            return Arrays.equals(getCertBytes(), (byte[]) ObjectWrapper.unwrap(wrapper));
        } catch (RemoteException re) {
            // A remote failure is logged and treated as not equal instead of being thrown.
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", re);
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final IObjectWrapper getWrappedBytes() {
        return ObjectWrapper.wrap(getCertBytes());
    }

}

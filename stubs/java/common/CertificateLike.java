// Stands in for Play services' certificate-data interface (ICertData): a certificate's hash and
// its bytes in a wrapper, each possibly fetched from another process.
package common;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertificateLike {
    int getHash() throws RemoteException;

    IObjectWrapper getWrappedBytes() throws RemoteException;
}

/*
 * Rebuilds a GoogleSignInAccount from a Parcel in the SafeParcel format. createFromParcel reads
 * the object header to learn where the object ends. It then reads one header int per field and
 * dispatches on its id to a typed reader. Fields may therefore arrive in any order, and any id
 * absent from the parcel leaves its variable at null or 0. newArray supplies typed arrays for
 * Parcelable arrays.
 */
package app.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class GoogleSignInAccountCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInAccount[size];
    }
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String id = null;
        String idToken = null;
        String email = null;
        String name = null;
        Uri photoUrl = null;
        String serverAuthCode = null;
        int version = 0;
        long timestamp = 0;
        String obfuscatedIdentifier = null;
        ArrayList<Scope> scopes = null;
        String givenName = null;
        String familyName = null;
        // The returned value is the absolute parcel position where this object's data ends; the
        // loop below never reads past it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < end) {
            final int header = parcel.readInt();
            
            // Each header holds the field id; the same header is passed to the reader so it can
            // take the field's size from it.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: version = SafeParcelReader.readInt(parcel, header); continue;
                case 2: id = SafeParcelReader.createString(parcel, header); continue;
                case 3: idToken = SafeParcelReader.createString(parcel, header); continue;
                case 4: email = SafeParcelReader.createString(parcel, header); continue;
                case 5: name = SafeParcelReader.createString(parcel, header); continue;
                case 6: photoUrl = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR); continue;
                case 7: serverAuthCode = SafeParcelReader.createString(parcel, header); continue;
                case 8: timestamp = SafeParcelReader.readLong(parcel, header); continue;
                case 9: obfuscatedIdentifier = SafeParcelReader.createString(parcel, header); continue;
                case 10: scopes = SafeParcelReader.createTypedList(parcel, header, Scope.CREATOR); continue;
                case 11: givenName = SafeParcelReader.createString(parcel, header); continue;
                case 12: familyName = SafeParcelReader.createString(parcel, header); continue;
                // Unknown ids are skipped by their encoded size, so a parcel from a writer with
                // extra fields still parses and the loop keeps advancing.
                default: SafeParcelReader.skipUnknownField(parcel, header); continue;
            }
        }
        
        // Checks that reading stopped exactly at the end position; a mismatch means the parcel is
        // malformed.
        SafeParcelReader.ensureAtEnd(parcel, end);
        
        return new GoogleSignInAccount(version, id, idToken, email, name, photoUrl, serverAuthCode, timestamp, obfuscatedIdentifier, scopes, givenName, familyName);
    }
}

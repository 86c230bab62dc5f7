/*
 * Rebuilds GoogleSignInOptions from a SafeParcel-formatted Parcel. It uses the same loop as the
 * other creators: read the object header for its end, then read a header int per field and
 * dispatch on the id. Ids 1 to 10 are decoded, covering scopes, account, three request flags,
 * client id, hosted domain, extensions and session id. Booleans absent from the parcel stay false
 * and objects stay null.
 */
package app.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class GoogleSignInOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInOptions[size];
    }
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        ArrayList<GoogleSignInOptionsExtensionParcelable> extensions = null;
        Account account = null;
        String sessionId = null;
        ArrayList<Scope> scopes = null;
        String clientId = null;
        String hostedDomain = null;
        int version = 0;
        boolean idTokenRequested = false;
        boolean serverAuthCodeRequested = false;
        boolean forceCodeForRefreshToken = false;
        
        // End position of this object; every field read below must finish before it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < end) {
            final int header = parcel.readInt();
            
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: version = SafeParcelReader.readInt(parcel, header); continue;
                case 2: scopes = SafeParcelReader.createTypedList(parcel, header, Scope.CREATOR); continue;
                case 3: account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR); continue;
                case 4: idTokenRequested = SafeParcelReader.readBoolean(parcel, header); continue;
                case 5: serverAuthCodeRequested = SafeParcelReader.readBoolean(parcel, header); continue;
                case 6: forceCodeForRefreshToken = SafeParcelReader.readBoolean(parcel, header); continue;
                case 7: clientId = SafeParcelReader.createString(parcel, header); continue;
                case 8: hostedDomain = SafeParcelReader.createString(parcel, header); continue;
                // Extensions arrive as a flat typed list and are reshaped into a by-type form only
                // when the result is built below.
                case 9: extensions = SafeParcelReader.createTypedList(parcel, header, GoogleSignInOptionsExtensionParcelable.CREATOR); continue;
                case 10: sessionId = SafeParcelReader.createString(parcel, header); continue;
                // Unknown ids are skipped by their encoded length so that newer parcels remain
                // readable.
                default: SafeParcelReader.skipUnknownField(parcel, header); continue;
            }
        }
        
        // Throws if the position does not land exactly on the end recorded from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        
        // extensionsByType converts the possibly null extensions list into the form the
        // constructor takes.
        return new GoogleSignInOptions(version, scopes, account, idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken, clientId, hostedDomain, GoogleSignInOptions.extensionsByType(extensions), sessionId);
    }
}

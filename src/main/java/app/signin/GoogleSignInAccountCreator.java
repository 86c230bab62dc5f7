package app.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import parcels.ParcelReader;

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
        int end = ParcelReader.validateHeader(parcel);
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < end) {
            final int header = parcel.readInt();
            
            switch ((char)header) {
                case '\u0001': version = ParcelReader.readInt(parcel, header); continue;
                case '\u0002': id = ParcelReader.createString(parcel, header); continue;
                case '\u0003': idToken = ParcelReader.createString(parcel, header); continue;
                case '\u0004': email = ParcelReader.createString(parcel, header); continue;
                case '\u0005': name = ParcelReader.createString(parcel, header); continue;
                case '\u0006': photoUrl = ParcelReader.createParcelable(parcel, header, Uri.CREATOR); continue;
                case '\u0007': serverAuthCode = ParcelReader.createString(parcel, header); continue;
                case '\b': timestamp = ParcelReader.readLong(parcel, header); continue;
                case '\t': obfuscatedIdentifier = ParcelReader.createString(parcel, header); continue;
                case '\n': scopes = ParcelReader.createTypedList(parcel, header, Scope.CREATOR); continue;
                case '\u000b': givenName = ParcelReader.createString(parcel, header); continue;
                case '\f': familyName = ParcelReader.createString(parcel, header); continue;
                default: ParcelReader.skipUnknownField(parcel, header); continue;
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, end);
        
        return new GoogleSignInAccount(version, id, idToken, email, name, photoUrl, serverAuthCode, timestamp, obfuscatedIdentifier, scopes, givenName, familyName);
    }
}

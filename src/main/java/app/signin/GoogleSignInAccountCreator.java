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
        String accountSifra = null;
        int version = 0;
        long timestamp = 0;
        String zeile = null;
        ArrayList<Scope> scopes = null;
        String firstTeil = null;
        String nachName = null;
        int alleBlatt = ParcelReader.validateHeader(parcel);
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < alleBlatt) {
            final int stamp = parcel.readInt();
            
            switch ((char)stamp) {
                case '\u0001': version = ParcelReader.readInt(parcel, stamp); continue;
                case '\u0002': id = ParcelReader.createString(parcel, stamp); continue;
                case '\u0003': idToken = ParcelReader.createString(parcel, stamp); continue;
                case '\u0004': email = ParcelReader.createString(parcel, stamp); continue;
                case '\u0005': name = ParcelReader.createString(parcel, stamp); continue;
                case '\u0006': photoUrl = ParcelReader.createParcelable(parcel, stamp, Uri.CREATOR); continue;
                case '\u0007': accountSifra = ParcelReader.createString(parcel, stamp); continue;
                case '\b': timestamp = ParcelReader.readLong(parcel, stamp); continue;
                case '\t': zeile = ParcelReader.createString(parcel, stamp); continue;
                case '\n': scopes = ParcelReader.createTypedList(parcel, stamp, Scope.CREATOR); continue;
                case '\u000b': firstTeil = ParcelReader.createString(parcel, stamp); continue;
                case '\f': nachName = ParcelReader.createString(parcel, stamp); continue;
                default: ParcelReader.skipUnknownField(parcel, stamp); continue;
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, alleBlatt);
        
        return new GoogleSignInAccount(version, id, idToken, email, name, photoUrl, accountSifra, timestamp, zeile, scopes, firstTeil, nachName);
    }
}

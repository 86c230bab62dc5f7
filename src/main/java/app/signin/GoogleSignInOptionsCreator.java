package app.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import parcels.ParcelReader;
import app.signin2.ExtraEntry;

public final class GoogleSignInOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInOptions[size];
    }
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        ArrayList<ExtraEntry> extensions = null;
        Account account = null;
        String sessionId = null;
        ArrayList<Scope> scopes = null;
        String clientId = null;
        String accountName = null;
        int unZello = 0;
        boolean Salem = false;
        boolean Koseair = false;
        boolean InFilm = false;
        
        int alleBlatt = ParcelReader.validateHeader(parcel);
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < alleBlatt) {
            final int stamp = parcel.readInt();
            
            switch ((char)stamp) {
                case '\u0001': unZello = ParcelReader.readInt(parcel, stamp); continue;
                case '\u0002': scopes = ParcelReader.createTypedList(parcel, stamp, Scope.CREATOR); continue;
                case '\u0003': account = ParcelReader.createParcelable(parcel, stamp, Account.CREATOR); continue;
                case '\u0004': Salem = ParcelReader.readBoolean(parcel, stamp); continue;
                case '\u0005': Koseair = ParcelReader.readBoolean(parcel, stamp); continue;
                case '\u0006': InFilm = ParcelReader.readBoolean(parcel, stamp); continue;
                case '\u0007': clientId = ParcelReader.createString(parcel, stamp); continue;
                case '\b': accountName = ParcelReader.createString(parcel, stamp); continue;
                case '\t': extensions = ParcelReader.createTypedList(parcel, stamp, ExtraEntry.CREATOR); continue;
                case '\n': sessionId = ParcelReader.createString(parcel, stamp); continue;
                default: ParcelReader.skipUnknownField(parcel, stamp); continue;
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, alleBlatt);
        
        return new GoogleSignInOptions(unZello, scopes, account, Salem, Koseair, InFilm, clientId, accountName, GoogleSignInOptions.f(extensions), sessionId);
    }
}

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
        String hostedDomain = null;
        int version = 0;
        boolean idTokenRequested = false;
        boolean serverAuthCodeRequested = false;
        boolean forceCodeForRefreshToken = false;
        
        int end = ParcelReader.validateHeader(parcel);
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < end) {
            final int header = parcel.readInt();
            
            switch ((char)header) {
                case '\u0001': version = ParcelReader.readInt(parcel, header); continue;
                case '\u0002': scopes = ParcelReader.createTypedList(parcel, header, Scope.CREATOR); continue;
                case '\u0003': account = ParcelReader.createParcelable(parcel, header, Account.CREATOR); continue;
                case '\u0004': idTokenRequested = ParcelReader.readBoolean(parcel, header); continue;
                case '\u0005': serverAuthCodeRequested = ParcelReader.readBoolean(parcel, header); continue;
                case '\u0006': forceCodeForRefreshToken = ParcelReader.readBoolean(parcel, header); continue;
                case '\u0007': clientId = ParcelReader.createString(parcel, header); continue;
                case '\b': hostedDomain = ParcelReader.createString(parcel, header); continue;
                case '\t': extensions = ParcelReader.createTypedList(parcel, header, ExtraEntry.CREATOR); continue;
                case '\n': sessionId = ParcelReader.createString(parcel, header); continue;
                default: ParcelReader.skipUnknownField(parcel, header); continue;
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, end);
        
        return new GoogleSignInOptions(version, scopes, account, idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken, clientId, hostedDomain, GoogleSignInOptions.f(extensions), sessionId);
    }
}

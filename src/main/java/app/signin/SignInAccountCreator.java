package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;

import parcels.ParcelReader;

public final class SignInAccountCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new SignInAccount[size];
    }
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateHeader(parcel);
        String email = "";
        GoogleSignInAccount account = null;
        String userId = "";
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            
            switch ((char)header) {
                case '\u0004': email = ParcelReader.createString(parcel, header); continue;
                case '\u0007': account = ParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR); continue;
                case '\b': userId = ParcelReader.createString(parcel, header); continue;
                default: ParcelReader.skipUnknownField(parcel, header); continue;
            }
        }
        
        ParcelReader.ensureAtEnd(parcel, end);
        return new SignInAccount(email, account, userId);
    }
}

/*
 * Rebuilds a SignInAccount from a SafeParcel-formatted Parcel, reading only field ids 4, 7 and 8
 * and skipping all others. The nested account is decoded through GoogleSignInAccount.CREATOR.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInAccountCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new SignInAccount[size];
    }
    
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Unlike the other creators, the strings default to "" rather than null when their field
        // is absent.
        String email = "";
        GoogleSignInAccount account = null;
        String userId = "";
        
        // Read each field by its id until the end of the object is reached
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            
            switch (SafeParcelReader.getFieldId(header)) {
                case 4: email = SafeParcelReader.createString(parcel, header); continue;
                case 7: account = SafeParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR); continue;
                case 8: userId = SafeParcelReader.createString(parcel, header); continue;
                // Any other id, including ids a newer writer may add, is skipped by its encoded
                // size.
                default: SafeParcelReader.skipUnknownField(parcel, header); continue;
            }
        }
        
        // Confirms the reads ended exactly at the recorded end before the account is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInAccount(email, account, userId);
    }
}

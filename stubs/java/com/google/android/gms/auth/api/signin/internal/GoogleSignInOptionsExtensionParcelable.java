// Stands in for Play services' sign-in options extension (GoogleSignInOptionsExtensionParcelable):
// a SafeParcel object whose field 2 holds the extension's type.
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class GoogleSignInOptionsExtensionParcelable {
    public final int type;

    private GoogleSignInOptionsExtensionParcelable(int type) {
        this.type = type;
    }

    public static final Parcelable.Creator<GoogleSignInOptionsExtensionParcelable> CREATOR = new Parcelable.Creator<GoogleSignInOptionsExtensionParcelable>() {
        @Override
        public GoogleSignInOptionsExtensionParcelable createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            int type = 0;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                // Only field 2 is kept; the version (field 1) and Bundle (field 3) that Play
                // services' class also reads are skipped here.
                if (SafeParcelReader.getFieldId(header) == 2) type = SafeParcelReader.readInt(parcel, header);
                else SafeParcelReader.skipUnknownField(parcel, header);
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new GoogleSignInOptionsExtensionParcelable(type);
        }

        @Override
        public GoogleSignInOptionsExtensionParcelable[] newArray(int size) {
            return new GoogleSignInOptionsExtensionParcelable[size];
        }
    };
}

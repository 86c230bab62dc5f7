// Stands in for Play services' sign-in options extension (GoogleSignInOptionsExtensionParcelable):
// a SafeParcel object whose field 2 holds the extension's type.
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ExtraEntry {
    public final int type;

    private ExtraEntry(int type) {
        this.type = type;
    }

    public static final Parcelable.Creator<ExtraEntry> CREATOR = new Parcelable.Creator<ExtraEntry>() {
        @Override
        public ExtraEntry createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            int type = 0;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                if (SafeParcelReader.getFieldId(header) == 2) type = SafeParcelReader.readInt(parcel, header);
                else SafeParcelReader.skipUnknownField(parcel, header);
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new ExtraEntry(type);
        }

        @Override
        public ExtraEntry[] newArray(int size) {
            return new ExtraEntry[size];
        }
    };
}

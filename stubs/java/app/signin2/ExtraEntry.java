// Stands in for Play services' sign-in options extension (GoogleSignInOptionsExtensionParcelable):
// a SafeParcel object whose field 2 holds the extension's type.
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class ExtraEntry {
    public final int type;

    private ExtraEntry(int type) {
        this.type = type;
    }

    public static final Parcelable.Creator<ExtraEntry> CREATOR = new Parcelable.Creator<ExtraEntry>() {
        @Override
        public ExtraEntry createFromParcel(Parcel parcel) {
            int end = ParcelReader.validateHeader(parcel);
            int type = 0;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                if ((char) header == 2) type = ParcelReader.readInt(parcel, header);
                else ParcelReader.skipUnknownField(parcel, header);
            }
            ParcelReader.ensureAtEnd(parcel, end);
            return new ExtraEntry(type);
        }

        @Override
        public ExtraEntry[] newArray(int size) {
            return new ExtraEntry[size];
        }
    };
}

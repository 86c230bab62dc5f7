/*
 * Rebuilds a ConfigRecord from a safe-parcel, reading fields by id until the object's end offset.
 */
package app.security;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ValueParcelCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // These defaults remain when a field is absent: 0, null and -1.
    int intValue = 0;
    String name = null;
    long longValue = -1;

    // Field ids: 1 = string, 2 = int, 3 = long; unknown fields are skipped
    while (parcel.dataPosition() < end) {
      // If a field id appears twice, the later value overwrites the earlier.
      int header = parcel.readInt();
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          name = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          intValue = SafeParcelReader.readInt(parcel, header);
          break;
        case 3:
          longValue = SafeParcelReader.readLong(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }

    // Throws if reading did not stop exactly at the end offset.
    SafeParcelReader.ensureAtEnd(parcel, end);

    return new ConfigRecord(name, intValue, longValue);
  }

  @Override
  public final Object[] newArray(int size) {
    // Used by Parcel when it reads arrays of this type.
    return new ConfigRecord[size];
  }
}

package app.security;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class ValueParcelCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateHeader(parcel);
    int intValue = 0;
    String name = null;
    long longValue = -1;

    // Field ids: 1 = string, 2 = int, 3 = long; unknown fields are skipped
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      switch ((char) header) {
        case '\u0001':
          name = ParcelReader.readString(parcel, header);
          break;
        case '\u0002':
          intValue = ParcelReader.readInt(parcel, header);
          break;
        case '\u0003':
          longValue = ParcelReader.readLong(parcel, header);
          break;
        default:
          ParcelReader.skipField(parcel, header);
      }
    }

    ParcelReader.checkEnd(parcel, end);

    return new ConfigRecord(name, intValue, longValue);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ConfigRecord[size];
  }
}

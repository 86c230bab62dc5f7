package app.security;

/**
 * A named record with an int and a long value, as ValueParcelCreator reads it from a parcel.
 */
public final class ConfigRecord {

    public final String name;
    public final int intValue;
    public final long longValue;

    public ConfigRecord(String name, int intValue, long longValue) {
        this.name = name;
        this.intValue = intValue;
        this.longValue = longValue;
    }

}

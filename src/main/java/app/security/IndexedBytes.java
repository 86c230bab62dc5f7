/*
 * Pairs a byte array, handed to ByteWrapper, with an int index.
 */
package app.security;

public final class IndexedBytes extends ByteWrapper {

    public final int index;

    public IndexedBytes(byte[] bytes, int index) {
        super(bytes);
        this.index = index;
    }

}

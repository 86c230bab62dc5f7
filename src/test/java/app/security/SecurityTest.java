/*
 * Unit test of CertificateHash equality. Known certificates must equal copies of their bytes held
 * by another subclass and differ from other bytes, and arrays of the wrong length must be refused.
 */
package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * J36: certificate equality against KnownCertificates.
 */
public class SecurityTest {

    /**
     * Builds a 25-byte array filled with one value, the length the certificate classes accept.
     */
    private static byte[] bytes(int value) {
        byte[] bytes = new byte[25];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void certificatesEqualOnlyForTheSameBytes() {
        assertArrayEquals(new CertificateHash[] { CertificateConstants.primaryCertificate, CertificateConstants.secondaryCertificate }, KnownCertificates.known);

        // Wraps a clone in IndexedBytes, so equality is checked across two subclasses and not by
        // array identity.
        CertificateHash copy = new IndexedBytes(CertificateConstants.primaryCertificate.getCertBytes().clone(), 4);
        assertTrue(KnownCertificates.known[0].equals(copy));
        assertTrue(copy.equals(KnownCertificates.known[0]));
        assertEquals(KnownCertificates.known[0].hashCode(), copy.hashCode());
        assertFalse(KnownCertificates.known[1].equals(copy));
        assertFalse(copy.equals(bytes(9)));
        assertFalse(copy.equals(null));

        // Same hash, other bytes: only the bytes fetched through the ObjectWrapper tell them apart
        byte[] first = bytes(0);
        // Setting index 24 to 31 in one array and index 23 to 1 in the other gives equal getHash
        // values, as the next assertion requires, so equals cannot rest on the hash alone.
        first[24] = 31;
        byte[] second = bytes(0);
        second[23] = 1;
        assertEquals(new ByteWrapper(first).getHash(), new ByteWrapper(second).getHash());
        assertNotEquals(new ByteWrapper(first), new ByteWrapper(second));
        assertEquals(new ByteWrapper(first), new ByteWrapper(first.clone()));

        // Arrays one byte short or one byte long are refused with IllegalArgumentException through
        // either subclass.
        assertThrows(IllegalArgumentException.class, () -> new ByteWrapper(new byte[24]));
        assertThrows(IllegalArgumentException.class, () -> new IndexedBytes(new byte[26], 0));
    }
}

/*
 * Robolectric tests that write parcels by hand in the SafeParcel layout. They check that the
 * sign-in and config creators read every field, skip ids they do not know, and refuse truncated or
 * malformed input with BadParcelableException; they also check that both Scope comparators order
 * scopes by their id string. Each header int holds the size in its high 16 bits and the field id
 * in its low 16 bits. begin and finish bracket fields of variable length and whole objects.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcel;

import app.security.ConfigRecord;
import app.security.ValueParcelCreator;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J34: the creators read objects written in the SafeParcel layout; J35: the Scope comparators.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInParcelTest {
    /**
     * Field id that marks the header of a whole object rather than of one field.
     */
    private static final int OBJECT = 0x4F45;

    // Starts a field (or, with id OBJECT, an object) whose length follows in the next int
    private static int begin(Parcel p, int id) {
        // 0xFFFF in the high half means the size does not fit in the header, so the reader takes
        // it from the next int, written as 0 here until finish patches it.
        p.writeInt(0xFFFF0000 | id);
        p.writeInt(0);
        // The returned position is where the content starts, just after the length int; finish
        // relies on that int sitting at start - 4.
        return p.dataPosition();
    }

    // Writes the length of what was written since begin
    private static void finish(Parcel p, int start) {
        // For example, an object holding one putInt field grows by 8 bytes, so 8 is written at
        // start - 4, and the position returns to the end so later writes append.
        int end = p.dataPosition();
        p.setDataPosition(start - 4);
        p.writeInt(end - start);
        p.setDataPosition(end);
    }

    private static void putInt(Parcel p, int id, int value) {
        // The size 4 fits inline in the high half, so no length int follows; id 2 gives the header
        // 0x00040002.
        p.writeInt((4 << 16) | id);
        p.writeInt(value);
    }

    private static void putLong(Parcel p, int id, long value) {
        // Same inline form with size 8, for a long.
        p.writeInt((8 << 16) | id);
        p.writeLong(value);
    }

    private static void putString(Parcel p, int id, String value) {
        int start = begin(p, id);
        // Parcel.writeString's own encoding is wrapped in a field of variable length, so the
        // reader can step over it by the patched length.
        p.writeString(value);
        finish(p, start);
    }

    private static void putScopes(Parcel p, int id, String... ids) {
        int start = begin(p, id);
        // A typed list: the count, then for each element a non-zero int marking it present,
        // followed by a nested Scope object with version 1 at id 1 and the scope string at id 2.
        p.writeInt(ids.length);
        for (String scope : ids) {
            p.writeInt(1);
            int object = begin(p, OBJECT);
            putInt(p, 1, 1);
            putString(p, 2, scope);
            finish(p, object);
        }
        finish(p, start);
    }

    /**
     * Writes a GoogleSignInAccount object with fields 1 to 12, plus an id 99 that no field uses,
     * placed among them so that skipping is tested mid-object.
     */
    private static void putAccount(Parcel p) {
        int object = begin(p, OBJECT);
        putInt(p, 1, 3);
        putString(p, 2, "id-7");
        putString(p, 3, "token");
        putString(p, 99, "unknown field");
        putString(p, 4, "ann@example.com");
        putString(p, 5, "Ann Lee");
        // The photo field wraps the Uri's own parcel form.
        int photo = begin(p, 6);
        Uri.parse("https://example.com/ann.png").writeToParcel(p, 0);
        finish(p, photo);
        putString(p, 7, "code");
        putLong(p, 8, 1700000000L);
        putString(p, 9, "obfuscated");
        putScopes(p, 10, "profile", "email");
        putString(p, 11, "Ann");
        putString(p, 12, "Lee");
        finish(p, object);
    }

    private static List<String> ids(List<Scope> scopes) {
        List<String> ids = new ArrayList<>();
        for (Scope scope : scopes) ids.add(scope.scopeUri);
        return ids;
    }

    /**
     * The creators read from the current position, so each parcel is rewound after writing.
     */
    private static Parcel rewound(Parcel p) {
        p.setDataPosition(0);
        return p;
    }

    @Test
    public void creatorsReadEveryFieldAndSkipUnknownOnes() {
        Parcel p = Parcel.obtain();
        putAccount(p);
        GoogleSignInAccount account = (GoogleSignInAccount) new GoogleSignInAccountCreator().createFromParcel(rewound(p));
        assertEquals(3, account.version);
        assertEquals("id-7", account.id);
        assertEquals("token", account.idToken);
        assertEquals("ann@example.com", account.email);
        assertEquals("Ann Lee", account.displayName);
        assertEquals(Uri.parse("https://example.com/ann.png"), account.photoUrl);
        assertEquals("code", account.serverAuthCode);
        assertEquals(1700000000L, account.expirationTime);
        assertEquals("obfuscated", account.obfuscatedIdentifier);
        assertEquals(Arrays.asList("profile", "email"), ids(account.scopes));
        assertEquals("Ann", account.givenName);
        assertEquals("Lee", account.familyName);
        // The reader must stop exactly at the object's end, having stepped over id 99 by its
        // length.
        assertEquals(p.dataSize(), p.dataPosition());

        p = Parcel.obtain();
        int object = begin(p, OBJECT);
        putString(p, 4, "ann@example.com");
        putInt(p, 5, 42);
        // Field 7 of SignInAccount holds a whole GoogleSignInAccount object, so the inner header
        // and length sit within the outer field's length.
        int nested = begin(p, 7);
        putAccount(p);
        finish(p, nested);
        putString(p, 8, "user-1");
        finish(p, object);
        SignInAccount signIn = (SignInAccount) new SignInAccountCreator().createFromParcel(rewound(p));
        assertEquals("ann@example.com", signIn.email);
        assertEquals("id-7", signIn.account.id);
        assertEquals(Arrays.asList("profile", "email"), ids(signIn.account.scopes));
        assertEquals("user-1", signIn.userId);

        p = Parcel.obtain();
        object = begin(p, OBJECT);
        putInt(p, 1, 3);
        putScopes(p, 2, "openid");
        int account3 = begin(p, 3);
        // Field 3 wraps android.accounts.Account's own parcel form, compared below with equals.
        new Account("ann@example.com", "com.google").writeToParcel(p, 0);
        finish(p, account3);
        // Booleans travel as ints: 1 reads as true and 0 as false, as the asserts on the three
        // flags expect.
        putInt(p, 4, 1);
        putInt(p, 5, 0);
        putInt(p, 6, 1);
        putString(p, 7, "client");
        putString(p, 8, "example.com");
        // Id 77 is unknown to the options creator, which steps over it by its inline size of 8.
        putLong(p, 77, 5L);
        // A list of two extension objects, each with version 1 at id 1 and its type (1, then 3) at
        // id 2.
        int extensions = begin(p, 9);
        p.writeInt(2);
        for (int type : new int[] {1, 3}) {
            p.writeInt(1);
            int entry = begin(p, OBJECT);
            putInt(p, 1, 1);
            putInt(p, 2, type);
            finish(p, entry);
        }
        finish(p, extensions);
        putString(p, 10, "session");
        finish(p, object);
        GoogleSignInOptions options = (GoogleSignInOptions) new GoogleSignInOptionsCreator().createFromParcel(rewound(p));
        assertEquals(3, options.version);
        assertEquals(Arrays.asList("openid"), ids(options.scopes));
        assertEquals(new Account("ann@example.com", "com.google"), options.account);
        assertTrue(options.idTokenRequested);
        assertFalse(options.serverAuthCodeRequested);
        assertTrue(options.forceCodeForRefreshToken);
        assertEquals("client", options.serverClientId);
        assertEquals("example.com", options.hostedDomain);
        assertEquals(2, options.extensions.size());
        // The size is 2, yet get(3) finds an entry, so the extensions are looked up by their type.
        assertEquals(3, options.extensions.get(3).type);
        assertEquals("session", options.logSessionId);

        p = Parcel.obtain();
        object = begin(p, OBJECT);
        putString(p, 1, "feature");
        // An unknown id between known ones: the creator must step over it and still read fields 2
        // and 3.
        putString(p, 9, "unknown field");
        putInt(p, 2, 7);
        putLong(p, 3, 123456789012L);
        finish(p, object);
        ConfigRecord record = (ConfigRecord) new ValueParcelCreator().createFromParcel(rewound(p));
        assertEquals("feature", record.name);
        assertEquals(7, record.intValue);
        assertEquals(123456789012L, record.longValue);

        // Fields left out keep their defaults
        p = Parcel.obtain();
        // An object header with length 0 and nothing after it, so no field is read.
        finish(p, begin(p, OBJECT));
        record = (ConfigRecord) new ValueParcelCreator().createFromParcel(rewound(p));
        assertNull(record.name);
        assertEquals(-1L, record.longValue);
    }

    @Test
    public void shortOrBrokenParcelsAreRefused() {
        // Not an object header
        Parcel p = Parcel.obtain();
        // The first int is a string field header with id 1, not OBJECT, so the creator refuses it.
        putString(p, 1, "feature");
        assertThrows(BadParcelableException.class, () -> new ValueParcelCreator().createFromParcel(rewound(p)));

        // The header claims more than the parcel holds
        Parcel cut = Parcel.obtain();
        int object = begin(cut, OBJECT);
        putInt(cut, 2, 7);
        finish(cut, object);
        // Rewrites the object length as 40 though only 8 content bytes follow, so the claimed end
        // lies past dataSize.
        cut.setDataPosition(object - 4);
        cut.writeInt(40);
        assertThrows(BadParcelableException.class, () -> new ValueParcelCreator().createFromParcel(rewound(cut)));

        // A field runs past the object's end
        Parcel over = Parcel.obtain();
        object = begin(over, OBJECT);
        putString(over, 5, "Ann Lee");
        putInt(over, 1, 3);
        finish(over, object);
        over.setDataPosition(object - 4);
        // Sets the object's length 4 bytes short of its real content, so the closing int field at
        // id 1 ends past the object's end while still inside the parcel.
        over.writeInt(over.dataSize() - object - 4);
        assertThrows(BadParcelableException.class, () -> new GoogleSignInAccountCreator().createFromParcel(rewound(over)));

        // An empty parcel
        assertThrows(BadParcelableException.class, () -> new SignInAccountCreator().createFromParcel(Parcel.obtain()));
        // A fresh parcel has no header int to read, so both creators must throw rather than return
        // an empty object.
        assertThrows(BadParcelableException.class, () -> new GoogleSignInOptionsCreator().createFromParcel(Parcel.obtain()));
    }

    @Test
    public void scopeComparatorsSortById() {
        // The scopes start out of order, so the sort has to move them; ScopeIdComparator is used
        // through its shared INSTANCE.
        List<Scope> scopes = new ArrayList<>(Arrays.asList(new Scope("openid"), new Scope("email"), new Scope("profile")));
        scopes.sort(ScopeIdComparator.INSTANCE);
        assertEquals(Arrays.asList("email", "openid", "profile"), ids(scopes));

        scopes = new ArrayList<>(Arrays.asList(new Scope("profile"), new Scope("openid"), new Scope("email")));
        scopes.sort(new ScopeIdOrderComparator());
        assertEquals(Arrays.asList("email", "openid", "profile"), ids(scopes));
        // Equal ids compare as 0, so the order comparator treats them as ties.
        assertEquals(0, new ScopeIdOrderComparator().compare(new Scope("email"), new Scope("email")));
    }
}

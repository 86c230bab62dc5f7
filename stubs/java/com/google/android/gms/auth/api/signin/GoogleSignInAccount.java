// Stands in for Play services' GoogleSignInAccount: holds the fields GoogleSignInAccountCreator
// reads from a parcel.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcelable;

import app.signin.GoogleSignInAccountCreator;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * Unlike Play services' class, which is Parcelable and exposes its fields through getters, this
 * stub implements no interface and has only public fields.
 */
public final class GoogleSignInAccount {
    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new GoogleSignInAccountCreator();

    public final int version;
    public final String id;
    public final String idToken;
    public final String email;
    public final String displayName;
    public final Uri photoUrl;
    public final String serverAuthCode;
    public final long expirationTime;
    public final String obfuscatedIdentifier;
    public final ArrayList<Scope> scopes;
    public final String givenName;
    public final String familyName;

    public GoogleSignInAccount(int version, String id, String idToken, String email, String displayName, Uri photoUrl, String serverAuthCode, long expirationTime, String obfuscatedIdentifier, ArrayList<Scope> scopes, String givenName, String familyName) {
        this.version = version;
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
        this.expirationTime = expirationTime;
        this.obfuscatedIdentifier = obfuscatedIdentifier;
        this.scopes = scopes;
        this.givenName = givenName;
        this.familyName = familyName;
    }
}

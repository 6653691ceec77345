// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth.api.signin).
// The Google account on the device is this stand-in's state: a run or a test calls
// GoogleSignInAccount.setDeviceAccount(new GoogleSignInAccount(serverAuthCode)), or with the
// account's id, name and email new GoogleSignInAccount(id, displayName, email, serverAuthCode)
// (null: no account).
// It counts as signed in to this app until a sign-out; the sign-in screen signs it in again.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    static volatile GoogleSignInAccount deviceAccount;
    private static volatile boolean signedOut;

    private final String id;
    private final String displayName;
    private final String email;
    private final String serverAuthCode;

    public GoogleSignInAccount(String serverAuthCode) {
        this(null, null, null, serverAuthCode);
    }

    public GoogleSignInAccount(String id, String displayName, String email, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    /** Puts an account on the device (null: none), signed in to this app. */
    public static void setDeviceAccount(GoogleSignInAccount account) {
        deviceAccount = account;
        signedOut = false;
    }

    /** The device account if it is signed in to this app, else null. */
    public static GoogleSignInAccount signedIn() {
        return signedOut ? null : deviceAccount;
    }

    public static void signOut() {
        signedOut = true;
    }

    static void signIn() {
        signedOut = false;
    }
}

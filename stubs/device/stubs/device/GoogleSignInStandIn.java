/*
 * Stand-in for Google Sign-In's own screen (Play services' SignInHubActivity), which Robolectric
 * doesn't have. The app starts it with startActivityForResult(googleSignInClient.getSignInIntent());
 * signIn answers it as that screen does once a person has chosen an account: it saves the account
 * where GoogleSignIn.getLastSignedInAccount reads it and returns the result Intent that
 * GoogleSignIn.getSignedInAccountFromIntent parses. The account's id token is a JWT whose payload
 * names the person's email, as Google's does (its signature here is a placeholder).
 */
package stubs.device;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public final class GoogleSignInStandIn {

    private GoogleSignInStandIn() {
    }

    /** The result Intent of a sign-in with this Google account (result code RESULT_OK). */
    public static Intent signIn(Context context, String email, String name) {
        String id = String.valueOf(Math.abs((long) email.hashCode()));
        long expires = System.currentTimeMillis() / 1000 + 3600;
        // An id token is always built here, whereas the real screen gives one only when the app's
        // GoogleSignInOptions called requestIdToken; likewise the scopes and the saved options
        // below are always DEFAULT_SIGN_IN, not the options the app's client requested.
        String idToken = part("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "."
                + part("{\"iss\":\"https://accounts.google.com\",\"sub\":\"" + id + "\",\"email\":\"" + email
                + "\",\"email_verified\":true,\"name\":\"" + name + "\",\"exp\":" + expires + "}") + "."
                + part("stand-in signature");
        // zaa is the library's factory (id, id token, email, display name, given name, family
        // name, photo, expiry in seconds, obfuscated id, granted scopes).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, email, name, name, "", null, expires, id,
                new HashSet<>(GoogleSignInOptions.DEFAULT_SIGN_IN.getScopes()));
        // The library's sign-in store (zbn): saves the account and holds it for getLastSignedInAccount.
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    private static String part(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

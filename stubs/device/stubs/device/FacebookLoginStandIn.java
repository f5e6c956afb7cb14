/*
 * Stand-in for Facebook's login screen and its Graph API, which the tests can't reach.
 * LoginManager.logInWithReadPermissions starts com.facebook.FacebookActivity for a result; signIn
 * answers that Intent as Facebook's screen does once the person has logged in: a result Intent
 * holding an access token for the request. GraphApi (a Robolectric shadow, named in the test's
 * @Config) answers GraphRequest.executeAsync for "me" as graph.facebook.com would: the person's
 * id, name, email and picture for that token, delivered on the main thread.
 */
package stubs.device;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FacebookLoginStandIn {

    /** Access token -> the person's Graph "me" fields. */
    private static final Map<String, JSONObject> PEOPLE = new HashMap<>();

    private FacebookLoginStandIn() {
    }

    /** The result Intent (result code RESULT_OK) for the FacebookActivity Intent the app started. */
    public static Intent signIn(Intent loginIntent, String email, String name) throws JSONException {
        // The same token is always put both in the stored people map and in the result, so
        // GraphApi can later answer "me" for it.
        LoginClient.Request request = loginIntent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        String userId = String.valueOf(Math.abs((long) email.hashCode()));
        String token = "EAAB" + UUID.randomUUID().toString().replace("-", "");
        Date now = new Date();
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId, request.getPermissions(),
                Collections.emptySet(), Collections.emptySet(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(now.getTime() + 3600_000L), now, new Date(now.getTime() + 90L * 24 * 3600_000L));
        JSONObject picture = new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.test/" + userId + "/picture"));
        PEOPLE.put(token, new JSONObject().put("id", userId).put("name", name).put("email", email).put("picture", picture));
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }

    @Implements(GraphRequest.class)
    public static class GraphApi {

        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            AccessToken token = request.getAccessToken();
            JSONObject me = token == null ? null : PEOPLE.get(token.getToken());
            // Only the "me" path with a known token gets an answer, and every stored field comes
            // back whatever the request's fields parameter asks for, whereas the Graph API returns
            // only the requested fields.
            GraphResponse response = me != null && "me".equals(request.getGraphPath())
                    ? new GraphResponse(request, null, me.toString(), me)
                    : new GraphResponse(request, null, new FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."));
            new Handler(Looper.getMainLooper()).post(() -> {
                if (request.getCallback() != null) {
                    request.getCallback().onCompleted(response);
                }
            });
            // Returns null, unlike the Facebook SDK, whose executeAsync returns the
            // GraphRequestAsyncTask it started.
            return null;
        }
    }
}

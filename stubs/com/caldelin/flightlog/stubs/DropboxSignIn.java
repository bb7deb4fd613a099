package com.caldelin.flightlog.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for Dropbox's sign-in page, a sign-in service that is not rebuilt here. Given the
 * intent with which the app started the SDK's AuthActivity, it runs that activity, takes the
 * sign-in page it opens as accepted, and hands it a token from the server stand-in in the
 * redirect Dropbox would send, with the page's state.
 */
public class DropboxSignIn {

    public static String signIn(Intent authActivityIntent, DropboxServer server) {
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authActivityIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        String token = server.issueToken();
        Uri redirect = Uri.parse("db-" + page.getQueryParameter("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret="
                + token + "&uid=1&state=" + Uri.encode(page.getQueryParameter("state")));
        auth.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        auth.pause().stop().destroy();
        return token;
    }
}

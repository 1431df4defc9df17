package com.brirolia.meliavideoshot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class IntentHelper {
    /**
     * The intent that hands an sms or smsto link to a messaging app.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the uri in an outside app, such as the browser for a web link. False when no app
     * takes it.
     */
    public static boolean launchUrl(Context context, Uri uri) {
        return start(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * The same for a url given as text, which may also be an intent: uri. False when no app
     * takes it or the text is no uri.
     */
    public static boolean launchUrl(Context context, String url) {
        try {
            return start(context, Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

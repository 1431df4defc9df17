package com.brirolia.meliavideoshot;

import android.content.Intent;
import android.net.Uri;

/**
 * The uris that links are handed on with. The int each caller passes is not used: the link's own
 * uri is the one handed on.
 */
public final class IntentUris {
    /** The tel: uri of a phone number. */
    public static Uri buildUri(String phoneNumber, int key) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The link's uri, unchanged. */
    public static Uri buildUri(Uri uri, int key) {
        return uri;
    }

    /** The intent: uri of a view intent for the uri. */
    public static Uri toIntentUri(Uri uri) {
        return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
    }
}

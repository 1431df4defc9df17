package com.brirolia.meliavideoshot;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public final class UrlUtils {
    private static final List<String> WEBVIEW_SCHEMES = Arrays.asList("http", "https", "file", "about", "data");

    /** True for an http or https link. */
    public static boolean isHttpUrl(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The number of a tel: link. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** The link as shown in a message. */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** True when the WebView loads the link itself. */
    public static boolean isLoadableInWebView(Uri uri) {
        return uri.getScheme() != null && WEBVIEW_SCHEMES.contains(uri.getScheme().toLowerCase());
    }

    /** A url as readable text, with its escapes decoded. */
    public static String toDisplayText(String url) {
        return Uri.decode(url);
    }
}

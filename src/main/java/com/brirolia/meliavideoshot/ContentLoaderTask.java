package com.brirolia.meliavideoshot;

import android.os.AsyncTask;

/**
 * A background lookup of track info. The raw AsyncTask lets each loader take what its caller
 * hands to execute: stream urls, file uris or asset descriptors. Callers keep the running task
 * so that cancel(boolean) can stop it.
 */
@SuppressWarnings("rawtypes")
public abstract class ContentLoaderTask extends AsyncTask {
}

// Stand-in for the support library class android.support.v4.content.LocalBroadcastManager: Intents
// go only to receivers in this process whose IntentFilter matches, and are delivered later on the
// main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

public final class LocalBroadcastManager {

    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        // Set by unregisterReceiver, so a broadcast already posted skips the receiver.
        volatile boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final ArrayList<ReceiverRecord> records = new ArrayList<ReceiverRecord>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * One manager per application. A process has one application; each Robolectric test has its
     * own, so receivers left by an earlier test are not reached.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            Context app = context.getApplicationContext();
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new ReceiverRecord(filter, receiver));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            for (Iterator<ReceiverRecord> it = records.iterator(); it.hasNext(); ) {
                ReceiverRecord record = it.next();
                if (record.receiver == receiver) {
                    record.dead = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * The matching receivers are picked now and called later on the main thread, in the order
     * they were registered. Returns false when no receiver matches.
     */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return false;
        }
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final ArrayList<ReceiverRecord> targets = new ArrayList<ReceiverRecord>();
        synchronized (records) {
            for (ReceiverRecord record : records) {
                if (record.filter.match(action, type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(record);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : targets) {
                    if (!record.dead) {
                        record.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}

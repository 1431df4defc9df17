package com.brirolia.meliavideoshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache table of one cache file: a CacheItem for each uri. Every method may be called from any
 * thread; the status listener is called outside the table's lock. The table is stored in the app's
 * files directory by save and read back by load.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /** Stands for "no map"; it is compared by identity. */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;
    /** Saves of any map are written one at a time. */
    private static final Object FILE_LOCK = new Object();

    volatile AudioCacheApi.StatusListener statusListener;
    /** Held for the service; the map itself deletes no file. */
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** True while the uri's file is downloaded. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.pinned;
    }

    /** A copy of the entry, or an empty item for an unknown uri. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.ItemState.NONE;
    }

    /** The full path of the uri's file, or "". */
    public String getFilePath(String uri) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(uri);
            fileName = (item != null) ? item.fileName : "";
        }
        return getPathOf(fileName);
    }

    /** The full path of the file with this name in the cache directory, or "" for no name. */
    String getPathOf(String fileName) {
        if ((fileName == null) || (fileName.length() == 0)) {
            return "";
        }
        return new File(getCachePath(), fileName).getAbsolutePath();
    }

    /**
     * Creates the entry when it is missing. The status listener is told of a new entry and of each
     * change of state.
     */
    public void setItemState(String uri, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
                changed = true;
            } else {
                changed = (item.state != state);
            }
            item.state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setItemIsFile(String uri, boolean isFile) {
        itemFor(uri).pinned = isFile;
    }

    public synchronized void setDownloadProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** The path is one from getTargetFilePath: only its name is kept. */
    public synchronized void setFilePath(String uri, String path) {
        itemFor(uri).fileName = ((path != null) && (path.length() > 0)) ? new File(path).getName() : "";
    }

    public String getCachePath() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** The uri's own file in the cache directory: its name is a digest of the uri. */
    public String getTargetFilePath(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return new File(getCachePath(), String.format("%032x", new BigInteger(1, digest))).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes in the other map's entries. Where both have the uri the other's entry wins, but keeps
     * this map's file when it has none of its own.
     */
    public void adoptFrom(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<CacheItem> values = new ArrayList<CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                values.add(entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                CacheItem mine = items.get(keys.get(i));
                CacheItem theirs = values.get(i);
                if ((mine != null) && (theirs.fileName.length() == 0)) {
                    theirs.fileName = mine.fileName;
                    theirs.pinned = mine.pinned;
                }
                items.put(keys.get(i), theirs);
            }
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Writes the table through a temporary file, so a reader never finds half of it. A download
     * does not outlive the process, so a running one is stored as queued.
     */
    public void save(File file) throws IOException {
        synchronized (FILE_LOCK) {
            File temp = new File(file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(((item.state == CacheItem.ItemState.DOWNLOADING) ? CacheItem.ItemState.QUEUED : item.state).name());
                        out.writeBoolean(item.pinned);
                        out.writeUTF(item.fileName);
                        out.writeInt(item.progress);
                    }
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /** Reads a table written by save; an unknown form throws IOException. */
    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file form: " + file);
            }
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.ItemState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown item state in " + file, e);
                }
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}

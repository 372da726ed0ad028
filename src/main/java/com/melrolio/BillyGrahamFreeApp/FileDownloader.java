/*
 * Runs HTTP downloads as a started service. Each start intent names a source URI and a target
 * path; a pool thread streams the body into a ".part" file beside the target and renames it once
 * complete. Local broadcasts report DOWNLOADING, throttled PROGRESS, then one of DOWNLOADED,
 * CANCELLED or ERROR. The downloads map is shared by the intent handler and the worker threads: an
 * entry lives from the start intent until its worker finishes, a CANCEL intent flips its flag, and
 * the service stops itself once the map is empty.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, several files at once, and reports each step with a
 * local broadcast that carries the request's extras. CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = BuildConfig.APPLICATION_ID + ".FileDownloader.";
    static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
    private static final String PROGRESS_BYTES_EXTRA = BuildConfig.APPLICATION_ID + ".extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES_EXTRA = BuildConfig.APPLICATION_ID + ".extra.TOTAL_BYTES";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA =
            BuildConfig.APPLICATION_ID + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * A cached pool reuses idle threads and otherwise starts a new one, so every download runs at
     * once on its own thread; shutdownNow in onDestroy interrupts any still running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Running downloads by URI; the flag turns true on CANCEL. */
    private final Map<String, boolean[]> downloads = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A missing intent or an empty URI gives nothing to do, so such a start only counts toward
        // stopping.
        final String fromUri = intent != null ? intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA) : null;
        if (fromUri == null || fromUri.length() == 0) {
            stopIfIdle(startId);
        } else if (CANCEL_ACTION.equals(intent.getAction())) {
            boolean[] cancelled = downloads.get(fromUri);
            if (cancelled != null) {
                cancelled[0] = true;
            }
            stopIfIdle(startId);
        } else if (!downloads.containsKey(fromUri)) {
            final boolean[] cancelled = {false};
            downloads.put(fromUri, cancelled);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri, cancelled);
                    // The entry is removed before stopIfIdle so that the last worker to finish
                    // sees an empty map.
                    downloads.remove(fromUri);
                    stopIfIdle(startId);
                }
            });
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // downloads in flight are lost rather than resumed.
        return START_NOT_STICKY;
    }

    private void stopIfIdle(int startId) {
        if (downloads.isEmpty()) {
            // stopSelf(startId) stops only when startId is the latest start, so a start that
            // arrived in the meantime keeps the service running.
            stopSelf(startId);
        }
    }

    private void download(Intent request, String fromUri, boolean[] cancelled) {
        String toPath = request.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
        File target = new File(toPath);
        // Writing to the ".part" file and renaming it afterwards means the target path only ever
        // holds a complete download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(AudioCacheService.ACCEPT_HEADER_EXTRA);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 304, becomes an ERROR broadcast
            // through the catch below.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // Parameters after ";" are dropped, so "audio/mpeg; charset=binary" is compared as
            // "audio/mpeg"; a missing header compares as "".
            String mimeType = connection.getContentType() != null
                    ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> refused = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused content type " + mimeType);
            }
            // getContentLength gives -1 when the length is unknown, which becomes a total of 0.
            long total = Math.max(0, connection.getContentLength());
            send("DOWNLOADING", request, null);
            target.getParentFile().mkdirs();
            long bytes = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more 16 KB buffer or one blocked read.
                for (int n; !cancelled[0] && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 250 ms, and the first chunk always reports
                    // because lastReport starts at 0.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        sendProgress(request, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled[0]) {
                part.delete();
                send("CANCELLED", request, null);
                return;
            }
            // One last report after the loop gives listeners the final byte count, which the
            // throttle may have skipped.
            sendProgress(request, bytes, total);
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            send("DOWNLOADED", request, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            // Once the flag is set, a failure is reported as CANCELLED rather than ERROR, and the
            // partial file is removed either way.
            send(cancelled[0] ? "CANCELLED" : "ERROR", request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = broadcast("PROGRESS", request);
        intent.putExtra(PROGRESS_BYTES_EXTRA, bytes);
        intent.putExtra(TOTAL_BYTES_EXTRA, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void send(String event, Intent request, String errorMessage) {
        Intent intent = broadcast(event, request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String event, Intent request) {
        // The action is the prefix plus "broadcast." plus the event, and all of the request's
        // extras are copied in so a receiver can tell which URI and path the event is about.
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}

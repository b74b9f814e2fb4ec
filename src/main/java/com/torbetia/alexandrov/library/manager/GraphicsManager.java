/*
 * Loads a bitmap from a URL or a local file through Picasso, optionally resized and center-cropped
 * to a fixed size or to an ImageView's laid-out size, optionally blurred, and hands it to a
 * Picasso Target or sets it on the ImageView. A LoadRequest is built fluently from with(), and
 * into() registers it in the shared m_requests list, guarded by the singleton's monitor. Before
 * calling Picasso, load() looks for a JPEG in the private cache directory named from cacheId and
 * size, and a successful load is written there when cache() was set. A request goes from Init to
 * Loading, or to Cancelled when a newer request targets the same ImageView, and it leaves the list
 * once delivered, failed or found cancelled.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.utils.ImageUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class GraphicsManager {

    public static final int BLUR_RADIUS = 10;
    private static final String TAG = "GM";
    private static final String CACHE_DIR = "GM_cache";
    /**
     * Compression quality for cached JPEG files, on Bitmap.compress's 0-100 scale; lower values
     * give smaller, lossier files.
     */
    private static final int JPEG_QUALITY = 50;
    private static GraphicsManager m_instance;
    private static boolean LOG;
    /**
     * Pending requests; this list is read and changed only while holding this manager's monitor,
     * and a layout callback picks its request from it by ImageView identity.
     */
    private List<LoadRequest> m_requests = new ArrayList<>();
    /**
     * Null when the directory could not be created; the cache read and the cache write both check
     * it and are skipped when it is null.
     */
    private File m_cacheDir;

    /**
     * One listener is shared by all requests; it removes itself first, so it fires once per layout
     * wait, then starts the waiting request with the measured size. Example: left 0, right 300,
     * top 10, bottom 210 gives a 300x200 request.
     */
    private View.OnLayoutChangeListener m_layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            v.removeOnLayoutChangeListener(this);
            onViewLayout(v, right - left, bottom - top);
        }
    };

    // ================================================================
    // Singleton

    public static synchronized GraphicsManager getInstance() {
        // Lazily creates the single instance; the method is synchronized, so concurrent first
        // calls cannot create two.
        if (m_instance == null) {
            m_instance = new GraphicsManager();
        }
        return m_instance;
    }

    /**
     * The inner-class request is bound to the singleton, so its into() feeds this manager's list.
     */
    public static LoadRequest with(@NonNull Context context) {
        return getInstance().new LoadRequest(context);
    }

    private GraphicsManager() {
        m_cacheDir = FileManager.getInstance().getFile(CACHE_DIR);
        // File.mkdir creates only the last path element, so a missing parent directory also leaves
        // caching off.
        if (!m_cacheDir.exists() && !m_cacheDir.mkdir()) {
            m_cacheDir = null;    // cash dir not available
        }
    }

    /**
     * Empties the cache directory through FileManager, so later requests with a cacheId go to
     * Picasso and write the cache again.
     */
    public void cleanCache() {
        FileManager.getInstance().cleanDirectory(m_cacheDir);
    }

    // ================================================================

    private void load(final LoadRequest request) {
        request.setState(LoadRequestState.Loading);    // set request processing status

        // A cache hit starts an asynchronous decode and returns true at once, so Picasso runs only
        // on a miss.
        if (!loadFromCache(request)) {
            try {
                Picasso p = Picasso.with(request.context);
                RequestCreator creator;
                // A file source wins over a URL when both were set.
                if (request.file != null) {
                    log("=== load from file: " + request.getLogName());
                    creator = p.load(request.file);
                } else {
                    log("--- load from url: " + request.getLogName());
                    creator = p.load(request.url);
                }
                // Resizes only when both sides are positive; otherwise Picasso keeps the source
                // size, and the cache name then ends in _source.
                if (request.width > 0 && request.height > 0) {
                    creator.resize(request.width, request.height).centerCrop();
                }
                // Picasso's memory cache is neither read nor written; the result goes to the
                // request's own LoadTarget, which routes it through processLoadedBitmap.
                creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(request.getLoadTarget());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Reported as a null bitmap, so the request still takes the failure path and
                // leaves the list.
                request.getLoadTarget().onBitmapFailed(null);
            }
        } else {
            log("### load from cache: " + request.getLogName());
        }
    }

    /**
     * Returns true only when a cache file exists and a background decode was started; the bitmap
     * arrives on the main thread in onPostExecute and is null if decoding failed.
     */
    private boolean loadFromCache(final LoadRequest request) {
        if (m_cacheDir != null && request.cacheId != null) {
            File file = new File(m_cacheDir, request.getCacheFileName() + ".jpg");
            if (file.exists()) {
                AsyncTask<File, Void, Bitmap> task = new AsyncTask<File, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(File... file) {
                        Bitmap result = null;
                        try {
                            result = BitmapFactory.decodeFile(file[0].getPath());
                        } catch (IllegalArgumentException e) {
                            log("!!! load error: " + request.getLogName());
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            // An out-of-memory decode is swallowed and yields null, which
                            // processLoadedBitmap treats as a failed load.
                            e.printStackTrace();
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        request.processLoadedBitmap(bitmap, Picasso.LoadedFrom.DISK);
                    }
                };
                task.execute(file);
                return true;
            }
        }
        return false;
    }

    private void saveToCache(final LoadRequest request, final Bitmap bitmap) {
        if (m_cacheDir != null && request.cacheId != null) {
            final File file = new File(m_cacheDir, request.getCacheFileName() + ".jpg");
            // Existing files are never overwritten, so a bitmap just read from the cache is not
            // written back.
            if (!file.exists()) {
                AsyncTask<Bitmap, Void, File> task = new AsyncTask<Bitmap, Void, File>() {
                    @Override
                    protected File doInBackground(Bitmap... bitmaps) {
                        try (FileOutputStream output = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partly written file is deleted so that a later loadFromCache does
                            // not find it.
                            file.delete();
                        }
                        return file;
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                    }
                };
                task.execute(bitmap);
            }
        }
    }

    /**
     * Starts only the first matching request still in Init; a Loading or Cancelled request for the
     * same view is left alone.
     */
    private void onViewLayout(View view, int width, int height) {
        synchronized (this) {
            for (LoadRequest request : m_requests) {
                if (request.imageView == view && request.getState() == LoadRequestState.Init) {
                    request.width = width;
                    request.height = height;
                    load(request);
                    break;
                }
            }
        }
    }

    /**
     * Replaces an earlier request for the same ImageView: the first non-cancelled match is marked
     * Cancelled, so its late result is discarded in processLoadedBitmap. Requests without a view
     * never cancel others.
     */
    private boolean addLoadRequest(LoadRequest request) {
        boolean added = false;
        synchronized (this) {
            if (request.imageView != null) {
                LoadRequestState state;
                for (LoadRequest item : m_requests) {
                    if (request.imageView == item.imageView) {
                        state = item.getState();
                        if (state != LoadRequestState.Cancelled) {
                            if (state == LoadRequestState.Init) {
                                // An Init request is removed here because no load callback will
                                // ever remove it; a Loading one stays until its callback removes
                                // it.
                                m_requests.remove(item);
                            }
                            item.setState(LoadRequestState.Cancelled);
                            // Leaving the loop right after the removal keeps the for-each iterator
                            // from advancing over the changed list.
                            break;
                        }
                    }
                }
            }

            added = m_requests.add(request);
            if (added) {
                log("load request added: " + request.getLogName() + "  count: " + m_requests.size());
                if (request.imageView != null) {
                    // Unset sizes are taken from the view; a view not yet laid out reports 0,
                    // which makes the request wait for layout below.
                    if (request.width <= 0) {
                        request.width = request.imageView.getWidth();
                    }
                    if (request.height <= 0) {
                        request.height = request.imageView.getHeight();
                    }
                }
                // Waits for layout only when there is a view and a side is missing; without a
                // view, a non-positive size loads at source size.
                if (request.imageView != null && (request.width <= 0 || request.height <= 0)) {
                    request.imageView.addOnLayoutChangeListener(m_layoutChangeListener);
                } else {
                    load(request);
                }
            }
        }
        return added;
    }

    private synchronized void removeLoadRequest(LoadRequest request) {
        if (m_requests.remove(request)) {
            log("load request removed: " + request.getLogName() + "  count: " + m_requests.size());
        }
    }

    private void log(String log) {
        if (LOG) {
            Log.d(TAG, log);
        }
    }

    /**
     * Init means registered but not started, Loading means load() has begun, Cancelled means a
     * newer request for the same view replaced it and its result is not delivered.
     */
    enum LoadRequestState {
        Init,
        Loading,
        Cancelled
    }

    // ================================================================

    public class LoadRequest {

        Context context;
        String url = null;
        File file = null;
        /**
         * When true, a successful load is written to the cache; reading from the cache depends
         * only on cacheId.
         */
        boolean cache = false;
        /**
         * Key for the cache file name; null turns off both cache read and cache write.
         */
        String cacheId = null;
        /**
         * -1 means no size yet; set by fit(), by the ImageView's size, or by its layout.
         */
        int width = -1;
        int height = -1;
        LoadTarget loadTarget = null;
        private LoadRequestState state = LoadRequestState.Init;
        /**
         * Blur is applied only when the radius is positive.
         */
        private int blurRadius = -1;
        // targets
        private ImageView imageView = null;
        private Target target = null;

        LoadRequest(@NonNull Context context) {
            this.context = context;
        }

        @Override
        protected void finalize() throws Throwable {
            imageView = null;
            target = null;
            loadTarget = null;
            super.finalize();
        }

        public LoadRequest from(@NonNull String url) {
            this.url = url;
            return this;
        }

        public LoadRequest from(@NonNull File file) {
            this.file = file;
            return this;
        }

        public LoadRequest blur(int radius) {
            blurRadius = radius;
            return this;
        }

        public LoadRequest cache() {
            cache = true;
            return this;
        }

        public LoadRequest cacheId(String id) {
            cacheId = id;
            return this;
        }

        public LoadRequest fit(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Records the view for sizing and replacement; if into(Target) is used, the bitmap still
         * goes to that Target.
         */
        public LoadRequest fit(ImageView view) {
            imageView = view;
            return this;
        }

        public void into(@NonNull Target target) throws InvalidParameterException {
            this.target = target;
            checkParameters();
            addLoadRequest(this);
        }

        public void into(@NonNull ImageView target) throws InvalidParameterException {
            imageView = target;
            checkParameters();
            addLoadRequest(this);
        }

        /**
         * Guarded by the request's own monitor, which is separate from the manager's lock around
         * the list.
         */
        synchronized LoadRequestState getState() {
            return state;
        }

        synchronized void setState(LoadRequestState state) {
            this.state = state;

            switch (this.state) {
                case Loading:
                    log("request loading: " + getLogName());
                    break;
                case Cancelled:
                    log("request cancelled: " + getLogName());
                    break;
            }
        }

        /**
         * Created once and kept in a field; Picasso holds Targets weakly, so this strong reference
         * keeps the callback alive until the load ends.
         */
        LoadTarget getLoadTarget() {
            if (loadTarget == null) {
                loadTarget = new LoadTarget();
            }
            return loadTarget;
        }

        String getId() {
            return url != null ? url : Uri.fromFile(file).toString();
        }

        /**
         * Example: cacheId "a/b c" at 300x200 becomes a-b-c_300x200, and with no size it becomes
         * a-b-c_source; each listed character turns into a hyphen. Callers check that cacheId is
         * not null.
         */
        String getCacheFileName() {
            String result = cacheId.replaceAll("[#%&{}\\\\<>*?/ $!'\":@|]", "-");
            if (width > 0 && height > 0) {
                result += String.format("_%dx%d", width, height);
            } else {
                result += "_source";
            }
            return result;
        }

        String getLogName() {
            return cacheId + String.format(" - %dx%d", width, height);
        }

        /**
         * Throws only when there is no URL and no existing regular file, cache() was set, and
         * cacheId is null or empty. Example: from(missingFile).cache() with no cacheId throws.
         */
        private void checkParameters() throws InvalidParameterException {
            if ((url == null || url.isEmpty()) &&
                    (file == null || !file.exists() || file.isDirectory()) && cache) {
                if (cacheId == null || cacheId.isEmpty()) {
                    throw new InvalidParameterException("Undefined 'from' parameter");
                }
            }
        }

        /**
         * Shared completion path for cache hits and Picasso results. It saves a good bitmap when
         * cache() was set, even if the request was cancelled, then blurs and delivers it unless
         * cancelled; each branch ends with the request leaving the list.
         */
        void processLoadedBitmap(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            if (bitmap != null) {
                if (cache) {
                    saveToCache(this, bitmap);
                }

                if (getState() != LoadRequestState.Cancelled) {
                    if (blurRadius > 0) {
                        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... voids) {
                                return ImageUtils.blur(context, bitmap, blurRadius);
                            }

                            @Override
                            protected void onPostExecute(Bitmap result) {
                                super.onPostExecute(result);
                                // Cancellation is checked again because a newer request may have
                                // replaced this one while the blur ran.
                                if (getState() != LoadRequestState.Cancelled) {
                                    deliverBitmap(result, from);
                                } else {
                                    removeLoadRequest(LoadRequest.this);
                                }
                            }
                        };
                        task.execute();
                    } else {
                        deliverBitmap(bitmap, from);
                    }
                } else {
                    removeLoadRequest(LoadRequest.this);
                }
            } else {
                if (getState() != LoadRequestState.Cancelled) {
                    log("!!! load error: " + getLogName());
                    // Failures are reported only to a Target; an ImageView keeps whatever it
                    // showed.
                    if (target != null) {
                        target.onBitmapFailed(null);
                    }
                }
                removeLoadRequest(LoadRequest.this);
            }
        }

        private void deliverBitmap(Bitmap bitmap, Picasso.LoadedFrom from) {
            switch (from) {
                case DISK:
                    log("... loaded from disk: " + getLogName());
                    break;
                case NETWORK:
                    log("... loaded from network: " + getLogName());
                    break;
            }

            if (target != null) {
                target.onBitmapLoaded(bitmap, from);
            } else {
                imageView.setImageBitmap(bitmap);
            }
            removeLoadRequest(LoadRequest.this);
        }

        /**
         * Adapts Picasso callbacks to processLoadedBitmap; a failure is reported with DISK as its
         * source for a file and NETWORK otherwise.
         */
        class LoadTarget implements Target {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                processLoadedBitmap(bitmap, from);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                processLoadedBitmap(null, file != null ? Picasso.LoadedFrom.DISK : Picasso.LoadedFrom.NETWORK);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // The placeholder notice is forwarded only to a caller's Target.
                if (target != null) {
                    target.onPrepareLoad(placeHolderDrawable);
                }
            }
        }
    }
}

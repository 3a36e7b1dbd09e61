/*
 * Builds the process-wide Volley request queue and an in-memory image loader when the app starts,
 * and exposes them through a static accessor. Requests go in through addToRequestQuene, optionally
 * with a tag and a timeout, and can be cancelled in bulk by that tag.
 */
package com.lorvenia.tripschedule;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lorvenia.tripschedule.util.ProfileConstant;

/**
 * Holds the app's one Volley queue and image loader, and fetches the server config at start.
 */
public class TripScheduleApplication extends Application {

    /**
     * Set in onCreate, and null until the Application has been created.
     */
    private static TripScheduleApplication mApplication;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before getConfig runs, so any code reached from it can already use
        // getApplication().
        mApplication = this;
        mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache counts one unit per entry by default, so this cache keeps the 20 most
            // recently used bitmaps, keyed by URL.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
        ProfileConstant.getInstance(this).getConfig();
    }

    public static TripScheduleApplication getApplication() {
        return mApplication;
    }

    public <T> void addToRequestQuene(Request<T> request) {
        addToRequestQuene(request, null);
    }

    public <T> void addToRequestQuene(Request<T> request, String tag) {
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public <T> void addToRequestQuene(Request<T> request, int timeoutSeconds, String tag) {
        // Volley takes milliseconds, so 15 seconds becomes 15000 ms per attempt, with the default
        // retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQuene(request, tag);
    }

    public void canclePendingRequests(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}

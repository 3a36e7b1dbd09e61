/*
 * Stores the user's profile and app settings in one private SharedPreferences file, reached
 * through a lazily created shared instance. Each getter reads one key with a fixed default, and
 * each setter writes one key and commits it synchronously on the calling thread. createUserId and
 * getConfig send Volley GET requests through the application's request queue. On an OK retcode
 * they pass the result to setUserId or setConfig, so those values appear only after the response
 * arrives. Route photo resource ids are saved with the route id itself as the key.
 */
package com.lorvenia.tripschedule.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.R;
import com.lorvenia.tripschedule.TripScheduleApplication;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.model.Config;

import org.json.JSONObject;

/**
 * User profile SharedPreferences
 */
public class ProfileConstant {

    /**
     * Key name
     */
    private static final String PREF_SHARED_PREFERENCES = "settings";
    /**
     * Fixed key names inside the settings file; the auto-import, first-in and base url values use
     * inline literal keys instead.
     */
    private static final String PREF_KEY_LOG_IN = "login";
    private static final String PREF_KEY_USER_ID = "user_id";
    private static final String PREF_KEY_USER_NAME = "username";
    private static final String PREF_KEY_LAST_IMPORT_TIME = "last_import_time";
    private static final String PREF_KEY_SMS_DAYS = "sms_days";
    private static final String PREF_KEY_TEST_EMAIL = "test_email";
    private static final String PREF_KEY_TEST_EMAIL_PASS = "test_email_pass";

    /**
     * SingleTon
     */
    private static ProfileConstant mInstance = null;
    private Context mContext;
    private SharedPreferences mSharedPreferences = null;
    private Boolean isAutoImport;
    public ProfileConstant(Context context) {
        mContext = context;
        // All keys, including route photo ids, live in this one "settings" file.
        mSharedPreferences = context.getSharedPreferences(PREF_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized lazy creation: only the Context passed on the first call is kept, and later
     * arguments are ignored.
     */
    public static synchronized ProfileConstant getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ProfileConstant(context);
        }
        return mInstance;
    }

    /**
     * Request a user id from the server and save it
     */
    public void createUserId() {
        Params params = new Params(mContext, false);
        String url = PojoHttp.generateUrl("createuserid", params);

        // A null request body makes Volley send this as a GET, and it delivers both listeners on
        // the main thread.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString returns an empty string for a missing retcode, so a reply without one
                // goes to the error branch.
                if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
                    // A reply without user_id stores an empty string, which hasUserId then counts
                    // as an existing id.
                    setUserId(response.optString("user_id"));
                } else {
                    MBLog.e("Can not create user id.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MBLog.e("In createUserId(). Volley error: " + error.getMessage());
            }
        });

        // 增加超时时间到20000
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        // Under the policy set above, one retry is allowed; with multiplier 1.0, Volley grows the
        // 20000 ms timeout to 40000 ms for that retry.
        TripScheduleApplication.getApplication().addToRequestQuene(request);
    }

    /**
     *  get config from server
     */
    public void getConfig() {
        String url = PojoHttp.generateUrl("config", null);

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the retcode is logged: the config carries the test mailbox's password.
                MBLog.d("config retcode: " + response.optString("retcode"));
                if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
                    // The response is serialized back to a string and parsed into a Config model
                    // before anything is stored.
                    Config config = PojoParser.parseConfig(response.toString());
                    setConfig(config);
                } else {
                    MBLog.d("get config error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MBLog.e("Volley error: " + error.getMessage());
            }
        });
        // No retry policy is set here, so Volley's default timeout and retry count apply, unlike
        // createUserId.
        TripScheduleApplication.getApplication().addToRequestQuene(request);
    }

    /**
     * A null config writes nothing. sms_days is written only when non-empty. The test email and
     * password are written only as a pair when both are non-empty, so a partial pair keeps the
     * previously saved values.
     */
    public void setConfig(Config config) {
        if (config != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            if (!TextUtils.isEmpty(config.getSms_days())) {
                editor.putString(PREF_KEY_SMS_DAYS, config.getSms_days());
            }
            if (!TextUtils.isEmpty(config.getTest_email()) && !TextUtils.isEmpty(config.getTest_email_pass())) {
                editor.putString(PREF_KEY_TEST_EMAIL, config.getTest_email());
                editor.putString(PREF_KEY_TEST_EMAIL_PASS, config.getTest_email_pass());
            }
            editor.commit();
        }
    }

    /**
     * save user's name
     *
     * @param username
     */
    public void setUserName(String username) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_USER_NAME, username);
        editor.commit();
    }

    /**
     * get user's name
     *
     * @return username
     */
    public String getUserName() {
        return mSharedPreferences.getString(PREF_KEY_USER_NAME, "");
    }

    /**
     * get how long to get sms for import
     *
     * @return days
     */
    public int getSmsDays() {
        // The value is stored as a string: with nothing saved this yields 30, and a non-numeric
        // stored value makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(mSharedPreferences.getString(PREF_KEY_SMS_DAYS, "30"));
    }

    /**
     * get test email's address
     *
     * @return test email's address
     */
    public String getTestEmail() {
        // Returns a built-in default until setConfig has stored a complete email and password
        // pair.
        return mSharedPreferences.getString(PREF_KEY_TEST_EMAIL, "test_account@mail.example");
    }

    /**
     * get test email's password
     *
     * @return test email's password
     */
    public String getTestEmailPass() {
        return mSharedPreferences.getString(PREF_KEY_TEST_EMAIL_PASS, "YOUR_TEST_EMAIL_PASSWORD");
    }

    /**
     * Get user id
     *
     * @return user id
     */
    public String getUserId() {
        // Returns an empty string, not null, when no id is saved; hasUserId tells the two cases
        // apart.
        return mSharedPreferences.getString(PREF_KEY_USER_ID, "");
    }

    /**
     * Save the user id
     *
     * @param userId the user id
     */
    public void setUserId(String userId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_USER_ID, userId);
        editor.commit();
    }

    public void setIsAutoImport(boolean isAutoImport) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("is_auto", isAutoImport);
        editor.commit();
    }

    public boolean getIsAutoImportFirstIn() {
        // Stays true until setIsAutoImportFirstIn(false) is saved.
        return mSharedPreferences.getBoolean("is_auto_first_in", true);
    }

    public void setIsAutoImportFirstIn(boolean isFirstIn) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("is_auto_first_in", isFirstIn);
        editor.commit();
    }

    public boolean getIsAutoImport () {
        // Stays false until setIsAutoImport(true) is saved.
        return mSharedPreferences.getBoolean("is_auto", false);
    }

    /**
     * If user has a user id
     *
     * @return true if user has a user id
     */
    public boolean hasUserId() {
        // Reads with a null default, so any saved value, even an empty string, counts as having an
        // id.
        String userId = mSharedPreferences.getString(PREF_KEY_USER_ID, null);
        return (userId != null);
    }

    public void setLoginState(boolean state) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_KEY_LOG_IN, state);
        editor.commit();
    }

    public boolean isLogin() {
        return mSharedPreferences.getBoolean(PREF_KEY_LOG_IN, false);
    }

    public long getLastImportTime() {
        // A result of 0 means no import time has been recorded yet.
        return mSharedPreferences.getLong(PREF_KEY_LAST_IMPORT_TIME, 0);
    }

    public void setLastImportTime(long time) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREF_KEY_LAST_IMPORT_TIME, time);
        editor.commit();
    }

    public void setRoutePhoto(String routeId, int photoId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The route id is used directly as the preference key.
        editor.putInt(routeId, photoId);
        editor.commit();
    }

    public int getRoutePhoto(String routeId) {
        // Falls back to R.drawable.photo1 when unset, so this result cannot reveal whether a photo
        // was ever saved.
        return mSharedPreferences.getInt(routeId, R.drawable.photo1);
    }

    public boolean hasRoutePhoto(String routeId) {
        // Uses 0 as the absent marker, because Android resource ids are never 0.
        int result = mSharedPreferences.getInt(routeId, 0);
        return (result != 0);
    }

    public void delRoutePhoto(String routeId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Removing the key makes hasRoutePhoto false and getRoutePhoto return the default
        // drawable.
        editor.remove(routeId);
        editor.commit();
    }

    /**
     * Save the base url mode
     * @param mode
     */
    public void setBaseUrlMode(int mode) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("base_url", mode);
        editor.commit();
    }
    public int getBaseUrlMode() {
        // Returns mode 1 when no mode has been saved.
        return mSharedPreferences.getInt("base_url", 1);
    }
}

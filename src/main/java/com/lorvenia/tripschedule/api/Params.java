/*
 * A HashMap of request parameter names to string values, which PojoHttp.generateUrl turns into a
 * URL query string. The constructor looks up the ProfileConstant instance for the given Context.
 * When needUserId is true it also adds the stored user id under user_id.
 */
package com.lorvenia.tripschedule.api;

import android.content.Context;

import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.ProfileConstant;

import java.util.HashMap;

public class Params extends HashMap<String, String> {

	private ProfileConstant mProfileConstant = null;
	private Context mContext;

	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_ROUTE_ID = "route_id";
	/**
	 * The wire name is spelled parttern, as in the API_MANUAL_IMPORT endpoint name in PojoHttp.
	 */
	public static final String KEY_TYPE = "parttern";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_AVOS_ID = "avos_id";
	public static final String KEY_SCHEDULE_NAME = "route_name";
	public static final String KEY_SCHEDULE_START_TIME = "start_time";
	public static final String KEY_SCHEDULE_END_TIME = "end_time";
	public static final String KEY_DEL_TYPE = "type";

	public static final String KEY_CITY = "key_word";
	public static final String KEY_PAGE = "page_index";
	public static final String KEY_USER_NAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SOURCE_ID = "source_id";
	public static final String KEY_SOURCE_TYPE = "source_type";

	public static final String KEY_IMPORT_EMAIL = "email";
	public static final String KEY_IMPORT_EMAIL_CHECKCODE = "checkcode";
	public static final String KEY_IMPORT_EMAIL_PASSWORD = "psw";

	// If yes, add default user id.
	public Params(Context context, boolean needUserId) {
		mContext = context;
		// Must run before addUserId, which reads mProfileConstant.
		mProfileConstant = ProfileConstant.getInstance(mContext);
		if (needUserId)
			addUserId();
	}

	private void addUserId() {
		if (mProfileConstant.hasUserId()) {
			MBLog.d("in addUserId(). user id: "
					+ ProfileConstant.getInstance(mContext).getUserId());
			// Stored under user_id, so a later put with KEY_USER_ID replaces it.
			put(KEY_USER_ID, ProfileConstant.getInstance(mContext).getUserId());
		} else {
			// With no stored id this only calls createUserId, and the constructor adds no user_id
			// entry to this map.
			mProfileConstant.createUserId();
		}
	}

}

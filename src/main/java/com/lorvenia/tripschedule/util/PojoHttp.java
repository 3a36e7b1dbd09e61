/*
 * Holds the server's endpoint names and its response field names and codes. generateUrl builds
 * request URLs from an endpoint name and a Params map. Each parameter is appended as key=value,
 * with the value URL-encoded in UTF-8.
 */
package com.lorvenia.tripschedule.util;

import com.lorvenia.tripschedule.api.Params;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class PojoHttp {

	static final String BASE_URL = "http://api.travel.example/";
	/**
	 * Already a full URL, unlike the bare endpoint names below, which generateUrl prefixes with
	 * BASE_URL.
	 */
	public static String API_UPLOAD_PICTURE = BASE_URL + "upload";

	// user
	public static final String API_REGISTER = "signin";
	public static final String API_LOGIN = "login";
	public static final String API_LOGOUT = "logout";
	public static final String API_QUERY = "query";

	// route
	public static final String API_CREATE_USER_ID = "createuserid";
	public static final String API_ADD_ROUTE = "addroute";
	public static final String API_DELETE_ROUTE = "delroute";
	public static final String API_ROUTE_FOOT_HOLD = "routefoothold";
	public static final String API_QUERY_ROUTE = "queryroute";

	// import
	public static final String API_SCAN_MESSAGE = "scanmessage";
	public static final String API_QUERY_SOURCE = "querysource";
	public static final String API_AVOS = "avos";
	public static final String API_CONFIG = "config";
	public static final String API_AUTO_IMPORT_EMAIL = "autoemail";
	public static final String API_MANUAL_IMPORT = "appointparttern";

	public static final String API_DELETE_SCHEDULE="delschedule";
	
	public static final String API_RESTAURANT_LIST="tuanlist";
	/**
	 * RETURN names the response field that PojoParser.getReturn reads. RETURN_CODE names the
	 * status field, and its known values follow.
	 */
	public static final String RETURN = "return";
	public static final String RETURN_CODE = "retcode";
	public static final String RETURN_CODE_OK = "10086";
	public static final String RETURN_CODE_DUPLICATE = "12345";
	public static final String RETURN_CODE_NOT_SUPPORT = "10001";
	public static final String RETURN_CODE_ERROR = "12306";

	public static String generateUrl(String url, Params params) {
		StringBuilder sb = new StringBuilder(BASE_URL);
		sb.append(url).append("?");
		if (params != null) {
			// HashMap order is unspecified, so the parameter order in the URL can vary.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(entry.getKey()).append("=");
				try {
					// String.valueOf turns a null value into the text "null". URLEncoder encodes a
					// space as "+", so username "a b" becomes username=a+b.
					sb.append(URLEncoder.encode(
							String.valueOf(entry.getValue()), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, the key keeps an empty value and the loop continues.
					MBLog.e("in generateUrl(). UnsupportedEncodingException: "
							+ e.getMessage());
				}
				sb.append("&");
			}
		}
		// Drops the trailing '&', or the '?' when there are no parameters, so "login" with null
		// params gives BASE_URL plus "login".
		sb.deleteCharAt(sb.length() - 1);
		// only the endpoint is logged, not its query
		MBLog.d("in generateUrl(). url is " + BASE_URL + url);
		return sb.toString();
	}

}

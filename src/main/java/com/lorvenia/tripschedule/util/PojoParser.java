/*
 * Turns server JSON into model objects with Gson. Most parsers first extract the response's return
 * field and parse that text, while parseConfig parses the whole body.
 */
package com.lorvenia.tripschedule.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvenia.tripschedule.model.Config;
import com.lorvenia.tripschedule.model.Model;
import com.lorvenia.tripschedule.model.RestaurantInfo;
import com.lorvenia.tripschedule.model.Route;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PojoParser {
	
	public static <T> T parseType(String json, TypeToken<T> token){
		Gson gson = new Gson();
		// The anonymous TypeToken subclasses below keep their generic type, such as List<Model>,
		// so Gson builds the right element class. A null json gives null.
		return gson.fromJson(json, token.getType());
	}
	
	public static <T> T parseReturnType(String json, TypeToken<T> token) {
		return parseType(getReturn(json), token);
	}

	public static String getReturn(String json) {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// optString gives "" for a missing field and turns a nested array or object back into
			// JSON text for parseType. A body that is not a JSON object yields null.
			result = jsonObject.optString(PojoHttp.RETURN);
		} catch (JSONException e) {
		}
		return result;
	}

	public static List<Model> parseModels(String json) {
		return parseReturnType(json,
				new TypeToken<List<Model>>() {
				});
	}

	public static List<Route> parseRoutes(String json) {
		return parseReturnType(json,
				new TypeToken<List<Route>>() {
				});
	}

	public static Config parseConfig(String json){
		return parseType(json,
				new TypeToken<Config>() {});
	}

	public static List<RestaurantInfo> parseRestaurants(String json){
		return parseReturnType(json, 
				new TypeToken<List<RestaurantInfo>>(){});
	}
}

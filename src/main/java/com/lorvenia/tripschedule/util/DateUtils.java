/*
 * Derives display dates, times and weekday names from Model items and date strings.
 * getStartRawTime and getEndRawTime pick the raw field by the item's kind. The date and time
 * getters then split that value at its space, so they expect a date, a space and a time. The last
 * two methods parse with a ParsePosition, so a failed parse yields a fallback string instead of an
 * exception.
 */
package com.lorvenia.tripschedule.util;

import android.content.Context;
import android.text.TextUtils;

import com.lorvenia.tripschedule.R;
import com.lorvenia.tripschedule.model.Model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	/**
	 * The pattern of full raw values, usable as before or after in convertDateFormat.
	 */
	public static final String FORMAT_WHOLE = "yyyy-MM-dd HH:mm:ss";

	public static String getStartRawTime(Model model) {
		int type = model.getType();
		if (type == Model.TYPE_PLANE) {// plane
			return model.getTake_off_time();
		} else if (type == Model.TYPE_SIGHT) {// sight
			return model.getPlay_time();
		} else if (type == Model.TYPE_HOTEL) {// hotel
			return model.getLatest_time();
		} else if (type == Model.TYPE_TRAIN) {// train
			return model.getGo_off_time();
		}else if(type ==  Model.TYPE_TAXI){
			return model.getGetTime();
		}
		// Reached only for a type outside 0 to 4.
		return "";
	}

	public static String getEndRawTime(Model model) {
		int type = model.getType();
		if (type == Model.TYPE_PLANE) {// plane
			return model.getLand_time();
		} else if (type == Model.TYPE_SIGHT) {// sight
			// A sight has a single play_time, so its start and end are the same.
			return model.getPlay_time();
		} else if (type == Model.TYPE_HOTEL) {// hotel
			// The checkout field holds a date without a time, so a midnight time is appended for
			// the splitters. A yyyy-MM-dd value becomes yyyy-MM-dd 00:00:00, and getEndTime then
			// returns 00:00. An empty checkout stays empty.
			return TextUtils.isEmpty(model.getCheckout_time()) ? "" : model
					.getCheckout_time() + " 00:00:00";
		} else if (type == Model.TYPE_TRAIN) {// train
			return model.getArrival_time();
		}else if(type == Model.TYPE_TAXI){
			return model.getReturnTime();
		}
		return "";

	}

	public static String getStartDate(Model model) {
		String rawTime = getStartRawTime(model);
		if (!TextUtils.isEmpty(rawTime)) {
			// Keeps the text before the first space. A value with no space is returned whole.
			rawTime = rawTime.split(" ")[0];
		}

		return rawTime;
	}
	
	public static String getStartTime(Model model) {
		String rawTime = getStartRawTime(model);
		if (!TextUtils.isEmpty(rawTime)) {
			// Requires a space followed by at least five characters, so "08:30:00" gives "08:30".
			// With no space, or a shorter time, split or substring throws an index exception.
			rawTime = rawTime.split(" ")[1].substring(0, 5);
		}
		return rawTime;
	}

	public static String getEndDate(Model model) {
		String rawTime = getEndRawTime(model);
		if (!TextUtils.isEmpty(rawTime)) {
			rawTime = rawTime.split(" ")[0];
		}

		return rawTime;
	}

	public static String getEndTime(Model model) {
		String rawTime = getEndRawTime(model);
		if (!TextUtils.isEmpty(rawTime)) {
			rawTime = rawTime.split(" ")[1].substring(0, 5);
		}
		return rawTime;
	}

	public static String getDayOfWeek(Context context, String dateTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		// parse with a ParsePosition returns null on failure instead of throwing. It also ignores
		// text after the date, so a full yyyy-MM-dd HH:mm:ss value works too.
		Date strtodate = formatter.parse(dateTime, pos);

		String weekStr = "";
		if (!TextUtils.isEmpty(dateTime) && strtodate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(strtodate);
			int weekday = cal.get(Calendar.DAY_OF_WEEK);

			// Each weekday maps to a localized string resource. weekStr stays empty if parsing
			// failed.
			if (weekday == Calendar.SUNDAY) {
				weekStr = context.getResources().getString(R.string.sunday);
			} else if (weekday == Calendar.MONDAY) {
				weekStr = context.getResources().getString(R.string.monday);
			} else if (weekday == Calendar.TUESDAY) {
				weekStr = context.getResources().getString(R.string.tuesday);
			} else if (weekday == Calendar.WEDNESDAY) {
				weekStr = context.getResources().getString(R.string.wednesday);
			} else if (weekday == Calendar.THURSDAY) {
				weekStr = context.getResources().getString(R.string.thursday);
			} else if (weekday == Calendar.FRIDAY) {
				weekStr = context.getResources().getString(R.string.friday);
			} else if (weekday == Calendar.SATURDAY) {
				weekStr = context.getResources().getString(R.string.saturday);
			}
		}
		return weekStr;
	}
	
	public static String convertDateFormat(String value, String before, String after, String errorText) {
		SimpleDateFormat beforeFormat = new SimpleDateFormat(before);
		SimpleDateFormat afterFormat = new SimpleDateFormat(after);
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = beforeFormat.parse(value, pos);
		// For example, "08:30:00" with before "HH:mm:ss" and after "HH:mm" gives "08:30". Text
		// that does not start with a match for before gives errorText.
		if (strtodate != null) {
			value = afterFormat.format(strtodate);
		}else {
			value = errorText;
		}
		return value;
	}
}

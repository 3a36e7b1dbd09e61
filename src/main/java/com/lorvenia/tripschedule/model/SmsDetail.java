/*
 * Holds one SMS message's text, formatted date, selection state and mark. Being Parcelable, it can
 * be passed between Android components.
 */
package com.lorvenia.tripschedule.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsDetail implements Parcelable {
	public String content;
	public String date;
	public int selected;
	public String mark;
	
	public static final Parcelable.Creator<SmsDetail> CREATOR = new Parcelable.Creator<SmsDetail>(){

		@Override
		public SmsDetail createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the reads run content, date, mark, then
			// selected, matching writeToParcel's write order; both sides must change together.
			return new SmsDetail(source.readString(),source.readString(),source.readString(),source.readInt());
		}

		@Override
		public SmsDetail[] newArray(int size) {
			return new SmsDetail[size];
		}

	};

	public SmsDetail(String content, String date, String mark) {
		this.content = content;
		this.date = date;
		this.selected = 0;
		// For example, content "Hi" with mark "1000" gives mark "Hi-1000". The four-argument
		// constructor used by CREATOR keeps mark as given, so an unparcelled mark is not prefixed
		// twice.
		this.mark = content + "-" + mark;
	}
	public SmsDetail(String content, String date, String mark,int selected) {
		this.content = content;
		this.date = date;
		this.selected = selected;
		this.mark = mark;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeString(date);
		dest.writeString(mark);
		dest.writeInt(selected);
	}

}

/*
 * Groups SMS messages under one phone number and title. It keeps a short MM-dd date and a list of
 * SmsDetail entries, and count mirrors the list's size.
 */
package com.lorvenia.tripschedule.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SmsInfo {
	public String phoneNumber;
	public String title;
	public int type;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateFormat2;
	public String date;
	public ArrayList<SmsDetail> contents;
	public int count;

	public SmsInfo(String phoneNumber, String title, String content, String date) {
		this.phoneNumber = phoneNumber;
		// Falls back to the phone number when the title is null, the text "null", or empty.
		this.title = (title==null||"null".equals(title)||title.equals(""))?phoneNumber:title;
		this.type = 0;
		dateFormat = new SimpleDateFormat("MM-dd");
		dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// date must be epoch milliseconds as a decimal string, or Long.parseLong throws
		// NumberFormatException. Formatting uses the default time zone.
		this.date = dateFormat.format(new Date(Long.parseLong(date)));
		contents = new ArrayList<SmsDetail>();
		addContent(content, date);
	}

	public void addContent(String content, String date) {
		contents.add(new SmsDetail(content, dateFormat2.format(new Date(Long
				.parseLong(date))),date));
		count = contents.size();
	}

	public String getShowMessage() {
		// Shows the first message added, not the most recent one.
		return count > 0 ? contents.get(0).content : "";
	}
}

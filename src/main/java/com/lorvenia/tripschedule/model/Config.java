/*
 * Holds three config strings, read-only, that PojoParser.parseConfig fills with Gson from the
 * whole response body.
 */
package com.lorvenia.tripschedule.model;

public class Config extends Bean{
	private String test_email;
	private String test_email_pass;
	private String sms_days;

	public String getTest_email() {
		return test_email;
	}

	public String getTest_email_pass() {
		return test_email_pass;
	}

	public String getSms_days() {
		return sms_days;
	}

}

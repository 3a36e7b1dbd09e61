/*
 * Collects SMS messages grouped by sender number into SmsInfo entries, looking up the contact name
 * once for each new number.
 */
package com.lorvenia.tripschedule.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lorvenia.tripschedule.model.SmsInfo;

import java.util.ArrayList;

public class SmsUtils {

    private Context context;
    private ArrayList<SmsInfo> infos = new ArrayList<SmsInfo>();
    public  SmsUtils (Context context) {
        this.context = context;
    }

    public void addInfo(String phoneNumber, String body, String date) {
        // A linear scan: a repeat number appends to its existing entry, so each number appears
        // once in infos.
        for (SmsInfo info : infos) {
            // 如果已存在再返回
            if (phoneNumber.equals(info.phoneNumber)) {
                info.addContent(body, date);
                return;
            }
        }
        // The contacts query runs only for the first message from each number.
        infos.add(new SmsInfo(phoneNumber, queryNameByNum(phoneNumber), body, date));
    }

    public ArrayList<SmsInfo> getInfos() {
        // Returns the field itself, so callers see and can change the grouped list.
        return infos;
    }

    public String queryNameByNum(String num) {
        String name = "";
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME},
                Phone.NUMBER + "=?", new String[]{num}, null);
        if (c != null) {
            // A name is filled only when exactly one contact row matches the number exactly; no
            // match or several matches leave it empty.
            if (c.getCount() == 1 && c.moveToFirst()) {
                name += c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
            }
            c.close();
        }
        return name;
    }
}

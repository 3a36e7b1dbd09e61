/*
 * Lets the user paste or pick message text, tag it with one trip category, and send it to the
 * server for import. Two radio groups behave as a single choice: each group's listener clears the
 * other and records the picked button id in shared state. That id is turned into a category string
 * only when the import button is pressed. The text can be typed or returned from the SMS picker. A
 * successful import broadcasts a refresh and closes the screen.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ManualImportActivity extends BaseActionBarActivity {

    /**
     * Category codes sent to the server as the "parttern" parameter; convertToType picks one from
     * the checked button id.
     */
    private static final String TYPE_PLANE = "FLIGHT";
    private static final String TYPE_HOTEL = "HOTEL";
    private static final String TYPE_SIGHT = "JINGDIAN";
    private static final String TYPE_TRAIN_TICKET = "TRAIN";
    private static final String TYPE_RENT_CAR = "TAXI";
    private static final String TYPE_RESTAURANT = "RESTAURANT";

    private EditText mContent;
    private RadioGroup mFirstGrouup;
    private RadioGroup mSecondGroup;
    /**
     * Holds the button id last picked in either group. It starts as the hotel button, so an import
     * with no pick is sent as HOTEL.
     */
    private int mCheckedId = R.id.hotel;

    /**
     * Guard shared by both group listeners, so a clearCheck started by one listener cannot
     * overwrite mCheckedId from the other.
     */
    private boolean isChecking = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_import);
        setTitle(getResources().getString(R.string.manual_import));
        mContent = (EditText) findViewById(R.id.content);
        mFirstGrouup = (RadioGroup) findViewById(R.id.first_group);
        mSecondGroup = (RadioGroup) findViewById(R.id.second_group);
        mFirstGrouup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MBLog.d("in row1 checkedid is " + checkedId);
                // clearCheck on the other group makes that group report -1, and the -1 test drops
                // that report. Example: picking plane in row one clears row two, whose listener
                // sees -1 and leaves mCheckedId as the plane id.
                if (checkedId != -1 && isChecking) {
                    isChecking = false;
                    mSecondGroup.clearCheck();
                    mCheckedId = checkedId;
                }
                // Reset on every call, so the next real pick in either row is handled.
                isChecking = true;
            }
        });
        mSecondGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MBLog.d("in row2 checkedid is " + checkedId);
                if (checkedId != -1 && isChecking) {
                    isChecking = false;
                    mFirstGrouup.clearCheck();
                    mCheckedId = checkedId;
                }
                isChecking = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ManualImportActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ManualImportActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Opens the SMS picker with request code 0; its answer arrives in onActivityResult.
     */
    public void selectorFrom(View view) {
        Intent intent = new Intent(this, SmsSelectorActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, not the request code. Code 2 means the picker returned
        // text in the "content" extra, and that text replaces the box's contents; any other code
        // leaves the box unchanged.
        switch (resultCode) {
            case 2:
                if(mContent != null) {
                    mContent.setText(data.getStringExtra("content"));
                }
                break;
        }
    }

    /**
     * Does nothing past check() when the box is empty. Otherwise it shows a loading dialog and
     * queues one GET request with the text and category. Both the response and the error path hide
     * that dialog.
     */
    public void manualImport(View view) throws UnsupportedEncodingException {
        if(check()) {
            MobclickAgent.onEvent(ManualImportActivity.this, "manual_import_import");
            ViewUtils.showLoadingDialog(getSupportFragmentManager());
            Params params = new Params(this, true);
            params.put("content", mContent.getText().toString());
            params.put("parttern", convertToType(mCheckedId));
            MBLog.d("in manualImport(). type is " + convertToType(mCheckedId));
            String url = PojoHttp.generateUrl("appointparttern", params);
            // A null body with this constructor makes Volley send a GET, so every parameter
            // travels in the URL built above.
            JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    MBLog.d("in manualImport(). retcode: " + response.optString("retcode"));
                    ViewUtils.hideLoadingDialog(getSupportFragmentManager());
                    String returnCode = response.optString("retcode");
                    // The screen closes only on success; a duplicate or any other code leaves the
                    // text in place so the user can change it and retry.
                    if (returnCode.equals(PojoHttp.RETURN_CODE_OK)) {
                        MBLog.d("in manualImport(). success to import. Result is " + response.toString());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.success_to_import), Toast.LENGTH_SHORT).show();
                        //发送本地广播，通知对应的界面进行刷新
                        Intent intent = new Intent("NEED_REFRESH");
                        LocalBroadcastManager.getInstance(ManualImportActivity.this).sendBroadcast(intent);
                        finish();
                    } else if (returnCode.equals(PojoHttp.RETURN_CODE_DUPLICATE)) {
                        MBLog.d("in manualImport(). duplicate importing");
                        ViewUtils.showToast(ManualImportActivity.this, getString(R.string.duplicate_importing));
                    } else {
                        MBLog.d("in manualImport(). failure to import");
                        ViewUtils.showToast(ManualImportActivity.this, getString(R.string.failure_to_import));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MBLog.e("In manualImport(). Volley error: " + error.getMessage());
                    ViewUtils.showToastNetworkError(ManualImportActivity.this);
                    ViewUtils.hideLoadingDialog(getSupportFragmentManager());
                }
            });
            TripScheduleApplication.getApplication().addToRequestQuene(request);
        }
    }

    /**
     * Returns true only when the box holds at least one character; whitespace alone counts as
     * content.
     */
    private boolean check() {
        boolean result = false;
        if(TextUtils.isEmpty(mContent.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.please_enter_content), Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Maps five button ids to their codes. Any other id yields null.
     */
    private String convertToType(int id) {
        return id == R.id.plane_ticket ? TYPE_PLANE :
                (id == R.id.hotel ? TYPE_HOTEL :
                        (id == R.id.sight ? TYPE_SIGHT :
                                (id == R.id.train_ticket ? TYPE_TRAIN_TICKET :
                                        (id == R.id.rent_car ? TYPE_RENT_CAR :  null
                                        ))));

    }
}

/*
 * Shows a paged list of restaurants for the city passed in the "city" intent extra. The list
 * view's load actions drive loadData: loadAll resets to page 1 and clears the adapter, while
 * loadMore advances the shared page field and fetches the next page. Each request remembers the
 * page it asked for, and its handler drops any answer whose page no longer matches the field, so a
 * refresh started mid-load wins over older replies. Page 1 results replace the adapter's list and
 * later pages append to it. The status view doubles as the list's empty view, and its
 * network-error child starts a fresh load.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lorvenia.tripschedule.adapters.RestaurantAdapter;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.model.RestaurantInfo;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.PojoParser;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.lorvenia.tripschedule.widget.MBListView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RecommendFoodActivity extends BaseActionBarActivity {

	private MBListView mListView;
	private String mCityName;
	private RestaurantAdapter mAdapter;
	
	/**
	 * 1-based index of the newest page asked for, shared by the load actions, loadData and the
	 * response handlers, which compare against it.
	 */
	private int page = 1;

	// loopj 1.4.4 holds a response handler only weakly, so it is kept here until its answer comes.
	private AsyncHttpResponseHandler mResponseHandler;

	// Status
	private View mStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_view);
		
		mCityName = getIntent().getStringExtra("city");
		mListView = (MBListView)findViewById(R.id.list_view);
		mStatus = findViewById(R.id.status_schedule);
		// While the adapter holds no rows, the list shows the status view, so loading and error
		// states are visible in place of the list.
		mListView.setEmptyView(mStatus);
		
		mAdapter = new RestaurantAdapter(this);
		mListView.setAdapter(mAdapter);
		
		mListView.setMBLoadAction(new MBListView.MBLoadAction() {	
			@Override
			public void loadMore() {
				// The page is advanced before loadData reads it, so the request asks for the next
				// page; after a refresh and three load-mores the server gets "4".
				page++;
				loadData(mCityName, false);
			}
			@Override
			public void loadAll() {
				mListView.setDownMode(MBListView.DOWN_MODE_LOAD_MORE);
				loadData(mCityName, true);
			}
		});
		
		mStatus.findViewById(R.id.status_network_error).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListView.tryLoadAll();
			}
		});
		
		if (!TextUtils.isEmpty(mCityName)) {
			// The title is set only for a non-empty city; otherwise the default title stays.
			setLeftTitle(mCityName + "美食");
		}
		
		mListView.tryLoadAll();
		
	}
	
	public void loadData(String cityName, boolean isRefresh) {	
		// A null or empty city sends no request and leaves the list and status untouched.
		if (cityName != null && cityName.length() != 0) {
			if (isRefresh) {
				page = 1;
				// Clearing the list before the reply arrives lets the empty view show the loading
				// state.
				mAdapter.setRestaurantList(null);
				ViewUtils.statusLoading(mStatus);
			}
			
			Params params = new Params(this, true);
			params.put("key_word", cityName);
			params.put("page_index", "" + page);
			String url = PojoHttp.generateUrl("tuanlist", params);
			Log.i("URL", url);
			AsyncHttpClient client = new AsyncHttpClient();
			// An answer for a page other than the current one (a refresh came meanwhile) is dropped.
			final int requestPage = page;
			client.get(url, mResponseHandler = new  AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The body is decoded with the platform default charset.
					String json = new String(responseBody);
					Log.i("onResponse", json);
					// Example: page 3 is loading, a refresh sets page to 1, then the page 3 reply
					// arrives; 3 != 1, so it is ignored and cannot append to the fresh list.
					if (requestPage != page) {
						return;
					}
					List<RestaurantInfo> lists = PojoParser.parseRestaurants(json);
					// A null or empty parse result is taken as the end of the data, and
					// setNoFooter stops further loading; a non-empty page just hides the footer.
					if (lists == null || lists.size() == 0)
						mListView.setNoFooter(true);
					else {
						mListView.hideFooterView();
					}
					// The live page field is read here, but it equals requestPage after the check
					// above.
					if (page == 1) {
						mAdapter.setRestaurantList(lists);
					} else {
						mAdapter.addRestaurantList(lists);
					}
					mListView.completeLoad();
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.i("onFailure", String.valueOf(error));
					// A stale failure is ignored as well, so it cannot overwrite the status of a
					// newer request.
					if (requestPage == page) {
						ViewUtils.statusNetworkError(mStatus);
						mListView.completeLoad();
					}
				}
			});

		}
	}
	
	
	
    /**
     * Volley-style success listener that mirrors the handler in loadData: it keeps the page it was
     * made for and applies the reply only while that page is still current.
     */
    private class MBListener implements Response.Listener<JSONObject> {
        private int mPage; // 페이지 번호

        private MBListener(int page) {
            this.mPage = page;
        }
        @Override
        public void onResponse(JSONObject response) {
        	Log.i("onResponse", response.toString());
        
            if (mPage == page) {
                Log.i("onResponse", response.toString());
                List<RestaurantInfo> lists = PojoParser.parseRestaurants(response.toString());
                
                if (lists == null || lists.size() == 0)
                	mListView.setNoFooter(true);
                else {
                	mListView.hideFooterView();
                }
                
                if (page == 1) {
                   mAdapter.setRestaurantList(lists);
                } else {
                   mAdapter.addRestaurantList(lists);
                }

                mListView.completeLoad();
            }
        }
    }

    private class MBErrorListener implements Response.ErrorListener {
        private int mPage;

        public MBErrorListener(int page) {
            this.mPage = page;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i("onErrorResponse", error.getLocalizedMessage());
            // As with success, only a failure for the current page shows the error status and ends
            // the load.
            if (page == mPage) {
                ViewUtils.statusNetworkError(mStatus);
                mListView.completeLoad();
            }
        }
    }
	
}

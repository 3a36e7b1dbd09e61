/*
 * Shows a trip schedule as a timeline of plane, hotel, sight, train and taxi cards fetched as one
 * JSON response over Volley, either for a single route when the arguments carry a route id or for
 * the general query otherwise. Every full load goes through the list view's load action into
 * loadModels, where a busy flag lets only one request run at a time. Local broadcasts either mark
 * the list stale for the next onResume or reload it at once. A long press puts the adapter into
 * selection mode and opens a bottom menu whose dismissal starts a batch of delete requests,
 * tracked by a shared counter and batch list. A dimming popup sits under either a login/register
 * sheet or a user sheet with logout, chosen by login state and opened from the user button or the
 * menu key; initPopupWindow, called last in onActivityCreated, must have run before any of them is
 * shown.
 */
package com.lorvenia.tripschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.interfaces.OnKeyListener;
import com.lorvenia.tripschedule.model.Model;
import com.lorvenia.tripschedule.model.ViewHolder;
import com.lorvenia.tripschedule.util.DateUtils;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.PojoParser;
import com.lorvenia.tripschedule.util.ProfileConstant;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.lorvenia.tripschedule.widget.MBListView;
import com.lorvenia.tripschedule.widget.MBListView.MBLoadAction;
import com.lorvenia.tripschedule.widget.MBSmoothProgressView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the schedule list and handles the keys passed to it through OnKeyListener; the adapter is
 * an inner class so its listeners can reach the fragment's popups, status view and delete state.
 */
public class ScheduleFragment extends BaseFragment implements OnKeyListener {

    /**
     * Argument key. A non-empty value switches both the empty-status variant and the request
     * endpoint to the single-route form, while any non-null arguments, even without this key,
     * force the first load in onActivityCreated.
     */
    public static final String KEY_ROUTE_ID = "routeId";

    private MBListView mListView;
    /**
     * Empty view of the list; ViewUtils switches it between loading, empty and network-error
     * states, and its child views carry the retry and import buttons.
     */
    private View mStatus;
    private ScheduleCardsAdapter mAdapter;
    /**
     * Set in onActivityCreated from the route-id argument and read only there.
     */
    private boolean mInChildSchedule = false;

    /**
     * Set by the ACTION_NEED_REFRESH broadcast and consumed by the next onResume, so a stale list
     * reloads once when the page returns to the front.
     */
    private boolean needRefresh = false;
    /**
     * True while a list request is in flight; loadModels returns at once while it is set, and both
     * Volley callbacks clear it.
     */
    private boolean isLoading = false;

    /**
     * The first action defers a reload until onResume, the second reloads immediately if the list
     * view exists.
     */
    public static final String ACTION_NEED_REFRESH = "NEED_REFRESH";
    public static final String ACTION_NEED_REFRESH_NOW = "NEED_REFRESH_NOW";
    
    /**
     * Full-screen dimming layer shown beneath the login or user sheet; both sheets close it from
     * their dismiss listeners.
     */
    private PopupWindow mBackgroundPopupWindow;
    private PopupWindow mUserLoginWindow;
    private PopupWindow mUserWindow;
    /**
     * Bottom delete/cancel menu, rebuilt on each long press that enters selection mode; onKey
     * checks it so Back can cancel the selection.
     */
    private PopupWindow mPopupWindowDial;

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView, so it is only active
     * while a view exists.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_NEED_REFRESH)) {
                needRefresh = true;
            } else if (intent.getAction().equals(ACTION_NEED_REFRESH_NOW)) {
                // mListView stays null until onCreateView has inflated the layout.
                if (mListView != null) {
                    mListView.tryLoadAll();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuses the root view when the fragment already holds one; the field lookups below run
        // only for a fresh inflation, so the fields keep pointing at views of the reused tree.
        View ret = getView();
        if (ret == null) {
            ret = inflater.inflate(R.layout.fragment_schedule, container, false);
            mListView = (MBListView) ret.findViewById(R.id.list);
            progressView = (MBSmoothProgressView)ret.findViewById(R.id.progress_view);
            mListView.setProgressView(progressView);
            mStatus = ret.findViewById(R.id.status_schedule);
        }
        return ret;
    }
    /**
     * Assigned only when onCreateView inflates a new layout.
     */
    public MBSmoothProgressView progressView;

    
    /**
     * Builds the dimming layer and the two bottom sheets, whose buttons open the register or login
     * screen or start a logout. loginWindow and the menu key branch of onKey show these windows,
     * so this must have run first.
     */
    public void initPopupWindow() {
        LinearLayout mLayout = new LinearLayout(getActivity());
        // 255 * 3 / 5 is 153 in integer arithmetic, a black layer at about 60% opacity.
        mLayout.setBackgroundColor(Color.argb(255 * 3 / 5, 0, 0, 0));
        mBackgroundPopupWindow = new PopupWindow(mLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);

        View popupViewLogin = getActivity().getLayoutInflater().inflate(R.layout.user_login_popup, null);
        mUserLoginWindow = new PopupWindow(popupViewLogin, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mUserLoginWindow.setAnimationStyle(R.style.down_popwin_anim_style);
        mUserLoginWindow.setOutsideTouchable(true);
        // A PopupWindow is dismissed by outside touches only when it has a background drawable, so
        // a transparent one accompanies setOutsideTouchable.
        mUserLoginWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Closing the sheet by any route (button, outside touch, menu key) also removes the
        // dimming layer, keeping the two paired.
        mUserLoginWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mBackgroundPopupWindow.dismiss();
            }
        });
        popupViewLogin.findViewById(R.id.user_register).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "register");
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent);
                mUserLoginWindow.dismiss();
            }
        });

        popupViewLogin.findViewById(R.id.user_login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "login");
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                mUserLoginWindow.dismiss();
            }
        });

        View popupView = getActivity().getLayoutInflater().inflate(R.layout.user_popup, null);
        mUserWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mUserWindow.setAnimationStyle(R.style.down_popwin_anim_style);
        mUserWindow.setOutsideTouchable(true);
        mUserWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        mUserWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mBackgroundPopupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.user_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "login");
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                mUserWindow.dismiss();
            }
        });

        // Logout leaves the sheet open here; postLogout closes it when the request answers, always
        // on a network error and on a reply only when the return code is OK.
        popupView.findViewById(R.id.user_out).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "logout");
                postLogout();
            }
        });
    }
    
    /**
     * Shows the dimming layer first and the sheet second so the sheet lies above it; a logged-in
     * user gets the user sheet, anyone else the login/register sheet, both anchored at the bottom
     * of main_view.
     */
    public void loginWindow(View v) {
        MBLog.d("In onClick(). mUser is clicked.");
        MobclickAgent.onEvent(getActivity(), "user_button");
        if (mProfileConstant.isLogin()) {
            mBackgroundPopupWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mUserWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mBackgroundPopupWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mUserLoginWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }
    
    /**
     * Wires each newly created view: receiver, user button, empty-state buttons, adapter and load
     * action, then the first load and finally the popups. Running per view matches the unregister
     * in onDestroyView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_NEED_REFRESH);
        filter.addAction(ACTION_NEED_REFRESH_NOW);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);

        getView().findViewById(R.id.btn_user).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWindow(v);
            }
        });

        Bundle bundle = getArguments();
        // A non-empty route id means one route's footholds are shown, so the empty status shows
        // the no-child-schedule text instead of the no-schedule text.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString(KEY_ROUTE_ID))) {
            mInChildSchedule = true;
        } else {
            mInChildSchedule = false;
        }

        if (mInChildSchedule) {
            mStatus.findViewById(R.id.status_empty_no_schedule).setVisibility(View.GONE);
            mStatus.findViewById(R.id.status_empty_no_child_schedule).setVisibility(View.VISIBLE);
        } else {
            // Import buttons get actions only for the general schedule; the casts require the host
            // activity to be a MainActivity.
            mStatus.findViewById(R.id.status_empty_auto_import).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity)getActivity()).autoImport(null);
                }
            });

            mStatus.findViewById(R.id.status_empty_manual_create).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity)getActivity()).manualImport(null);
                }
            });
        }

        // Retry calls loadModels directly rather than going through the list's tryLoadAll.
        mStatus.findViewById(R.id.status_network_error).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadModels();
            }
        });

        // The status view doubles as the empty view, so its current state shows whenever the
        // adapter holds no cards.
        mListView.setEmptyView(mStatus);
        mAdapter = new ScheduleCardsAdapter(getActivity());
        mListView.setAdapter(mAdapter, null, 1, 1);
        mListView.setNoFooter(true);
        // loadMore does nothing because the whole schedule arrives in one response; each full load
        // ends in loadModels.
        mListView.setMBLoadAction(new MBLoadAction() {

            @Override
            public void loadMore() {

            }

            @Override
            public void loadAll() {
                loadModels();
            }
        });
        // Starts in the loading state and clears any busy flag left over from an earlier view
        // before the first load.
        ViewUtils.statusLoading(mStatus);
        isLoading = false;
        // With auto import on and no arguments, nothing loads here; a load then comes from a
        // refresh broadcast, onResume after needRefresh, or a tap on the network-error status.
        if (!ProfileConstant.getInstance(getActivity()).getIsAutoImport() || getArguments() != null) {
            mListView.tryLoadAll();
        }
        // Called after the user button listener is set; clicks are only delivered after this
        // method returns, so the popups exist by the time loginWindow runs.
        initPopupWindow();
    }
    
    @Override
    public void onDestroyView() {
        // Registered with each view in onActivityCreated, so released with it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing is paired: started here, ended in onPause.
        MobclickAgent.onPageStart("ScheduleFragment");
        // The flag is cleared before reloading, so one ACTION_NEED_REFRESH broadcast yields one
        // reload.
        if (needRefresh) {
            needRefresh = false;
            mListView.tryLoadAll();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ScheduleFragment");
    }
    
    /**
     * Clears the cards, shows loading and fetches the whole schedule in one GET; a reply replaces
     * the adapter list and ends the list's load, an error shows the network-error status. Calls
     * made while a request is pending return without touching the list.
     */
    private void loadModels() {
        if (isLoading) {
            return;
        }
        // clearData empties the adapter's current list in place, which is the list last passed to
        // setData.
        mAdapter.clearData();
        ViewUtils.statusLoading(mStatus);
        MBLog.d("in loadModels");
        String url;
        Bundle bundle = getArguments();
        // Same route-id test as in onActivityCreated: the routefoothold endpoint with route_id,
        // otherwise the query endpoint with only the base params.
        if (bundle != null 
                && !TextUtils.isEmpty(bundle.getString(KEY_ROUTE_ID))) {
            // load route detail
            Params params = new Params(getActivity(), true);
            params.put("route_id", bundle.getString(KEY_ROUTE_ID));
            url = PojoHttp.generateUrl("routefoothold", params);
            Log.i("GET_DATAS", "ROUTE url:  " + url);
        } else {
            // load query detail
            Params params = new Params(getActivity(), true);
            url = PojoHttp.generateUrl("query", params);
            Log.i("GET_DATAS", "QUERY url:  " + url);
        }

        // Set before enqueueing so a call arriving before the answer is dropped; each callback
        // clears it again.
        isLoading = true;
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                                                          new Response.Listener<JSONObject>() {
                                                              @Override
                                                              public void onResponse(
                                                                                     JSONObject response
                                                                                   ) {
                                                                  // The empty status is set before the data, so when
                                                                  // the parsed list holds no models the empty view
                                                                  // shows the empty message instead of loading.
                                                                  ViewUtils.statusEmpty(mStatus);
                                                                  isLoading = false;
                                                                  Log.i("GET_DATAS", response.toString());
                                                                  // The parsed list becomes the adapter's own backing
                                                                  // list.
                                                                  List<Model> models = PojoParser.parseModels(response.toString());
                                                                  mAdapter.setData(models);
                                                                  mListView.completeLoad();
                                                              }
                                                          }, new Response.ErrorListener() {

                                                              @Override
                                                              public void onErrorResponse(
                                                                                          VolleyError error
                                                                                       ) {
                                                                  isLoading = false;
                                                                  ViewUtils.statusNetworkError(mStatus);
                                                                  // completeLoad runs on both paths, so the list view
                                                                  // leaves its loading state either way.
                                                                  mListView.completeLoad();
                                                              }
                                                          }
        );


        TripScheduleApplication.getApplication().addToRequestQuene(request);
    }

    /**
     * Unselected cards of the current delete batch, shown again after the batch's last success.
     */
    private ArrayList<Model> remainList;
    /**
     * Outstanding answers of the current batch: positive while requests are out, 0 when idle or
     * finished, -1 after a failure. delete() refuses a new batch only while it is positive.
     */
    private int allDeleteCount = 0;
    /**
     * Selected cards of the current batch; the list's identity tags the batch, so answers
     * belonging to a replaced batch are ignored.
     */
    private ArrayList<Model> deleteList;
    
    // 以下是处理删除的逻辑
    private void delete(ArrayList<Model> models) {
        // While a batch still awaits answers, a new call returns here and its selection is not
        // sent.
        if (allDeleteCount > 0) {
            return;
        }
        deleteList = new ArrayList<>();
        remainList = new ArrayList<>();
        // Splits the snapshot by the selected flag set in selection mode; both lists hold the same
        // Model objects as the snapshot.
        for (Model model : models) {
            if (model.selected) {
                deleteList.add(model);
            } else {
                remainList.add(model);
            }
        }
        // One request is sent per selected card. If nothing was selected the count stays 0, no
        // request is sent and no toast appears, and the cards, which the caller clears, are
        // loaded again.
        allDeleteCount = deleteList.size();
        if (allDeleteCount == 0) {
            mListView.tryLoadAll();
        }
        // Requests go out together and may answer in any order; only the count decides when the
        // batch is done.
        for (Model model : deleteList) {
            deleteModel(model);
        }
        
    }
    
    /**
     * Sends one delschedule request for a card, keyed by its source id and original type. Each
     * success counts the batch down, and the last one shows the success toast and the empty status
     * and puts back the unselected cards; a failure ends the batch with -1 and reloads the whole
     * list.
     */
    private void deleteModel(Model model) {
        Params params = new Params(getActivity(), true);
        params.put("source_id", model.getSource_id());
        params.put("type", model.getOriType());
        String url = PojoHttp.generateUrl("delschedule", params);
        // Answers of an earlier batch (one that failed) must not count for a later one.
        final ArrayList<Model> batch = deleteList;
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                                                          new Response.Listener<JSONObject>() {
                                                              @Override
                                                              public void onResponse(
                                                                                     JSONObject obj
                                                                                   ) {
                                                                  if (batch != deleteList) {
                                                                      return;
                                                                  }
                                                                  // Example: three selected cards set the count to 3;
                                                                  // answers take it to 2, 1, then 0, and only the
                                                                  // third answer enters the block below.
                                                                  allDeleteCount--;
                                                                  Log.i("GET_DATAS", obj.toString());
                                                                  if (allDeleteCount == 0) {
                                                                      Toast.makeText(getActivity(),
                                                                                     "删除成功",
                                                                                     Toast.LENGTH_SHORT).show();
                                                                      ViewUtils.statusEmpty(mStatus);
                                                                      // When every card was deleted, nothing is set, so
                                                                      // the list stays as the dismiss handler cleared it
                                                                      // and the empty status shows.
                                                                      if (remainList != null && remainList.size() > 0) {
                                                                          // A copy is passed because the adapter keeps the
                                                                          // list it is given and clearData later empties that
                                                                          // list in place, which would otherwise empty
                                                                          // remainList too.
                                                                          mAdapter.setData( new ArrayList<Model>(remainList));
                                                                      }
                                                                  }
                                                              }
                                                          }, new Response.ErrorListener() {

                                                              @Override
                                                              public void onErrorResponse(
                                                                                          VolleyError error
                                                                                         ) {
                                                                  if (batch != deleteList) {
                                                                      return;
                                                                  }
                                                                  // Later successes of this batch decrement -1 away
                                                                  // from 0 and so never show the success toast; -1
                                                                  // also lets delete() accept a new batch.
                                                                  allDeleteCount = -1;
                                                                  // The full reload replaces the cleared list with the
                                                                  // server's current schedule rather than the local
                                                                  // remainList.
                                                                  mListView.tryLoadAll();
                                                                  Toast.makeText(getActivity(),
                                                                                 "删除失败",
                                                                                 Toast.LENGTH_SHORT).show();
                                                              }
                                                          }
                                                         );

        TripScheduleApplication.getApplication().addToRequestQuene(request);
    }
    
    /**
     * Backs the list with one card layout per model type and holds the selection mode, 0 for
     * viewing and 1 for choosing cards to delete. It shows the list it is given, not a copy.
     */
    class ScheduleCardsAdapter extends BaseAdapter {
        private List<Model> models = null;
        private Context mContext = null;
        private LayoutInflater mInflater = null;

        /**
         * A long press sets 1; cancel, Back and the dismissal of the delete menu set it back to 0.
         */
        private int mode;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public ScheduleCardsAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mode = 0;
        }

        /**
         * The model type doubles as view type so ListView recycles rows only into the same layout;
         * every type must be below Model.TYPE_COUNT.
         */
        @Override
        public int getItemViewType(int position) {
            return models.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return Model.TYPE_COUNT;
        }

        @Override
        public int getCount() {
            // models is null until the first setData, which counts as an empty list.
            return this.models == null ? 0 : this.models.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A fresh row gets the layout for its type and the long-press handler; the click handler,
         * check mark, timeline header and card fields are rebound on every call because a recycled
         * row may come from another position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Read before inflation because it decides which layout a fresh row gets.
            final int type = getItemViewType(position);
            MBLog.d("in getView. type is " + type);
            if (view == null) {
                // 0: 飞机, 1: 酒店, 2: 景点, 3: 火车, 4: 租车
                if (type == Model.TYPE_PLANE) {
                    view = mInflater.inflate(R.layout.list_item_schedule_plane, parent, false);
                } else if (type == Model.TYPE_HOTEL) {
                    view = mInflater.inflate(R.layout.list_item_schedule_hotel, parent, false);
                } else if (type == Model.TYPE_SIGHT) {
                    view = mInflater.inflate(R.layout.list_item_schedule_sight, parent, false);
                } else if (type == Model.TYPE_TRAIN) {
                    view = mInflater.inflate(R.layout.list_item_schedule_train, parent, false);
                } else if (type == Model.TYPE_TAXI) {
                    view = mInflater.inflate(R.layout.list_item_schedule_taxi, parent, false);
                } else {
                    MBLog.d("unknown type!");
                }
                
                // Attached once per inflated row; it reads mode and models from the adapter at
                // press time and uses no position, so it stays valid after recycling.
                view.setOnLongClickListener(new OnLongClickListener() {
                    
                    @Override
                    public boolean onLongClick(View v) {
                        // When selection mode is already on, the handler returns false and leaves
                        // the press unconsumed.
                        if (mode != 1) {
                            ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
                            mode = 1;
                            notifyDataSetChanged();
                            View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_menu, null);
                            mPopupWindowDial = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            mPopupWindowDial.setAnimationStyle(R.style.down_popwin_anim_style);
                            
                            View deleteView =  popupView.findViewById(R.id.delete_icon);
                            View cancelView = popupView.findViewById(R.id.cancel_icon);
                            // Delete only dismisses; with mode still 1 the dismiss listener below
                            // performs the delete.
                            deleteView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mPopupWindowDial.dismiss();
                                }
                            });

                            // Cancel resets mode before dismissing, so the dismiss listener takes
                            // its non-deleting branch.
                            cancelView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mode = 0;
                                    mPopupWindowDial.dismiss();
                                }
                            });
                            
                            // Every way of closing the menu ends here. In selection mode with
                            // cards present it hands a copy of the cards to delete(), empties the
                            // shown list and shows loading until the batch ends; otherwise it only
                            // leaves selection mode.
                            mPopupWindowDial.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (mode == 1 && getCount() > 0) {
                                        delete(new ArrayList<Model>(models));
                                        mode = 0;
                                        models.clear();
                                        notifyDataSetChanged();
                                        ViewUtils.statusLoading(mStatus);
                                    } else {
                                        mode = 0;
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                            // Anchored on the activity's main_view, whereas the user popups look
                            // up main_view in the fragment's own view.
                            mPopupWindowDial.showAtLocation((View) getActivity().findViewById(R.id.main_view), Gravity.BOTTOM, 0, 0);
                            return true;
                        }
                        return false;
                    }
                });
            }
            // Rebound on every call because it captures this position; in selection mode a tap
            // toggles the card's selected flag, otherwise it opens the detail screen for the
            // card's type.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == 1) {
                        // 如果现在处于可删除的状态，则点击表示选择或取消选择
                        models.get(position).selected = !models.get(position).selected;
                        notifyDataSetChanged();
                    } else {
                        // 否则表示点击查看某张卡片
                        final int type = getItemViewType(position);
                        final Model model = models.get(position);
                        Intent intent = null;
                        if (type == Model.TYPE_PLANE) {
                            MobclickAgent.onEvent(getActivity(), "card_plane");
                            intent = new Intent(getActivity(), PlaneDetailActivity.class);
                        } else if (type == Model.TYPE_HOTEL) {
                            MobclickAgent.onEvent(getActivity(), "card_hotel");
                            intent = new Intent(getActivity(), HotelDetailActivity.class);
                        } else if (type == Model.TYPE_SIGHT) {
                            MobclickAgent.onEvent(getActivity(), "card_sight");
                            intent = new Intent(getActivity(), SightDetailActivity.class);
                        } else if (type == Model.TYPE_TRAIN) {
                            MobclickAgent.onEvent(getActivity(), "card_train");
                            intent = new Intent(getActivity(), TrainDetailActivity.class);
                        } else if (type == Model.TYPE_TAXI) {
                            MobclickAgent.onEvent(getActivity(), "card_taxi");
                            intent = new Intent(getActivity(), TaxiDetailActivity.class);
                        }
                        // Types other than the five handled ones open nothing; the detail screen
                        // receives the start date and the model itself.
                        if (intent != null) {
                            intent.putExtra("date", DateUtils.getStartDate(model));
                            intent.putExtra("data", model);
                            startActivity(intent);
                        }
                    }
                }
            });
            
            // The check mark follows the model's selected flag only in selection mode; otherwise
            // it is hidden again, including on recycled rows.
            if (mode == 1) {
                ImageView deleteImg = ((ImageView)view.findViewById(R.id.delete_btn));
                deleteImg.setVisibility(View.VISIBLE);
                deleteImg.setImageResource(models.get(position).selected ? R.drawable.criyle_checker_checked : R.drawable.criyle_checker_unchecked);
            } else {
                view.findViewById(R.id.delete_btn).setVisibility(View.GONE);
            }
            

            ImageView timeLine = ViewHolder.get(view, R.id.title_time_line);
            TextView titleDate = ViewHolder.get(view, R.id.title_date);
            TextView titleWeek = ViewHolder.get(view, R.id.title_week);

            Model model = models.get(position);
            // Example: start dates A, A, B at positions 0, 1, 2 give a header line with date A, a
            // plain middle line with no date, then a bulleted line with date B. A card without a
            // start date never gets a date header.
            String nowDate = DateUtils.getStartDate(model);
            String lastDate = null;
            if (position != 0) {
                lastDate = DateUtils.getStartDate(models.get(position - 1));
            }
            if (TextUtils.isEmpty(nowDate) || (!TextUtils.isEmpty(nowDate) && nowDate.equals(lastDate))) {
                timeLine.setImageResource(R.drawable.ic_time_line_middle);

                titleDate.setVisibility(View.GONE);
                titleWeek.setVisibility(View.GONE);
            } else {
                if (position == 0) {
                    // First item.
                    timeLine.setImageResource(R.drawable.ic_time_line_header);
                } else {
                    timeLine.setImageResource(R.drawable.ic_time_line_middle_with_bullet);
                }

                titleDate.setText(nowDate);
                // The weekday comes from the same date string shown beside it.
                titleWeek.setText(DateUtils.getDayOfWeek(getActivity(), nowDate));
                titleDate.setVisibility(View.VISIBLE);
                titleWeek.setVisibility(View.VISIBLE);
            }

            // Each branch fills the views of the layout inflated for the same type; since rows are
            // recycled per view type, a row only ever holds its own type's views.
            if (type == Model.TYPE_PLANE) {
                TextView fromCity = ViewHolder.get(view, R.id.from_city);
                TextView toCity = ViewHolder.get(view, R.id.to_city);
                TextView planeCompany = ViewHolder.get(view, R.id.plane_company);
                TextView offTime = ViewHolder.get(view, R.id.off_time);
                TextView landTime = ViewHolder.get(view, R.id.land_time);
                TextView fromAirport = ViewHolder.get(view, R.id.from_airport);
                TextView toAirport = ViewHolder.get(view, R.id.to_airport);
                TextView planeLine = ViewHolder.get(view, R.id.plane_line);

                fromCity.setText(model.getFrom_city());
                toCity.setText(model.getTo_city());
                planeCompany.setText(model.getAirlines());
                offTime.setText(DateUtils.getStartTime(model));
                landTime.setText(DateUtils.getEndTime(model));
                fromAirport.setText(model.getFrom_airport());
                toAirport.setText(model.getTo_airport());
                planeLine.setText(model.getFlight_number());

            } else if (type == Model.TYPE_HOTEL) {
                TextView name = ViewHolder.get(view, R.id.name);
                TextView date = ViewHolder.get(view, R.id.date);
                TextView address = ViewHolder.get(view, R.id.address);

                name.setText(model.getHotel_name());
                // Hotels show the start time as check-in time, whereas sights below show the start
                // date.
                date.setText("入住时间 " + DateUtils.getStartTime(model));
                address.setText(model.getAddress());
            } else if (type == Model.TYPE_SIGHT) {
                TextView name = ViewHolder.get(view, R.id.name);
                TextView date = ViewHolder.get(view, R.id.date);
                TextView address = ViewHolder.get(view, R.id.address);

                name.setText(model.getSight_name());
                date.setText("游玩时间 " + DateUtils.getStartDate(model));
                address.setText(model.getAddress());
            } else if (type == Model.TYPE_TRAIN) {
                TextView leaveTime = ViewHolder.get(view, R.id.leave_time);
                TextView fromStation = ViewHolder.get(view, R.id.from_station);
                TextView trainNumber = ViewHolder.get(view, R.id.train_number);

                fromStation.setText(model.getFrom_trainstation());
                leaveTime.setText(DateUtils.getStartTime(model));
                // Train number and seat share one line, joined by a fixed suffix after the number.
                trainNumber.setText(model.getTrain_number() + "次列车 " + model.getSeat());

            } else if (type == Model.TYPE_TAXI) {
                TextView company = ViewHolder.get(view, R.id.schedule_taxi_company);
                TextView getDate = ViewHolder.get(view, R.id.schedule_taxi_get_date);
                TextView shopAddress = ViewHolder.get(view,
                                                                 R.id.schedule_taxi_shop_address);

                // Company and shop name share one line, the shop inside full-width parentheses.
                company.setText(model.getCompany() + "（" + model.getShopName() + "）");
                getDate.setText("租车时间 " + DateUtils.getStartTime(model));
                shopAddress.setText(model.getShopAddr());
            }

            return view;
        }

        /**
         * Keeps the given list itself, so later clearData or the dismiss handler empty that very
         * list.
         */
        public void setData(List<Model> models) {
            this.models = models;
            notifyDataSetChanged();
        }

        /**
         * 清空数据并刷新列表。
         */
        public void clearData() {
            // With no list yet it only notifies, and the count stays 0.
            if (models != null) {
                models.clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Back cancels an open delete menu, and the menu key toggles the user or login sheet by login
     * state; true is returned for exactly these cases and false for any other key.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        boolean isDeal = false;
        // Mode is reset before dismiss so the dismiss listener leaves the cards alone and does not
        // delete.
        if (mAdapter.getMode() == 1 && keyCode == KeyEvent.KEYCODE_BACK && mPopupWindowDial != null && mPopupWindowDial.isShowing()) {
            mAdapter.setMode(0);
            mPopupWindowDial.dismiss();
            isDeal = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mProfileConstant.isLogin()) {
                if (mUserWindow.isShowing()) {
                    mUserWindow.dismiss();
                } else {
                    // Same layering as loginWindow: dimming layer first, sheet above it.
                    mBackgroundPopupWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    mUserWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            } else {
                if (mUserLoginWindow.isShowing()) {
                    mUserLoginWindow.dismiss();
                } else {
                    mBackgroundPopupWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    mUserLoginWindow.showAtLocation((View) getView().findViewById(R.id.main_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
            // The menu key counts as handled in both login states, whether it opened or closed a
            // sheet.
            isDeal = true;
        } 

        return isDeal;
    }
    
    /**
     * Sends the stored user name to the logout endpoint. Only a reply whose retcode equals
     * PojoHttp.RETURN_CODE_OK shows the success hint, clears the login state and closes the sheet;
     * any other reply changes nothing, and a network error only logs and closes the sheet, leaving
     * the login state as it was.
     */
    private void postLogout() {
        String userName = mProfileConstant.getUserName();
        Params params = new Params(getActivity(), false);
        params.put("username", userName);
        String url = PojoHttp.generateUrl("logout", params);
        
        JsonObjectRequest request = new JsonObjectRequest(url, null, 
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // optString returns a string even when the key is missing, so the
                        // comparison below never meets null.
                        String status = response.optString("retcode");
                        if (status.equals(PojoHttp.RETURN_CODE_OK)) {
                            // Log out successfully.
                            MBLog.d("in postLogout(). Log out success");
                            ViewUtils.showToast(getActivity(), getResources().getString(R.string.hint_logout_success));
                            mProfileConstant.setLoginState(false);
                            // The sheet may already have been closed, for instance by an outside
                            // touch, hence the showing check.
                            if (mUserWindow != null && mUserWindow.isShowing()) {
                                mUserWindow.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MBLog.e("in postLogout(). Volley error: " + error.getMessage());
                        if (mUserWindow != null && mUserWindow.isShowing()) {
                            mUserWindow.dismiss();
                        }
                    }
                });
        TripScheduleApplication.getApplication().addToRequestQuene(request);
    }
}

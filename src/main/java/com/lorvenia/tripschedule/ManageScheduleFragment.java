/*
 * Lists the user's routes fetched from the queryroute endpoint and lets them be opened, created or
 * deleted in bulk. The list reloads on every resume, on a local ACTION_MANAGE_SCHEDULE_REFRESH
 * broadcast, and on a tap of the network-error view. The status view serves as the list's empty
 * view and shows the loading, empty or network-error state. Each row's check mark is stored on its
 * Route. The delete button sends one delroute request per marked route and drops those routes from
 * the list at once, reloading from the server if a request fails.
 */
package com.lorvenia.tripschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.model.Route;
import com.lorvenia.tripschedule.model.ViewHolder;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.PojoParser;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.lorvenia.tripschedule.widget.ImageTextButton;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ManageScheduleFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Any local broadcast with this action makes the list reload.
   */
  public static final String ACTION_MANAGE_SCHEDULE_REFRESH = "com.lorvenia.tripschedule.manageschedule.refresh";

  private ImageTextButton mCreateSchedule;
  private ImageTextButton mDeleteSchedule;
  private ListView mListView;
  private View mStatus;

  private SchedulesAdapter mAdapter;

  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Reloads whatever the intent carries.
      loadSchedules();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_manage_schedule, container, false);
    mCreateSchedule = (ImageTextButton) v.findViewById(R.id.create_schedule);
    mDeleteSchedule = (ImageTextButton) v.findViewById(R.id.delete_schedule);
    mListView = (ListView) v.findViewById(R.id.manage_schedule_content);
    mStatus = v.findViewById(R.id.status_manage_schedule);
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_MANAGE_SCHEDULE_REFRESH));

    mCreateSchedule.setOnClickListener(this);
    mDeleteSchedule.setOnClickListener(this);

    // The status view appears only while the adapter reports zero rows, so its loading or error
    // state is hidden once routes are listed.
    mListView.setEmptyView(mStatus);
    mAdapter = new SchedulesAdapter(getActivity());
    mListView.setAdapter(mAdapter);
    // The adapter doubles as the row click listener, which opens the tapped route.
    mListView.setOnItemClickListener(mAdapter);

    // Retry target inside the status view; a tap repeats the same load.
    mStatus.findViewById(R.id.status_network_error).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadSchedules();
      }
    });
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
    // Reloading on every resume means the list is refetched after returning from another screen,
    // with no broadcast needed.
    loadSchedules();
    MobclickAgent.onPageStart("ManageScheduleFragment");
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("ManageScheduleFragment");
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.create_schedule:
        MobclickAgent.onEvent(getActivity(), "create_schedule");
        Intent intent = new Intent(getActivity(), CreateScheduleActivity.class);
        startActivity(intent);
        break;

      case R.id.delete_schedule:
        MobclickAgent.onEvent(getActivity(), "delete_schedule");
        mAdapter.deleteData();
        break;

      default:
        break;
    }
  }

  private void loadSchedules() {
    // The status goes to loading here, then to empty on success (visible only if no routes came
    // back) or to network error on failure.
    ViewUtils.statusLoading(mStatus);
    Params params = new Params(getActivity(), true);
    String url = PojoHttp.generateUrl("queryroute", params);
    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        ViewUtils.statusEmpty(mStatus);
        if (response != null) {
          MBLog.d("response: " + response.toString());
          // The response is reparsed from its string form, and the parsed list replaces the
          // adapter's whole list.
          List<Route> routes = PojoParser.parseRoutes(response.toString());
          mAdapter.setData(routes);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        ViewUtils.statusNetworkError(mStatus);
        MBLog.e("Volley error: " + error.getMessage());
      }
    });
    TripScheduleApplication.getApplication().addToRequestQuene(jsonObjectRequest);

  }

  /**
   * Adapter over the current route list. The check marks are kept on the Route objects, so they
   * last as long as those objects stay in the list.
   */
  class SchedulesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private List<Route> routes = null;

    private LayoutInflater mInflater = null;

    public SchedulesAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      // Before the first load routes is null, which counts as zero rows so the empty view shows.
      return routes == null ? 0 : routes.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // A recycled row still holds the previous route's image and default, so both are reset below
      // before this route's are applied.
      if (convertView == null) {
        v = mInflater.inflate(R.layout.list_item_manage_schedule, parent, false);
      }

      NetworkImageView photo = ViewHolder.get(v, R.id.manage_schedule_photo);
      TextView routeName = ViewHolder.get(v, R.id.manage_schedule_route_name);
      TextView routeStartDate = ViewHolder.get(v, R.id.manage_schedule_route_start_date);
      TextView routeEndDate = ViewHolder.get(v, R.id.manage_schedule_route_end_date);
      ImageView checkView = ViewHolder.get(v, R.id.manage_schedule_check);

      final Route route = routes.get(position);
      // 优先使用网络图片，其次本地路线照片，最后默认照片
      // This route's default comes first, so that the reset below shows it and not the one of the
      // row this view showed before (getRoutePhoto falls back to photo1).
      photo.setDefaultImageResId(mProfileConstant.getRoutePhoto(route.getRoute_id()));
      // A null URL cancels any load left over from the row's previous route and shows the default
      // image just set.
      photo.setImageUrl(null, TripScheduleApplication.getApplication().getImageLoader());
      if(!TextUtils.isEmpty(route.getImage_url())){
    	  photo.setImageUrl(route.getImage_url(), TripScheduleApplication.getApplication().getImageLoader());
      }else if(mProfileConstant.hasRoutePhoto(route.getRoute_id())){
    	  //从本地获取路线照片
    	  photo.setDefaultImageResId(mProfileConstant.getRoutePhoto(route.getRoute_id()));
      }else{
    	//使用默认路线照片
    	photo.setDefaultImageResId(R.drawable.photo1);
      }
      routeName.setText(route.getRoute_name());
      routeStartDate.setText(route.getStart_time());
      routeEndDate.setText("至" + route.getEnd_time());

      // The mark is read from the route rather than the view, so recycled rows show the right
      // state.
      checkView.setImageResource(route.shouldDelete() ? R.drawable.criyle_checker_checked : R.drawable.criyle_checker_unchecked);
      v.findViewById(R.id.manage_schedule_check_layout).setOnClickListener(new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Toggles the mark on the Route and redraws so the checker image updates; nothing is
          // deleted until the delete button is pressed.
          route.setShouldDelete(!route.shouldDelete());
          notifyDataSetChanged();
        }
      });

      return v;
    }

    public void setData(List<Route> routes) {
      MBLog.d("in setData(). routes size: " + routes.size());
      this.routes = routes;
      notifyDataSetChanged();
    }

    /**
     * Each marked route gets its own delroute request, sent without waiting for the others, while
     * unmarked routes are copied to a new list that replaces the old one. For example, with three
     * routes and only the second marked, one request is sent and two rows remain.
     */
    public void deleteData() {
      if (routes == null || routes.isEmpty()) {
        return;
      }
      List<Route> newRoutes = new ArrayList<Route>();
      for (Route r : routes) {
        if (r.shouldDelete()) {
          deleteRoute(r);
        } else {
          newRoutes.add(r);
        }
      }
      routes = newRoutes;
      notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      MobclickAgent.onEvent(getActivity(), "manage_schedule_item");
      Route route = routes.get(position);
      // Opens the route's sub-schedule with the route name as title and the route id as routeId.
      Intent intent = new Intent(getActivity(), SubScheduleActivity.class);
      intent.putExtra("title", route.getRoute_name());
      intent.putExtra("routeId", route.getRoute_id());
      startActivity(intent);
    }

    private void deleteRoute(final Route r) {
      Params params = new Params(getActivity(), true);
      params.put("route_id", r.getRoute_id());
      // Captured so that the success listener can drop this route's local photo.
      final String routeId = r.getRoute_id();
      String url = PojoHttp.generateUrl("delroute", params);
      JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          MBLog.d("response: " + response.toString());
          // The local photo is dropped only once the server has answered, so a failed delete keeps
          // it for the reloaded row.
          mProfileConstant.delRoutePhoto(routeId);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          MBLog.e("Volley error: " + error.getMessage());
          // The route was taken off the list before the answer: show the server's list again.
          loadSchedules();
        }
      });
      TripScheduleApplication.getApplication().addToRequestQuene(jsonObjectRequest);
    }
  }
}

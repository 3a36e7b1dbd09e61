package com.lorvenia.tripschedule.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvenia.tripschedule.R;

/**
 * A list that loads its data through an MBLoadAction: loadAll for the whole list, and, in down mode
 * 2, loadMore each time it is scrolled to its end, with the loading footer shown, until
 * setNoFooter(true) says there is no more.
 */
public class MBListView extends ListView implements AbsListView.OnScrollListener {

	public static final int DOWN_MODE_LOAD_MORE = 2;

	private MBLoadAction mLoadAction;
	private MBSmoothProgressView mProgressView;
	private View mFooter;
	private boolean mNoFooter = false;
	private boolean mLoading = false;
	private int mDownMode;

	public MBListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooter = LayoutInflater.from(context).inflate(R.layout.refresh_down_loading, this, false);
		setOnScrollListener(this);
	}

	/**
	 * The header, when given, goes above the rows. The up mode is the pull-down refresh's, which
	 * this list has not; the down mode decides whether scrolling to the end loads more.
	 */
	public void setAdapter(ListAdapter adapter, View header, int upMode, int downMode) {
		if (header != null) {
			addHeaderView(header);
		}
		mDownMode = downMode;
		setAdapter(adapter);
	}

	public void setProgressView(MBSmoothProgressView progressView) {
		mProgressView = progressView;
	}

	public void setMBLoadAction(MBLoadAction loadAction) {
		mLoadAction = loadAction;
	}

	public void setDownMode(int downMode) {
		mDownMode = downMode;
	}

	public void setNoFooter(boolean noFooter) {
		mNoFooter = noFooter;
		if (noFooter) {
			hideFooterView();
		}
	}

	public void hideFooterView() {
		removeFooterView(mFooter);
	}

	public void tryLoadAll() {
		if (mLoading || mLoadAction == null) {
			return;
		}
		mLoading = true;
		mNoFooter = false;
		if (mProgressView != null) {
			mProgressView.setVisibility(View.VISIBLE);
		}
		mLoadAction.loadAll();
	}

	public void completeLoad() {
		mLoading = false;
		if (mProgressView != null) {
			mProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mDownMode == DOWN_MODE_LOAD_MORE && !mNoFooter && !mLoading && getAdapter() != null
				&& getAdapter().getCount() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			mLoading = true;
			if (getFooterViewsCount() == 0) {
				addFooterView(mFooter);
			}
			mLoadAction.loadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public interface MBLoadAction {
		void loadMore();

		void loadAll();
	}
}

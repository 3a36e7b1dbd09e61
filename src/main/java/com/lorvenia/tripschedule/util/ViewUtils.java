/*
 * Static UI helpers: showing and hiding a LoadingDialogFragment located by the tag "Loading",
 * short toasts, dp-to-pixel conversion, and switching a layout among loading, empty and
 * network-error states. Each status method makes one of the three views visible and hides the
 * other two, so the given view must contain all three ids.
 */
package com.lorvenia.tripschedule.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.lorvenia.tripschedule.LoadingDialogFragment;
import com.lorvenia.tripschedule.R;

public class ViewUtils {

    public static final String TAG = "Loading";

    /**
     * Each call adds a new fragment under the same tag, and hideLoadingDialog finds it again by
     * that tag.
     */
    public static void showLoadingDialog(FragmentManager fm) {
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
        loadingDialogFragment.show(fm, TAG);
    }

    public static void hideLoadingDialog(FragmentManager fm) {
        LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment) fm
                .findFragmentByTag(TAG);
        // A missing or hidden dialog is left alone, so calling this without a prior show does
        // nothing.
        if (loadingDialogFragment != null && loadingDialogFragment.isVisible()) {
            loadingDialogFragment.dismiss();
        }
    }

    public static void showToast(Context context, String toastMessage) {
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
    }

    public static void showToastNetworkError(Context context) {
        showToast(context, context.getString(R.string.network_error));
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies dp by the screen density, and the cast truncates: at density
        // 1.5, 15 dp gives 22.5, which becomes 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static void statusLoading(View view) {
        // findViewById returns null for an id the layout lacks, so each of the three ids must
        // exist or this throws NullPointerException.
        view.findViewById(R.id.status_loading).setVisibility(View.VISIBLE);
        view.findViewById(R.id.status_empty).setVisibility(View.GONE);
        view.findViewById(R.id.status_network_error).setVisibility(View.GONE);
    }

    public static void statusEmpty(View view) {
        view.findViewById(R.id.status_loading).setVisibility(View.GONE);
        view.findViewById(R.id.status_empty).setVisibility(View.VISIBLE);
        view.findViewById(R.id.status_network_error).setVisibility(View.GONE);
    }

    public static void statusNetworkError(View view) {
        view.findViewById(R.id.status_loading).setVisibility(View.GONE);
        view.findViewById(R.id.status_empty).setVisibility(View.GONE);
        view.findViewById(R.id.status_network_error).setVisibility(View.VISIBLE);
    }

}

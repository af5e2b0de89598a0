/*
 * Common base for the app's fragment screens, tying each one to a hosting activity that must be a
 * BaseActivity. On attach it takes the shared user info. When its view is created, it logs the
 * fragment stack, reports a page view, installs a custom action bar, and keeps the root view and
 * connectivity manager used later by keyboard hiding and the network check. It also forwards
 * commands to the activity, gives a double-press exit on the last back-stack entry, and formats
 * order costs.
 */
package com.galdara.taxi.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import co.appat.tracker.VisitApp;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.command.Command;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected UserInfo mUserInfo;
    private View rootView;
    private ConnectivityManager connMgr;

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUserInfo = UserInfo.getInstance(getActivity());
    }

    /**
     * rootView and connMgr are set only here, so onPause's keyboard hiding and isInternetAvailable
     * depend on this having run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logStack();
        VisitApp.isPageView(getActivity(), this.getClass().getSimpleName());
        super.onViewCreated(view, savedInstanceState);
        initActionBar();
        this.rootView = view;
        connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Builds a debug dump of the activity's fragment list, with one simple class name per line and
     * "null" for empty slots.
     */
    protected void logStack() {
        String s = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\nFrahmnets \n";
        for (Fragment fragment : getMainActivity().getSupportFragmentManager().getFragments())
            if (fragment == null)
                s += "null \n";
            else
                s += fragment.getClass().getSimpleName() + "\n";
        Log.d("FRAHMENT_MANAGER", s);
    }

    /**
     * Inflates the layout from getActionBarLayoutId and sets it as the action bar's custom view,
     * hiding the default title. The drawer button, if present, empties the back stack and opens
     * the central orders list. The back button starts hidden and is revealed by initBackButton.
     * The view is returned even when the activity has no action bar.
     */
    protected View initActionBar() {
        View v = getActivity().getLayoutInflater().inflate(getActionBarLayoutId(), null);

        ActionBar actionBar = getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(v);
        }
        ImageButton imageButton = (ImageButton) v.findViewById(R.id.drawer_button);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().clearBackStack();
                    getMainActivity().pushFragment(new CentralListOrdersFragment());

                }
            });
        final ImageButton imBack = (ImageButton) v.findViewById(R.id.im_btn_back);
        if (imBack != null) {
            imBack.setVisibility(View.GONE);
            imBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().onBackPressed();
                }
            });
        }
        return v;
    }

    /**
     * Only the SIMPLE build type shows the back button. It assumes the action bar exists and
     * already holds the custom view installed by initActionBar.
     */
    protected void initBackButton(){
        if(Flavour.getBuildType() == Flavour.Type.SIMPLE) {
            ActionBar actionBar = getMainActivity().getSupportActionBar();
            View back = actionBar.getCustomView().findViewById(R.id.im_btn_back);
            if (back != null) {
                back.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Override to supply another action bar layout; a missing drawer or back button is simply
     * skipped by initActionBar.
     */
    protected int getActionBarLayoutId() {
        return R.layout.title_action_bar;
    }

    @Override
    public void onPause() {
        super.onPause();
        // rootView is null until onViewCreated, so a fragment paused before that skips the
        // keyboard hiding.
        if (rootView != null) { // Hide keyboard
            InputMethodManager inputManager = (InputMethodManager)
                    (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * An empty or null title hides the whole action bar. Otherwise the title view is looked up in
     * the activity, which must contain R.id.title, and the bar is shown. Returns null when there
     * is no action bar.
     */
    protected ActionBar setTitle(String strTitle) {

        ActionBar actionBar = getMainActivity().getSupportActionBar();
        if (actionBar == null)
            return null;
        if (TextUtils.isEmpty(strTitle)) {
            actionBar.hide();
        } else {
            TextView tv = (TextView) getActivity().findViewById(R.id.title);
            tv.setText(strTitle);
            actionBar.show();
        }
        return actionBar;
    }

    @Override
    public void onStart() {
        super.onStart();
        getMainActivity().onStartFragment(this);
    }

    public BaseActivity getMainActivity() {
        return (BaseActivity) getActivity();
    }


    /**
     * A network that is still connecting counts as available.
     */
    public boolean isInternetAvailable() {
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void showNotDoneMessage() {
        Context context = getActivity();
        CharSequence text = "не реализовано";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private long bptime;

    /**
     * Always reports the press as handled. With more than one back-stack entry it pops one.
     * Otherwise, a second press within 5000 ms of the last recorded one finishes the activity.
     * bptime starts at 0, so the first press only records the time and shows the exit hint: a
     * press at t and another at t+3000 finishes, while a press at t+6000 shows the hint again.
     */
    public boolean onBackPressed() {
        if (getMainActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getMainActivity().getSupportFragmentManager().popBackStack();
        } else {
            if (System.currentTimeMillis() - bptime < 5000) {
                getMainActivity().finish();
            } else {
                bptime = System.currentTimeMillis();
                Toast.makeText(getActivity(), "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Returns null and sends nothing when the fragment is detached, so callers must accept a null
     * Cancellable.
     */
    protected <Result> Cancellable dispatchCommand(Command<Result> command, Callback<Result> callback) {
        return getMainActivity() == null ? null : getMainActivity().dispatchCommand(command, callback);
    }


    /**
     * A message arriving after the fragment is detached is dropped.
     */
    public void showMessage(String msge) {
        if (getMainActivity() != null) {
            Context context = getActivity();
            CharSequence text = msge;
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    /**
     * costFromOrder is in hundredths and is divided by 100 for display; the pattern keeps 0 or 2
     * decimals according to the round-pay-sum setting. Returns "" when the order has no parameters
     * or the cost is zero. Taximeter orders show a range from 90% to 110%: 10000 with rounding on
     * gives "90 .. 110" plus the currency string.
     */
    protected String initCost(int costFromOrder) {
        String pattern;
        if (getMainActivity().getSharedHelper().getRoundOrderPaySum())
            pattern = "%1.0f";
        else
            pattern = "%1.2f";


        final double cost = costFromOrder / 100f;
        if (mUserInfo.getOrder().getOrderInfo().Parameters == null)
            return "";
        if (cost == 0)
            return "";
        else if (mUserInfo.getOrder().getOrderInfo().Parameters.ExecutionMethod == Enums.OrderExecutionMethod.Taximeter) {
            return String.format(pattern, (cost * 0.9)).trim() + " .. " + String.format(pattern, cost * 1.1).trim()
                    + " " + getResources().getString(R.string.uah);
        } else {
            return String.format(pattern, cost).trim() + " " + getResources().getString(R.string.uah);
        }
    }
}

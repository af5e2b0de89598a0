/*
 * Hosts every screen as a fragment in one container and runs commands on a thread pool, delivering
 * their outcome on the main thread. onCreate builds the container, starts location updates, and
 * picks the first screen from the saved registration state. Fragments navigate through
 * pushFragment, clearBackStack and toMainScreen. Each started fragment reports itself through
 * onStartFragment, so a back press goes to the visible fragment first. The activity also hands out
 * per-activity shared state: the RestoreManager, a single database executor and the application's
 * SharedHelper.
 */
package com.galdara.taxi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.command.Command;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.fragments.BaseFragment;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.RegisterFragment;
import com.galdara.taxi.models.UserInfo;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The launcher activity: one fragment container, the command dispatch and the screen navigation.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The id is given to the container built in onCreate, and every fragment transaction targets
     * it.
     */
    private static final int CONTAINER_ID = R.id.fragment_container;

    /**
     * A cached pool runs each command on an idle or new thread, so several commands can run at
     * once and finish in any order.
     */
    private final ExecutorService mCommandExecutor = Executors.newCachedThreadPool();
    /**
     * A single thread runs database tasks one at a time, in the order they were submitted.
     */
    private final Executor mDbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts command outcomes back to the main thread, where callbacks may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created with the activity object, so a recreated activity starts with an empty one.
     */
    private final RestoreManager mRestoreManager = new RestoreManager();
    /**
     * Set by onStartFragment and stays null until the first fragment reports itself.
     */
    private BaseFragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is built in code and gets its id before any transaction, because the
        // FragmentManager finds it by that id, including when it restores fragments after
        // recreation.
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        LocationProvider.getInstance().start(this);
        // After recreation the FragmentManager restores the back stack itself, and pushing here
        // again would stack a second first screen.
        if (savedInstanceState == null) {
            if (UserInfo.getInstance(this).isRegistered()) {
                pushFragment(new CentralListOrdersFragment());
            } else {
                pushFragment(new RegisterFragment());
            }
        }
    }

    /**
     * Runs the command off the main thread, then calls onSuccess or onError and complete() on the
     * main thread, unless the returned Cancellable was cancelled before.
     */
    public <R> Cancellable dispatchCommand(final Command<R> command, final Callback<R> callback) {
        // Written by cancel() and read on the main thread in the posted runnable, so an atomic
        // keeps the write visible across threads.
        final AtomicBoolean cancelled = new AtomicBoolean();
        mCommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                R result = null;
                Throwable error = null;
                // Catching Throwable sends runtime errors to onError as well, instead of letting
                // them end the pool thread without a callback.
                try {
                    result = command.execute();
                } catch (Throwable t) {
                    error = t;
                }
                final R finalResult = result;
                final Throwable finalError = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs at delivery time, so cancel() does not stop the command;
                        // it only suppresses onSuccess or onError and also complete().
                        if (cancelled.get()) {
                            return;
                        }
                        if (finalError == null) {
                            callback.onSuccess(finalResult);
                        } else {
                            // Any IOException counts as a network error, including the non-200
                            // replies that NetworkCommands throws and connect or read timeouts.
                            callback.onError(finalError, finalError instanceof IOException);
                        }
                        callback.complete();
                    }
                });
            }
        });
        return new Cancellable() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }
        };
    }

    /**
     * The cast requires TaxiApplication to be the declared application class.
     */
    public SharedHelper getSharedHelper() {
        return ((TaxiApplication) getApplicationContext()).getSharedHelper();
    }

    public RestoreManager getRestoreManager() {
        return mRestoreManager;
    }

    public Executor getDbExecutor() {
        return mDbExecutor;
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, true);
    }

    /**
     * Shows the fragment as a new back-stack entry. With addToBackStack false it takes the place
     * of the top entry (the flow that led to it); on an empty stack it becomes the bottom entry.
     * Reordering lets a screen that is popped and replaced in one go stay down.
     */
    public void pushFragment(Fragment fragment, boolean addToBackStack) {
        // The pop is queued and runs before the commit below. For example, with a stack of [list,
        // register], pushing a confirm screen with false gives [list, confirm]. On an empty stack
        // the pop does nothing.
        if (!addToBackStack) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                .replace(CONTAINER_ID, fragment).addToBackStack(null).commit();
    }

    public void clearBackStack() {
        // Pops every entry, including the first one, so the next push becomes the only entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void toMainScreen() {
        clearBackStack();
        pushFragment(new CentralListOrdersFragment());
    }

    public void onStartFragment(BaseFragment fragment) {
        mCurrentFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // A fragment returns true when it handled the back press itself. Otherwise the default
        // back-stack pop happens.
        if (mCurrentFragment == null || !mCurrentFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void sendScreen(String screenName) {
        Log.d("Screen", screenName);
    }

    public boolean isNetworkConnected() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The active network info is null when no network is up, and that counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}

/*
 * Base for screens that fetch reference registers from the server and hand them to a background
 * task that stores them in the local database. A successful towns-and-providers request leads to a
 * second request for the streets and object places of the first returned town. A provider matching
 * the user's one triggers a provider info request, whose result is saved through the activity's
 * shared helper. A progress indicator keyed "callapi" is shown whenever a register request is
 * made.
 */
package com.galdara.taxi.fragments;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.services.SaveDBAsyncTask;

public class BaseDownloadToDBFragment extends BaseFragment {
    protected DatabaseHelper mDBHelper;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDBHelper = DatabaseHelper.getHelper(activity);
    }

    protected void downloadTowns() {
        callRegisterCallApi(new String[]{"Towns", "Providers"}, null);
    }

    protected void downloadStreetsAndObjectPlaces(final ApiStructures.Town town) {
        callRegisterCallApi(new String[]{"Streets", "ObjectPlaces"}, town);
    }

    /**
     * Sends a register query for the listed register names, scoped to town; the
     * towns-and-providers call passes null. Nothing is requested when the user info reports the
     * data for this town as already saved, so repeated calls do not download again. The indicator
     * is shown after dispatch. The error path and the detached-success path hide it, while a
     * normal success starts the database save.
     */
    private void callRegisterCallApi(String[] param, final ApiStructures.Town town) {
        if (!mUserInfo.isDataForTownSaved(town)) {
            NetworkCommands.RegisterQueryCallApi command = new NetworkCommands.RegisterQueryCallApi(mUserInfo, new Request.RegistersQueryRequest(mUserInfo, param, town));
            dispatchCommand(command, new CallbackStub<Response.RegistersQueryResponse>() {
                @Override
                public void onSuccess(Response.RegistersQueryResponse resp) {
                    // A reply that comes after the screen was left is dropped, so home downloads
                    // the registers again when it opens.
                    if (getMainActivity() == null) {
                        ProgressIndicatorManager.getInstance().hideProgressDialog("callapi");
                        return;
                    }
                    // Saving is handed to the activity's database executor instead of running in
                    // this callback.
                    new SaveDBAsyncTask(mUserInfo.getContext(), resp, town).executeOnExecutor(getMainActivity().getDbExecutor());

                    ApiStructures.Provider[] providers = resp != null && resp.Response != null ? resp.Response.Providers : null;
                    // Every provider whose CenterServerId equals the user's provider triggers an
                    // info load and overwrites the saved provider id. The loop does not stop at
                    // the first match, so with duplicates the last match's RecordId is the one
                    // kept.
                    if (providers != null && mUserInfo.getProvider() != null)
                        for (int i = 0; i < providers.length; i++) {
                            if (providers[i].CenterServerId != null && providers[i].CenterServerId.equals(mUserInfo.getProvider())) {
                                loadProviderInfo(providers[i].RecordId);
                                getMainActivity().getSharedHelper().saveProviderId(providers[i].RecordId);
                            }
                        }
                    // Only the first returned town has its streets and object places requested.
                    if (resp != null && resp.Response != null && resp.Response.Towns != null && resp.Response.Towns.length > 0) {
                        downloadStreetsAndObjectPlaces(resp.Response.Towns[0]);
                    }
                }

                @Override
                public void onError(Throwable error, boolean isNetworkError) {
                    Log.e("error", "" + error.getMessage());
                    ProgressIndicatorManager.getInstance().hideProgressDialog("callapi");

                }
            });
            ProgressIndicatorManager.getInstance().showProgressIndicator(getActivity(), "callapi", getString(R.string.loading));
        }
    }

    /**
     * The activity is captured when the request is sent, and the reply is saved through that
     * captured activity. A reply with a null Response is not saved; its result and reason are
     * logged to Crashlytics as a NullPointerException instead.
     */
    public void loadProviderInfo(int pRecordId) {
        final BaseActivity baseActivity = getMainActivity();
        NetworkCommands.ProviderInfoApi providerInfoApi = new NetworkCommands.ProviderInfoApi(mUserInfo, new Request.ProviderInfoRequest(pRecordId));
        dispatchCommand(providerInfoApi, new CallbackStub<Response.ProviderInfoQueryResponse>() {
            @Override
            public void onSuccess(Response.ProviderInfoQueryResponse providerInfoQueryResponse) {
                super.onSuccess(providerInfoQueryResponse);
                if (providerInfoQueryResponse.Response != null) {
                    baseActivity.getSharedHelper().saveProviderInfo(providerInfoQueryResponse.Response);
                } else {
                    Crashlytics.logException(new NullPointerException(providerInfoQueryResponse.getResult() + ">>>>" + providerInfoQueryResponse.getReason()));

                }
            }
        });
    }
}

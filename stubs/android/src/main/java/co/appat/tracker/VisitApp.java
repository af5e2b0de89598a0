// Stand-in for the page-view analytics library: records nothing, only logs the page view.
package co.appat.tracker;

import android.content.Context;
import android.util.Log;

public final class VisitApp {
    private VisitApp() {
    }

    public static void isPageView(Context context, String page) {
        Log.d("VisitApp", "page view: " + page);
    }
}

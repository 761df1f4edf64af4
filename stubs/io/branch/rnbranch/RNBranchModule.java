// Stand-in for Branch: logs the link it is handed.
package io.branch.rnbranch;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

public class RNBranchModule {
    public static void initSession(Uri uri, Activity activity) {
        Log.i("RNBranch", "initSession " + uri);
    }
}

// Stand-in for the Facebook Messenger SDK's MessengerUtils (com.facebook.messenger): hands the
// file to the Messenger app (package com.facebook.orca) for a result, as the SDK does; Messenger's
// answer comes back to the activity's onActivityResult with the request code.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        // Unlike the SDK, there is no check that Messenger is installed; without it this throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(PACKAGE_NAME)
                .setType(params.mimeType)
                .putExtra(Intent.EXTRA_STREAM, params.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}

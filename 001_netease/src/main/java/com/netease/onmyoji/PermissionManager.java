/*
 * Asks for Android runtime permissions one at a time and routes each answer back to the caller.
 * request checks the permission and keeps the caller's WhenClick in sMap. It then passes a
 * wrapping ReqPermissionCallBack to startReqPermission, which stores it in sRepPermisstionMap and
 * records the activity in the static fields. startReqPermission then either asks at once or, for
 * external storage, first shows an explanation dialog. The activity's permission results have to
 * be forwarded to onRequestPermissionsResult, which calls the stored callback and, on denial,
 * shows a dialog offering to ask again or to open the app's settings page. All state is static and
 * keyed by permission string, so a later request for the same permission replaces the earlier
 * callback, and the last activity passed in is the one used by every result dialog and re-request.
 */
package com.netease.onmyoji;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class PermissionManager {
    /**
     * Request codes used for requestPermissions and the settings page; startReqPermission maps
     * each supported permission to one, e.g. CAMERA to 1005, and anything else to 0.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    public static final int REQUEST_GET_ACCOUNTS = 1002;
    public static final int REQUEST_RECORD_AUDIO = 1003;
    public static final int REQUEST_ACCESS_FINE_LOCATION = 1004;
    public static final int REQUEST_CAMERA = 1005;
    public static final int REQUEST_COARSE_LOCATION = 1006;
    /**
     * Caller callbacks from request, keyed by permission; each entry is removed right after it
     * fires.
     */
    private static Map<String, WhenClick> sMap = new HashMap<>();
    /**
     * Last activity handed to request or startReqPermission; result dialogs and re-requests go
     * through it.
     */
    private static Activity m_activity = null;
    /**
     * Result callbacks keyed by permission; an entry is removed only after a grant, so after a
     * denial it stays and answers a later retry.
     */
    private static Map<String, ReqPermissionCallBack> sRepPermisstionMap = new HashMap<>();
    /**
     * Set together with m_activity in startReqPermission; supplies the strings and the dialog
     * context when results are handled.
     */
    private static Context m_context = null;

    public interface ReqPermissionCallBack {
        void onResult(String permission_ , boolean granted);
    }

    public interface WhenClick {
        void onClick(boolean granted);
    }

    /**
     * Returns true, without calling the callback, when the permission is already granted.
     * Otherwise it stores the callback, starts the request and returns false. The callback fires
     * once with the result; a denial also leads to the dialog in onRequestPermissionsResult.
     */
    public static boolean
    request(Activity activity,WhenClick callback,String permission){
        m_activity = activity;

        if(ContextCompat.checkSelfPermission(activity,permission)!= PackageManager.PERMISSION_GRANTED) {
            sMap.put(permission, callback);
            // The wrapper fires the caller's WhenClick once and drops it, whatever the answer;
            // because the wrapper itself stays registered after a denial, a later grant from a
            // retry reaches only the location step below.
            ReqPermissionCallBack resultCallback = new ReqPermissionCallBack() {
                @Override
                public void onResult(String permission, boolean granted) {
                    WhenClick callback = sMap.get(permission);
                    if(null != callback) {
                        callback.onClick(granted);
                        sMap.remove(permission);
                    }
                    // A granted fine-location permission also starts location updates, which
                    // assumes the stored activity is a Client.
                    if(granted&&permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)&&m_activity!=null){
                        ((Client)m_activity).startUpdatingLocation();
                    }

                }
            };

            startReqPermission(m_activity,permission,resultCallback);
            // False means only that the permission was not held yet; the answer arrives later
            // through onRequestPermissionsResult.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only the first permission and first result are read; every request made here asks for a
     * single permission. m_context and m_activity must already be set by startReqPermission.
     */
    public static void onRequestPermissionsResult (int _code, String[] _permissions, int[] grantResults) {
        // The platform passes empty arrays when a request is cancelled; such a result is logged
        // and ignored.
        if(_permissions.length == 0 || grantResults.length == 0){
            Log.e("NeoX", "onRequestPermissionsResult error permission code:"+_code);
            return;
        }
        String _permission = _permissions[0];

        // Only the five listed permission kinds get a dialog; any other denied permission is
        // logged and its callback still receives false.
        boolean showTips = false;
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            // Strings are looked up by name at runtime, so each neox_ resource named here has to
            // exist in the app's package.
            int name_cancel_id = getResId(m_context, "string", "neox_cancel");
            int name_exit_id = getResId(m_context, "string", "neox_exit");
            String title = m_context.getString(getResId(m_context, "string", "neox_tips"));
            String message = "";
            String denyMessage= "";

            if(_permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                message = m_context.getString(getResId(m_context, "string", "neox_permission_tip_msg_write_external"));
                denyMessage= m_context.getString(getResId(m_context, "string", "neox_permission_deny_msg_write_external"));
                showTips = true;
            } else if(_permission.equals(Manifest.permission.GET_ACCOUNTS)){
                message = m_context.getString(getResId(m_context, "string", "neox_permission_tip_msg_get_account"));
                denyMessage = m_context.getString(getResId(m_context, "string", "neox_permission_deny_msg_get_account"));
                showTips = true;
            } else if(_permission.equals(Manifest.permission.RECORD_AUDIO)){
                message = m_context.getString(getResId(m_context, "string", "neox_permission_tip_msg_record_audio"));
                denyMessage = m_context.getString(getResId(m_context, "string", "neox_permission_deny_msg_record_audio"));
                showTips = true;
            } else if(_permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)||_permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
                message = m_context.getString(getResId(m_context, "string", "neox_permission_tip_msg_get_location"));
                denyMessage = m_context.getString(getResId(m_context, "string", "neox_permission_deny_msg_get_location"));
                showTips = true;
            } else if (_permission.equals(Manifest.permission.CAMERA)) {
                message = m_context.getString(getResId(m_context, "string", "neox_permission_tip_msg_camera"));
                denyMessage = m_context.getString(getResId(m_context, "string", "neox_permission_deny_msg_camera"));
                showTips = true;
            } else {
                Log.e("NeoX", "onRequestPermissionsResult not ShowDialog:" + _permission);
            }
            if (showTips) {
                DialogInterface.OnClickListener clickListener_exit = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };



                AlertDialog.Builder builder;
                // The rationale check is true when the user denied but may still be asked, so the
                // dialog offers to request again with the same code; when it is false, typically
                // after the user chose not to be asked again, the dialog shows the deny text and
                // opens the settings page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity,_permission)) {
                    int name_resettings_id = getResId(m_context, "string", "neox_resettings");

                    DialogInterface.OnClickListener clickListener_resettings = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] reqPermission = {_permission};
                            ActivityCompat.requestPermissions(m_activity, reqPermission, _code);
                        }
                    };
                    builder = new AlertDialog.Builder(m_context).setTitle(title).setMessage(message).setPositiveButton(name_resettings_id, clickListener_resettings);
                } else {
                    int name_setting_id = getResId(m_context, "string", "neox_settings");
                    DialogInterface.OnClickListener clickListener_settings = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toSettingPage(m_activity, _code);
                        }
                    };
                    builder = new AlertDialog.Builder(m_context).setTitle(title).setMessage(denyMessage).setPositiveButton(name_setting_id, clickListener_settings);
                }

                // A storage denial ends the app: both the exit button and cancelling the dialog
                // end the process, while for other permissions the negative button only dismisses
                // the dialog.
                if (_permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            System.exit(0);
                        }
                    };
                    builder.setNegativeButton(name_exit_id, clickListener_exit);
                    builder.setOnCancelListener(cancelListener);
                } else {
                    builder.setNegativeButton(name_cancel_id, clickListener);
                }
                AlertDialog dialog = builder.create();
                // Touches outside do not close the dialog, so for storage only the back key can
                // trigger the exiting cancel listener.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            // The caller hears of the denial too; the result callback stays for a grant on asking
            // again.
            ReqPermissionCallBack callback = sRepPermisstionMap.get(_permission);
            if(null != callback) {
                callback.onResult(_permission, false);
            }
        } else {
            // A grant calls the result callback once and removes it, so a repeated result for the
            // same permission finds nothing.
            ReqPermissionCallBack callback = sRepPermisstionMap.get(_permission);
            if(null != callback) {
                callback.onResult(_permission, true);
                sRepPermisstionMap.remove(_permission);
            }
        }
    }

    /**
     * Resolves a resource id by type and name in this app's package; getIdentifier returns 0 when
     * there is no match.
     */
    private static int getResId(Context context, String type ,String name) {
        return context.getResources().getIdentifier(name,type,context.getPackageName());
    }
    /**
     * Opens this package's details page in system settings; the result returns to the activity
     * under requestCode.
     */
    private static void toSettingPage(Activity activity, int requestCode)
    {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Builds a package: URI from the app's own package name, the form the details settings
        // action reads.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The context is cast to Activity, so it has to be one; the toast shows the deny message for
     * the permission, and for a permission not listed the toast text is empty.
     */
    public static void showToast(Context context, final String _permission) {
        Activity activity = (Activity)context;
        boolean ok = ActivityCompat.shouldShowRequestPermissionRationale(activity, _permission);
        String title = context.getString(getResId(context, "string", "neox_permission_deny_title"));
        String message = "";
        if(_permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_write_external"));
        } else if(_permission.equals(Manifest.permission.GET_ACCOUNTS)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_account"));
        } else if(_permission.equals(Manifest.permission.RECORD_AUDIO)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_record_audio"));
        } else if(_permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_location"));
        } else if(_permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_location"));
        } else if(_permission.equals(Manifest.permission.CAMERA )) {
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_camera"));
        }
        Toast.makeText(activity,message , Toast.LENGTH_LONG).show();
    }

    public static void showDialog(Context context, final String _permission) {
        // The rationale answer is read once, when the dialog is built: a later click re-requests
        // the permission when a rationale was due, and otherwise opens the settings page with that
        // permission's code.
        final boolean ok = ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, _permission);
        String title = context.getString(getResId(context, "string", "neox_permission_deny_title"));
        String message = "";
        // External storage keeps the confirm label; every other listed permission switches to the
        // settings label, even when the click re-requests.
        int positive = getResId(context, "string", "neox_confirm");
        DialogInterface.OnClickListener okListener = null;
        if(_permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_write_external"));

            okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(ok) {
                        String[] reqPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Re-requests here use code 0, so their result reaches
                        // onRequestPermissionsResult with code 0, which there is only logged or
                        // reused for another request.
                        ActivityCompat.requestPermissions((Activity) context, reqPermission, 0);
                    } else {
                        toSettingPage((Activity) context, REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }
            };
        } else if(_permission.equals(Manifest.permission.GET_ACCOUNTS)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_account"));
            positive = getResId(context, "string", "neox_settings");
            okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // For accounts the click opens settings only when no rationale is due, and in
                    // both cases then ends the process with status 1.
                    if(!ok) {
                        toSettingPage((Activity) context, REQUEST_GET_ACCOUNTS);
                    }
                    System.exit(1);
                }
            };
        } else if(_permission.equals(Manifest.permission.RECORD_AUDIO)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_record_audio"));
            positive = getResId(context, "string", "neox_settings");
            okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(ok) {
                        String[] reqPermission = {Manifest.permission.RECORD_AUDIO};
                        ActivityCompat.requestPermissions((Activity) context, reqPermission, 0);
                    } else {
                        toSettingPage((Activity) context, REQUEST_RECORD_AUDIO);
                    }
                }
            };
        } else if(_permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_location"));
            positive = getResId(context, "string", "neox_settings");
            okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(ok) {
                        String[] reqPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions((Activity) context, reqPermission, 0);
                    } else {
                        toSettingPage((Activity) context, REQUEST_ACCESS_FINE_LOCATION);
                    }

                }
            };
        } else if(_permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_location"));
            positive = getResId(context, "string", "neox_settings");
            okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(ok) {
                        String[] reqPermission = {Manifest.permission.ACCESS_COARSE_LOCATION};
                        ActivityCompat.requestPermissions((Activity) context, reqPermission, 0);
                    } else {
                        toSettingPage((Activity) context, REQUEST_COARSE_LOCATION);
                    }

                }
            };
        }
        else if(_permission.equals(Manifest.permission.CAMERA)) {
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_camera"));
            positive = getResId(context, "string", "neox_settings");
            okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(ok) {
                        String[] reqPermission = {Manifest.permission.CAMERA};
                        ActivityCompat.requestPermissions((Activity) context, reqPermission, 0);
                    } else {
                        toSettingPage((Activity) context, REQUEST_CAMERA);
                    }

                }
            };
        }


        // For an unlisted permission the listener stays null and the message empty; the platform
        // then only dismisses the dialog on click.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, okListener)
                .setCancelable(false)
                .create();
        // Cancelling is turned off on both builder and dialog, and outside touches are ignored, so
        // the single button is the only way to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * context must be an Activity; it is stored as both m_context and m_activity for the result
     * handler. An unlisted permission gets code 0 and an empty message.
     */
    public static void startReqPermission(Context context, final String _permission, ReqPermissionCallBack callback){
        m_context = context;
        m_activity = (Activity)context;
        String title = context.getString(getResId(context, "string", "neox_permission_deny_title"));
        final int _code;
        String message = "";
        int positive = getResId(context, "string", "neox_confirm");
        // Maps the permission to its request code, e.g. RECORD_AUDIO to 1003; the message is shown
        // only by the storage dialog below.
        if(_permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_write_external"));
            _code = REQUEST_WRITE_EXTERNAL_STORAGE;
        } else if(_permission.equals(Manifest.permission.GET_ACCOUNTS)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_account"));
            _code = REQUEST_GET_ACCOUNTS;
        } else if(_permission.equals(Manifest.permission.RECORD_AUDIO)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_record_audio"));
            _code = REQUEST_RECORD_AUDIO;
        } else if(_permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_location"));
            _code = REQUEST_ACCESS_FINE_LOCATION;
        } else if(_permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_get_location"));
            _code = REQUEST_COARSE_LOCATION;
        }
        else if(_permission.equals(Manifest.permission.CAMERA)){
            message = context.getString(getResId(context, "string", "neox_permission_deny_msg_camera"));
            _code = REQUEST_CAMERA;
        }else {
            message = "";
            _code = 0;
        }

        // Registered before asking so onRequestPermissionsResult can find it; a second call for
        // the same permission overwrites the earlier callback.
        sRepPermisstionMap.put(_permission,callback);

        // External storage is explained first in a dialog that cannot be cancelled, and the system
        // request starts only when its button is pressed; every other permission is requested at
        // once.
        if(_permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] reqPermission = {_permission};
                    ActivityCompat.requestPermissions((Activity) context, reqPermission, _code);

                }
            };
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive, okListener)
                    .setCancelable(false)
                    .create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // Unlisted permissions go out with code 0.
            ActivityCompat.requestPermissions(m_activity, new String[]{_permission}, _code);
        }
    }
}

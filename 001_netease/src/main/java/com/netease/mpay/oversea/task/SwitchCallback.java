/*
 * Wraps a TaskCallback as a ServerApiCallback. Successes and non-conflict errors are forwarded
 * unchanged. An ERR_LOGIN_CONFLICT instead shows a dialog, and confirming it starts a guest login
 * in the SWITCH_ACCOUNT scene. That login's result is reported through onSuccessWithId or onError.
 * The conflict error itself is never passed to the callback.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.task.handlers.DialogHandler;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.mpay.oversea.task.handlers.MpayInterimActivity;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.widget.AlertDialogHelper;

/** 处理服务器的回调信息，本质是在外部（任务所在环境）的回调函数基础上，加上对冲突回调的处理。 */
class SwitchCallback implements ServerApiCallback {
    final GenericCallbackTask outerTask;
    final GenericCallbackTask.TaskCallback callback;

    SwitchCallback(GenericCallbackTask outerTask, GenericCallbackTask.TaskCallback callback) {
        this.outerTask = outerTask;
        this.callback = callback;
    }

    /**
     * The switch task is itself a GenericCallbackTask. A further conflict during the switch is
     * therefore handled by its own SwitchCallback in the same way.
     */
    final void switchAccount(final GenericCallbackTask.TaskCallback taskCallback) {
        GuestLoginTask task = new GuestLoginTask(outerTask.mActivity, outerTask.mGameId, null, BaseRequest.Scene.SWITCH_ACCOUNT, true, new AbstractLoginTask.ResultListener() {
            public void onError(ServerApiCallback.ErrCode errcode, ApiError error) {
                if(taskCallback != null) {
                    taskCallback.onError(errcode, error);
                }
            }

            // The switched flag is not forwarded, because calling onSuccessWithId already marks
            // the result as coming from a switch.
            public void onSuccess(String userId, ProviderInfoResponse response, boolean switched) {
                if(taskCallback != null) {
                    taskCallback.onSuccessWithId(userId, response);
                }
            }
        });
        task.execute();
    }

    @Override
    public void onFailure(ErrCode errCode, ApiError error) {
        if (errCode == ErrCode.ERR_LOGIN_CONFLICT) {
            // Inside MpayActivity or MpayInterimActivity a plain alert is shown. Any other
            // activity goes through DialogHandler.
            if((outerTask.mActivity instanceof MpayActivity) || (outerTask.mActivity instanceof MpayInterimActivity)) {
                new AlertDialogHelper(outerTask.mActivity).show(error, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The switch starts on any button press, since which is not checked.
                        switchAccount(callback);
                    }
                });
                return;
            }
            Activity curActivity = outerTask.mActivity;
            String gameId = outerTask.mGameId;
            // Here the switch starts only from onConfirm. This listener defines no other reaction.
            DialogHandler.show(curActivity, gameId, 1001, error, new DialogHandler.Listener() {
                public void onConfirm() {
                    switchAccount(callback);
                }
            });
        } else {
            // With a null callback the error is dropped.
            if(callback != null) {
                callback.onError(errCode, error);
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        if(callback != null) {
            callback.onSuccess(result);
        }
    }
}

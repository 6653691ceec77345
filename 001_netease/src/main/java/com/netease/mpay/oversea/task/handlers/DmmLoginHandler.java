/*
 * Drives a DMM login inside an activity. It reads the login request from the launching intent and
 * either reuses or starts a DmmOlgId session. It then publishes an internal session, fetches the
 * OLG id, and exchanges that id's response body with the server through DmmLoginTask or
 * SceneLoginTask. Control moves through SDK callbacks and onActivityResult, with loginAgain,
 * publishSession and fetchOlgId calling one another; most paths end in finishHandler.finish with a
 * login, logout or cancel result. When retryCallback is set, connection errors and server results
 * go through its retry and account-choice dialogs instead.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dmm.android.sdk.olgid.DmmGetOlgIdCallback;
import com.dmm.android.sdk.olgid.DmmGetOlgIdProgress;
import com.dmm.android.sdk.olgid.DmmOlgId;
import com.dmm.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.dmm.android.sdk.olgid.DmmOlgIdResult;
import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.common.Tag;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.store.DeviceInfoStore;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.AbstractLoginTask;
import com.netease.mpay.oversea.task.DmmLoginTask;
import com.netease.mpay.oversea.task.SceneLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;

public class DmmLoginHandler extends ActivityHandler {

	/**
	 * Request read from the launching intent under the key "data"; its scene and game id steer
	 * every later step, and a BindData subtype also carries the uid and token to bind.
	 */
	private TransmissionData.LoginData loginData;
	/**
	 * True only when onCreate reused a DmmOlgId session that was already logged in; loginAgain
	 * clears it and nothing sets it again, so the token-error relogins in publishSession,
	 * fetchOlgId and loginWithSession can fire at most once.
	 */
	private boolean dmmLoggedIn;
	/**
	 * App config; fetchOlgId takes the DMM URL from it.
	 */
	private LoginConfigResponse sdkConfig;
	/**
	 * Last saved login record for this game, or null; its account name goes to the login tasks and
	 * is compared with the uid the server returns.
	 */
	private LoginRecord savedAccount;
	/**
	 * Non-null only under the conditions checked in onCreate; when present it takes over
	 * connection errors and the OLG id result.
	 */
	private DmmRetryCallback retryCallback;

	/**
	 * Appends the device id, wrapped in the open and close paren strings, to the reason (nothing
	 * when there is no stored id); the FAQ URL takes the bare device id.
	 */
	private ApiError buildError(String reason, int type) {
		TokenInfo token = new DeviceInfoStore(activity, loginData.gameId).getDeviceInfo();

		final String deviceIdSuffix;
		if (token == null || TextUtils.isEmpty(token.userId)) {
			deviceIdSuffix = "";
		} else {
			deviceIdSuffix = new StringBuilder().append(activity.getString(R.string.netease_mpay_oversea__open_paren)).append(token.userId).append(activity.getString(R.string.netease_mpay_oversea__close_paren)).toString();
		}


		StringBuilder errMsg = new StringBuilder(reason).append(deviceIdSuffix);
		ApiError error = new ApiError(errMsg.toString());

		// The type number is passed unchanged to the FAQ URL builder; the callers here pass 1 for
		// dialog tips and 6 for connection errors.
		error.faqUrl = DeviceUserRequest.ClientErrorRequest.fetchClientUrl(activity, loginData.gameId, token == null ? null : token.userId,
				savedAccount == null ? null : savedAccount.accountName, type);

		return error;
	}

	/**
	 * Handles the retry-enabled flow: SceneLoginTask results and errors from handleLoginError
	 * arrive here and lead to finishing, a retry prompt or an account choice.
	 */
	public class DmmRetryCallback implements LoginCallbackHandler {

		@Override
		public void onLoginSuccess(String session, ProviderInfoResponse provider, boolean isNewGuest) {
			// A new guest finishes without saving a record; the saved uid finishes and saves a DMM
			// record; any other uid asks the user which account to keep.
			if (isNewGuest) {
				finishLogin(session, provider, isNewGuest, false);
			} else if (provider.userId.equals(savedAccount.accountName)) {
				finishLogin(session, provider, isNewGuest, true);
			} else {
				showAccountChoice(session, provider);
			}
		}

		@Override
		public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError error) {
			// Only ERR_RETRY, as sent by handleLoginError or SceneLoginTask, opens the retry
			// dialog; other codes cancel with the error.
			if (errCode.equals(ServerApiCallback.ErrCode.ERR_RETRY)) {
				showRetryDialog(error);
			} else {
				finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene, error),
						loginData.getCallback());
			}
		}

		@Override
		public void beginLogin() {

		}

		@Override
		public BaseRequest.Scene getScene() {
			return null;
		}

		/**
		 * Retry starts a fresh DMM login. Cancel opens a second prompt: its confirm starts a quiet
		 * login, and its cancel ends with a plain cancel result.
		 */
		private void showRetryDialog(ApiError error) {
			String confirmRetry = activity.getString(R.string.netease_mpay_oversea__confirm_retry);
			String confirmCancel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);

			new AlertDialogHelper(activity).showConfirm(error.reason,
					confirmRetry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loginAgain();
						}
					}, confirmCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ApiError error = buildError(activity.getString(R.string.netease_mpay_oversea__login_new_guest_tips), 1);
							String confirmLogin = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
							String confirmCancel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);

							new AlertDialogHelper(activity).showConfirm(error.reason, confirmLogin, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The quiet login gets a fresh LoginData in the LOGIN scene
									// but reuses the caller's callback, so its result reaches the
									// same listener.
									TaskNavigator.openLoginQuiet(activity, new TransmissionData.LoginData(loginData.gameId, BaseRequest.Scene.LOGIN, loginData.getCallback()));
									proceed();
								}
							}, confirmCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Unlike the error path in onLoginError, this cancel carries
									// no ApiError.
									finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene),
											loginData.getCallback());
								}
							}, error.faqUrl, false);
						}
					}, error.faqUrl, false);
		}

		/**
		 * Sends the OLG id response body to SceneLoginTask and routes both outcomes back into this
		 * callback, so a retryable error can reopen the retry dialog.
		 */
		private void retryLogin(String session) {
			new SceneLoginTask(activity, loginData.gameId, session, loginData.scene,
					savedAccount == null ? null : savedAccount.accountName, new AbstractLoginTask.ResultListener() {
				@Override
				public void onSuccess(String session, ProviderInfoResponse providerInfo, boolean isNewGuest) {
					DmmRetryCallback.this.onLoginSuccess(session, providerInfo, isNewGuest);
				}

				@Override
				public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
					DmmRetryCallback.this.onLoginError(errCode, error);
				}
			}).execute();
		}

		/**
		 * Confirm logs in to DMM again. Cancel shows a conflict warning; accepting it keeps the
		 * returned account and saves it as the current record.
		 */
		private void showAccountChoice(final String session, final ProviderInfoResponse provider) {
			int faq = 1;
			// session is the device id the login task reports, as buildError passes it.
			String faqUrl = DeviceUserRequest.ClientErrorRequest.fetchClientUrl(activity, loginData.gameId, session, provider.userId, faq);
			String logoutTips = activity.getString(R.string.netease_mpay_oversea__login_reselect_account);
			String confirmLogout = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
			String confirmLoginSavedAccount = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);

			new AlertDialogHelper(activity).showConfirm(logoutTips,
					confirmLogout, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loginAgain();
						}
					}, confirmLoginSavedAccount, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ApiError error = buildError(activity.getString(R.string.netease_mpay_oversea__login_new_account_tips), 1);
							new AlertDialogHelper(activity).showConflict(error, new AlertDialogHelper.ConflictCallback() {
								@Override
								public void onConflict() {
									finishLogin(session, provider, false, true);
								}
							});
						}
					}, faqUrl, false);
		}
	}

	/**
	 * Puts loginData under the same "data" key that onCreate reads back.
	 */
	public static void launch(Activity activity, TransmissionData.LoginData loginData) {
		Intent intent = new Intent();
		intent.putExtra("data", loginData);
		MpayActivity.launchDmmLogin(activity, intent);
	}

	public DmmLoginHandler(Activity activity) {
		super(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = activity.getIntent();
		try {
			loginData = (TransmissionData.LoginData) intent.getSerializableExtra("data");
		} catch (Exception e) {
			Logging.logStackTrace(e);
		}
		// A missing or unreadable extra ends with a cancel in the LOGIN scene and no callback,
		// since there is no request to answer.
		if (loginData == null || !(loginData instanceof TransmissionData.LoginData)) {
			finishHandler.finish(new FinishActivityHandler.CancelResult(BaseRequest.Scene.LOGIN), null);
		} else {
			// If DMM is not present, or DMM login is disabled in the app config, the flow ends at
			// once with a connection error. The result uses the request's scene, or LOGIN when
			// that scene is null.
			if (!PlatformChecks.isDmmAvailable(activity) || !MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.DMM)) {
				finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene == null ? BaseRequest.Scene.LOGIN : loginData.scene,
						new ApiError(new Tag.TagBuilder(loginData.gameId)
								.withLabelRes(activity, R.string.netease_mpay_oversea__login_dmm_connect_err)
								.withDetailId(activity, Integer.valueOf(30))
								.build().getValue())),
						this.loginData.getCallback());
			} else {
				dmmLoggedIn = false;
				sdkConfig = MpayAppInstance.getInstance().getAppConfig();
				savedAccount = new Storage(activity, loginData.gameId).loginRecordStore().getLoginRecord();
				// A retry callback exists only for a saved account that has a uid but no token, in
				// the LOGIN scene, with dmmRetryEnabled set. Every later use of savedAccount.accountName
				// in DmmRetryCallback relies on savedAccount being non-null here.
				if (savedAccount != null && TextUtils.isEmpty(savedAccount.accessToken) && !TextUtils.isEmpty(savedAccount.accountName) && loginData.scene == BaseRequest.Scene.LOGIN && AppConfig.dmmRetryEnabled) {
					retryCallback = new DmmRetryCallback();
				}
				// A valid saved DMM record plus a live DmmOlgId session skips the SDK login and
				// goes straight to publishing the internal session; otherwise the SDK login runs
				// first.
				if (BaseRequest.Scene.LOGIN == loginData.scene && isSavedLoginValid(savedAccount, LoginType.DMM) && DmmOlgId.getInstance().isLoggedIn()) {
					dmmLoggedIn = true;
					publishSession();
				} else {
					loginAgain();
				}
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back always cancels the flow and returns true to consume the event.
		finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene), this.loginData.getCallback());
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		// Only these two request codes are acted on. On success, 374016 resumes at fetchOlgId and
		// the other resumes at publishSession.
		if (975914 == requestCode || 374016 == requestCode) {
			switch (responseCode) {
				case Activity.RESULT_OK:
					if (374016 == requestCode) {
						fetchOlgId(null);
					} else {
						publishSession();
					}
					break;
				// A cancelled SDK screen reports a connection error with no code.
				case Activity.RESULT_CANCELED:
					handleLoginError(null);
					break;
				// Builds "A" followed by error_code, " - ", error_message, " - ", failing_url,
				// skipping absent or empty parts. For example, code E1 and message timeout with no
				// URL give "AE1 - timeout - ". With no data the code is just "A".
				case 238499: {
					// collect the error details from the result extras
					StringBuilder errorCode = new StringBuilder("A");
					if (null != data) {
						Bundle errBundle = data.getExtras();
						if (errBundle.containsKey("error_code")) {
							String errCd = errBundle.getString("error_code");
							if (!TextUtils.isEmpty(errCd)) {
								errorCode.append(errCd + " - ");
							}
						}
						if (errBundle.containsKey("error_message")) {
							String errMsg = errBundle.getString("error_message");
							if (!TextUtils.isEmpty(errMsg)) {
								errorCode.append(errMsg + " - ");
							}
						}
						if (errBundle.containsKey("failing_url")) {
							String errUrl = errBundle.getString("failing_url");
							if (!TextUtils.isEmpty(errUrl)) {
								errorCode.append(errUrl);
							}
						}
					}
					handleLoginError(errorCode.toString());
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Reuses a loading dialog handed over by publishSession, or creates and shows its own; each
	 * callback dismisses it before acting.
	 */
	private void fetchOlgId(final LoadingDialog shownLoading) {
		final LoadingDialog loading = shownLoading == null ? LoadingDialog.create(activity, false) : shownLoading;
		if (null == shownLoading) {
			loading.show();
		}
		DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {
			private void dismissLoading() {
				if (loading != null) {
					loading.dismiss();
				}
			}

			// Returns true when the failure was handed off. On a reused session, the five listed
			// kinds restart the login. Otherwise a CheckUserError with code 2000 returns whatever
			// registerProfile reports. While dmmLoggedIn is true, the 2000 branch is never
			// reached.
			private boolean tryRecover(DmmOlgIdResult result) {
				DmmOlgIdResult.ErrorKind errKind = result != null ? result.getErrorKind() : null;
				if (dmmLoggedIn && null != errKind) {
					switch (errKind) {
						case AccessTokenExpired:
						case CheckUserError:
						case NotPublishedIntSession:
						case RequireLogin:
						case OlgIdValidityError:
							loginAgain();
							return true;
					}
				} else if (DmmOlgIdResult.ErrorKind.CheckUserError == errKind && null != result && 2000 == result.getErrorCode()) {
					return DmmOlgId.getInstance().registerProfile(activity);
				}
				return false;
			}

			@Override
			public void onCancel(DmmOlgId dmmOlgId) {
				dismissLoading();
				handleLoginError(null);
			}

			@Override
			public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
				dismissLoading();
				if (!tryRecover(result)) {
					// Code is "C", then the error kind's ordinal and a dash when a kind exists,
					// then the numeric code; for example, ordinal 1 and code 500 give "C1-500".
					StringBuilder sb = new StringBuilder("C");
					if (null != result) {
						DmmOlgIdResult.ErrorKind err = result.getErrorKind();
						if (null != err) {
							sb.append(err.ordinal()).append("-");
						}
						sb.append(result.getErrorCode());
					}
					handleLoginError(sb.toString());
				}
			}

			@Override
			public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result) {
				dismissLoading();
				if (result != null && result.isSuccess()) {
					// The response body becomes the session sent to the server: through
					// SceneLoginTask in the retry flow, or DmmLoginTask otherwise.
					if (retryCallback != null) {
						retryCallback.retryLogin(result.getCallbackResponseBody().toString());
					} else {
						loginWithSession(result.getCallbackResponseBody().toString());
					}
				} else {
					handleLoginError(null);
				}
			}
		}, sdkConfig.getDmmUrl());
	}

	/**
	 * Bind uid and token are passed only for BindData requests; the final boolean is true for
	 * every scene other than LOGIN.
	 */
	private void loginWithSession(final String session) {
		new DmmLoginTask(activity, loginData.gameId, session,
				loginData instanceof TransmissionData.BindData ? ((TransmissionData.BindData) loginData).bindUid : null,
				loginData instanceof TransmissionData.BindData ? ((TransmissionData.BindData) loginData).bindToken : null,
				loginData.scene,
				savedAccount == null ? null : savedAccount.accountName,
				loginData.scene != BaseRequest.Scene.LOGIN,
				new AbstractLoginTask.ResultListener() {
					@Override
					public void onSuccess(final String session, final ProviderInfoResponse providerInfo, final boolean isNewGuest) {
						// A non-empty confirmMessage must be acknowledged before the result is
						// delivered; no record is saved on this path.
						if (!TextUtils.isEmpty(providerInfo.confirmMessage)) {
							new AlertDialogHelper(activity).showAlert(providerInfo.confirmMessage,
									activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finishLogin(session, providerInfo, isNewGuest, false);
										}
									});
						} else {
							finishLogin(session, providerInfo, isNewGuest, false);
						}
					}

					@Override
					public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
						// A logout error on a reused session restarts the DMM login, and without
						// one it ends with a logout result; any other error cancels.
						if (errCode.isLogout()) {
							if (dmmLoggedIn) {
								loginAgain();
							} else {
								finishHandler.finish(new FinishActivityHandler.LogoutResult(loginData.scene, error),
										loginData.getCallback());
							}
						} else {
							finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene, error),
									loginData.getCallback());
						}
					}
				}).execute();
	}

	/**
	 * Saves a DMM record only when reselectAccount is true, chained to the record it replaces and
	 * tagged with the scene. It then finishes with the session, uid, login token and login types.
	 */
	private void finishLogin(String session, ProviderInfoResponse providerInfo, boolean isNewGuest, boolean reselectAccount) {
		LoginType loginType = isNewGuest ? LoginType.GUEST : LoginType.DMM;
		if (reselectAccount) {
			LoginRecord prevRecord = new Storage(activity, loginData.gameId).loginRecordStore().getLoginRecord();
			LoginRecord record = new LoginRecord.LoginRecordBuilder(providerInfo.userId,
					providerInfo.token, providerInfo.loginToken, providerInfo.account, LoginType.DMM,
					providerInfo.loginTypes).withPrevious(prevRecord).withScene(loginData.scene).build();
			new Storage(activity, loginData.gameId).loginRecordStore().saveLoginRecord(record);
		}
		finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, session,
						providerInfo.userId, providerInfo.loginToken, providerInfo.loginTypes),
				loginData.getCallback());
	}

	/**
	 * Valid means a non-null record with credentials whose current type equals loginType.
	 */
	private boolean isSavedLoginValid(LoginRecord loginRecord, LoginType loginType) {
		if (loginRecord == null || !loginRecord.hasCredentials()) {
			return false;
		}
		if (loginType == loginRecord.currentType) {
			return true;
		}
		return false;
	}

	/**
	 * dmmLoggedIn is cleared first, so no later error loops back here. When login returns false,
	 * publishSession runs at once and its result decides the outcome.
	 */
	private void loginAgain() {
		dmmLoggedIn = false;
		DmmOlgId.getInstance().logout();

		if (!DmmOlgId.getInstance().login(activity)) {
			publishSession();
		}
	}

	/**
	 * With retryCallback, the error becomes ERR_RETRY with the retry text and opens the retry
	 * dialog; otherwise the flow cancels with the connection-error text. A non-empty code is
	 * appended directly, e.g. the text followed by "B-1".
	 */
	private void handleLoginError(String errorCode) {
		if (retryCallback != null) {
			StringBuilder reason = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_dmm_connect_retry));
			if (!TextUtils.isEmpty(errorCode)) {
				reason.append(errorCode);
			}
			retryCallback.onLoginError(ServerApiCallback.ErrCode.ERR_RETRY, buildError(reason.toString(), 6));
		} else {
			StringBuilder reason = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_dmm_connect_err));
			if (!TextUtils.isEmpty(errorCode)) {
				reason.append(errorCode);
			}
			finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene, buildError(reason.toString(), 6)),
					loginData.getCallback());
		}
	}

	/**
	 * On success the loading dialog is handed to fetchOlgId instead of being dismissed, so one
	 * spinner covers both steps.
	 */
	private void publishSession() {
		final LoadingDialog loading = LoadingDialog.create(activity, false);
		loading.show();
		DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {
			private void dismissLoading() {
				if (loading != null) {
					loading.dismiss();
				}
			}

			// Only an expired token or a required login on a reused session restarts the login.
			private boolean shouldRelogin(ErrorKind errKind) {
				if (dmmLoggedIn && null != errKind) {
					switch (errKind) {
						case ACCESS_TOKEN_EXPIRED:
						case REQUIRE_LOGIN: {
							loginAgain();
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public void onFailure(DmmOlgId dmmOlgId, Kind accessTokenKind, ErrorKind error) {
				dismissLoading();
				if (!shouldRelogin(error)) {
					// Code is "B" plus the error kind's ordinal, or "B-1" when the kind is null.
					StringBuilder sb = new StringBuilder("B");
					if (null != error) {
						sb.append(String.valueOf(error.ordinal()));
					} else {
						sb.append("-1");
					}
					handleLoginError(sb.toString());
				}
			}

			@Override
			public void onSuccess(DmmOlgId dmmOlgId, Kind accessTokenKind) {
				fetchOlgId(loading);
			}

			// API failures never trigger a relogin. The code is "B", the code, a dash and the
			// message; for example, code 12 and message busy give "B12-busy".
			@Override
			public void onApiFailure(DmmOlgId dmmOlgId, Kind accessTokenKind, String code, String message) {
				dismissLoading();
				StringBuilder sb = new StringBuilder("B");
				sb.append(code).append("-").append(message);
				handleLoginError(sb.toString());
			}
		});
	}
}

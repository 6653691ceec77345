// Stand-in for the DMM OLG ID SDK's DmmGetOlgIdProgress (com.dmm.android.sdk.olgid): the step at
// which getting the OLG ID stopped.
package com.dmm.android.sdk.olgid;

public enum DmmGetOlgIdProgress {
    CHECK_SESSION,
    GET_OLG_ID
}

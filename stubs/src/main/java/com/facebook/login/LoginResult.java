// Stand-in for the Facebook Android SDK 4.x's LoginResult (com.facebook.login): the outcome of
// a login; the new session is AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {
}

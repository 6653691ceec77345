// Stand-in for the Facebook Android SDK 4.x's Profile (com.facebook): the app reads none of its
// members, so the stand-in has none.
package com.facebook;

public final class Profile {
}

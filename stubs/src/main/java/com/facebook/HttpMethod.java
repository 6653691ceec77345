// Stand-in for the Facebook Android SDK 4.x's HttpMethod (com.facebook).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}

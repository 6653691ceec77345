package com.netease.mpay.oversea.task.modules.response;

/** Base of the parsed server replies. */
public class Response {
}

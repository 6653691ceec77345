// Stand-in for the game engine's native entry points (the engine is the host and can't be had):
// each call the Java side makes is recorded, so that a run can read what was handed to the engine.
package com.netease.neox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeInterface {
    /** Each call as "Name(arg, arg, ...)", in the order made. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
        calls.add(call);
        System.out.println("engine <- " + call);
    }

    public static void NativeOnPickResult(int code, String smallPath, String bigPath) {
        record("NativeOnPickResult", code, smallPath, bigPath);
    }

    public static void NativeOnPickImagesResult(int code, String[] paths) {
        record("NativeOnPickImagesResult", code, paths);
    }

    public static void NativeOnBackClk() {
        record("NativeOnBackClk");
    }

    public static void NativeOnStopVideoCallBack() {
        record("NativeOnStopVideoCallBack");
    }

    public static void NativeOnShareEnd(int network, int status, String info) {
        record("NativeOnShareEnd", network, status, info);
    }
}

/*
 * Plain data holder for one anchor: quaternion rotation (four values), center and scale (three
 * each).
 */
package com.netease.insightar.ar;

/**
 * 锚点数据: one anchor (a plane, an image target, a face) as the AR engine reports it. isValid is 0
 * for an anchor the engine no longer trusts.
 */
public class InsightARAnchorData {
    public int type;
    public String identifier;
    public int isValid;
    public float[] rotation = new float[4];
    public float[] center = new float[3];
    public float[] scale = new float[3];
}

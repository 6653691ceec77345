// Stand-in for one building model of the map SDK (com.amap.api.maps.model.BuildingOverlayOptions).
package com.amap.api.maps.model;

public class BuildingOverlayOptions {
    public final float[] vertices;
    public final float[] textureCoordinates;
    public int weight;
    public BitmapDescriptor texture;
    public int minShowZoomLevel;

    public BuildingOverlayOptions(float[] vertices, float[] textureCoordinates) {
        this.vertices = vertices;
        this.textureCoordinates = textureCoordinates;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setTexture(BitmapDescriptor texture) {
        this.texture = texture;
    }

    public void setMinShowZoomLevel(int level) {
        this.minShowZoomLevel = level;
    }
}

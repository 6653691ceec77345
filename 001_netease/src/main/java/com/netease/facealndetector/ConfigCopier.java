/*
 * Copies the model files from the assets to the files directory on the thread that runs it. It
 * locks the detector for the whole copy and records success in PreferenceStore only after both
 * files are written.
 */
package com.netease.facealndetector;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the detector's two model files from the assets into the files directory, where
 * initDetector reads them, and then marks the copy complete. One copy runs at a time.
 */
class ConfigCopier implements Runnable {
    /**
     * Both names are used for the asset and for the target file.
     */
    static final String[] FILES = {"face_aln_detector_config.xml", "face_aln_detector_config.model"};

    private final FaceAlnDetector detector;
    private final Context context;

    ConfigCopier(FaceAlnDetector detector, Context context) {
        this.detector = detector;
        this.context = context;
    }

    @Override
    public void run() {
        // The lock is the detector itself, so any code synchronized on the same detector waits
        // until the copy ends.
        synchronized (detector) {
            try {
                for (String name : FILES) {
                    copy(name, new File(context.getFilesDir(), name));
                }
                // Reached only after both files are copied. An IOException skips it and leaves the
                // flag as it was.
                PreferenceStore.getInstance(context).putBoolean("is_write_completed", true);
            } catch (IOException e) {
                Log.e(FaceAlnDetector.class.getSimpleName(), "config copy failed: " + e);
            }
        }
    }

    private void copy(String asset, File target) throws IOException {
        InputStream in = context.getAssets().open(asset);
        // FileOutputStream replaces any existing file of that name.
        OutputStream out = new FileOutputStream(target);
        try {
            // The asset is streamed in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}

/*
 * Keeps one device identifier for the app, encrypted in a private file named by fileName and
 * mirrored into a per-account ExternalIdStore. getDeviceId reads the private file and re-mirrors
 * the value. When that file is missing, it takes the id from the external store or generates a new
 * one, then writes it back. If the id is still empty after a read error, shared preferences under
 * the same name supply it, with a freshly generated id as the default, and it is saved to both
 * stores again.
 */
package com.netease.mpay.oversea.common2;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.store.base.FileStore;
import com.netease.mpay.oversea.tools.Logging;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DeviceIdManager {

    private Context context;
    private String accountKey;

    private final String fileName = "device3247353318869876128";
    /**
     * Derived from the same fixed string as the file name, so the key is identical on every run;
     * data written with it decrypts only with this same derivation.
     */
    private final String encKey = Codec.encode(Codec.hash(fileName.getBytes()));

    public DeviceIdManager(Context context, @NonNull String accountKey) {
        this.context = context;
        this.accountKey = accountKey;
    }

    private String generateAndSave() {
        String deviceId = DeviceIdGenerator.generate(context);
        saveDeviceId(deviceId);
        new ExternalIdStore(context, accountKey).saveId(deviceId);
        return deviceId;
    }

    /**
     * On success the method returns early; an IOException or NullPointerException falls through to
     * shared preferences, which loadDeviceId reads when the file path yields no id.
     */
    private void saveDeviceId(String deviceId) {
        try {
            DataOutputStream dos = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            dos.write(Cipher.encrypt(deviceId.getBytes(), encKey));
            dos.close();
            return;
        } catch (IOException e) {
            Logging.logStackTrace(e);
        } catch (NullPointerException e) {
            Logging.logStackTrace(e);
        }

        // Fall back to shared preferences when the private file cannot be written
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("mpay3247353318869876128", deviceId);
        editor.commit();
    }

    private String loadDeviceId() {
        String deviceId = null;
        try {
            {
                FileInputStream fis = context.openFileInput(fileName);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                fis.close();
                deviceId = new String(Cipher.decrypt(buffer, encKey));
                // Each successful read copies the id into the external store again.
                new ExternalIdStore(context, accountKey).saveId(deviceId);
            }
        } catch (FileNotFoundException fileException) {
            // The private file is missing, so the external copy, if any, is restored into private
            // storage and later loads take the normal path.
            deviceId = new ExternalIdStore(context, accountKey).getId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = generateAndSave();
            } else {
                saveDeviceId(deviceId);
            }
        } catch (IOException e) {
            Logging.logStackTrace(e);
        } catch (NullPointerException e) {
            Logging.logStackTrace(e);
        }

        // Reached when a read error left deviceId null or decryption produced an empty string.
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            deviceId = sp.getString("mpay3247353318869876128", DeviceIdGenerator.generate(context));
            saveDeviceId(deviceId);
            new ExternalIdStore(context, accountKey).saveId(deviceId);
        }
        return deviceId;
    }

    // Uses the per-account file name if such a file already exists, otherwise the shared one
    public static String resolveFileName(String key) {
        String baseName = "device3247353318869876128";
        File file = new File(FileStore.PathResolver.resolve(baseName + "_" + key));
        if (file.exists()) {
            return baseName + "_" + key;
        }
        return "device3247353318869876128";
    }

    String getDeviceId() {
        return loadDeviceId();
    }

    /**
     * A FileStore whose file name comes from resolveFileName, so an existing per-account file
     * takes precedence over the shared one.
     */
    public class ExternalIdStore extends FileStore {

        public ExternalIdStore(Context context, String key) {
            super(context, key, resolveFileName(key));
        }

        /**
         * Built from the same string and the same steps as encKey, so both stores use the same key
         * value.
         */
        private final String key = Codec.encode(Codec.hash("device3247353318869876128".getBytes()));

        public String getId() {
            return loadId();
        }

        public void saveId(String deviceId) {
            Logging.log("saveExtAndoridID", deviceId);
            // Nothing is written when the store is not accessible or the id is empty.
            if (isAccessible(context)) {
                if (!TextUtils.isEmpty(deviceId)) {
                    write(Cipher.encrypt(deviceId.getBytes(), key));
                }
            }
        }

        @Nullable
        protected String loadId() {
            String deviceId = null;
            if (isAccessible(context)) {
                byte[] res = read();
                if (res != null) {
                    deviceId = new String(Cipher.decrypt(res, key));
                }
            }
            return deviceId;
        }
    }
}

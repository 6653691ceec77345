/*
 * Copies bundled assets into the app's external files directory, walking asset folders
 * recursively. copyAssetsToApplicationDir treats a name whose listing is empty as a single file
 * and hands it to copyAssetFile; otherwise it creates the matching directory and recurses into
 * each child. Folders whose path starts with images, sounds or webkit are neither created nor
 * descended into. Copy errors are caught inside copyAssetFile, so the public method returns false
 * only when listing an asset path throws.
 */
package com.netease.insightar.commonbase.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static void copyAssetFile(Context context, String assetName) {
        AssetManager assetManager = context.getAssets();
        try (InputStream in = assetManager.open(assetName)) {
            String outName;
            // A .jpg suffix is dropped from the destination name: asset "dir/target.jpg" is
            // written as "dir/target" under the external files directory.
            if(assetName.endsWith(".jpg")){
               outName=context.getExternalFilesDir(null).getAbsolutePath() + "/"+assetName.substring(0,assetName.length()-4);
            }else {
                outName=context.getExternalFilesDir(null).getAbsolutePath() + "/"+assetName;
            }
            try (OutputStream out = new FileOutputStream(outName)) {
                byte[] buff = new byte[1024];
                int len;
                while ((len = in.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
                out.flush();
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    public static boolean copyAssetsToApplicationDir(Context context,String assetsName){
        AssetManager assetManager = context.getAssets();
        try{
            String[] assets = assetManager.list(assetsName);
            // AssetManager.list returns an empty array for a plain file, which is how a single
            // file is told apart from a folder here.
            if(assets.length==0){
                //单个文件
                copyAssetFile(context,assetsName);
            }else {
                String destPath=context.getExternalFilesDir(null).getAbsolutePath()+"/"+assetsName;
                File fileDir=new File(destPath);
                boolean exists = fileDir.exists();
                // Checked against the whole relative path, so "images" and anything beneath it,
                // such as "images/icons", is skipped.
                boolean isSkippedTree = (assetsName.startsWith("images")||assetsName.startsWith("sounds") ||assetsName.startsWith("webkit"));
                if(!exists&&!isSkippedTree){
                    fileDir.mkdirs();
                }
                // 循环处理所有文件
                for (int i = 0; i < assets.length; ++i) {
                    // At the root the name is empty, so children get no leading slash: child
                    // "model" stays "model" under "", but becomes "ar/model" under "ar".
                    String childPrefix=assetsName.equals("")?"":assetsName+"/";
                    if(assetsName.startsWith("images")||assetsName.startsWith("sounds") ||assetsName.startsWith("webkit")){
                        continue;
                    }
                    copyAssetsToApplicationDir(context,childPrefix+assets[i]);
                }
            }
            return true;
        }catch(IOException exe){
            return false;
        }
    }
}

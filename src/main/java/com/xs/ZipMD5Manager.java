/*
 * Unpacks a zip from the app's assets into a directory, and skips the work when saved MD5
 * fingerprints show nothing changed. unzipResourceFile hashes the asset zip and loads the entity
 * saved in SharedPreferences. It then either keeps the directory, or removes it and unpacks again.
 * After a full unpack, saveResourceMD5 stores the zip hash and a hash for each expected resource
 * path. mOffLineEnum, mAssetsFileName and zipMD5 are set at the start of each unzipResourceFile
 * call and read by the helpers, so the helpers only make sense inside such a call.
 */
package com.xs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.constraint.OffLineSourceEnum;
import com.constraint.ZipMD5Entity;
import com.xs.utils.AiUtil;
import com.xs.utils.LogUtil;
import com.xs.utils.MD5Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class ZipMD5Manager {

    private static final String TAG                = "ZipMD5Manager";
    public static final  String SP_SSOUND_SDK      = "ssound_sdk";
    /**
     * Compared with AiUtil.megabytesAvailable(), so the value is in megabytes: with less than 100
     * free, unpacking is skipped.
     */
    public static final  long   SD_AVAILABLE_SIZE = 100L;// 100M available size for sdcard

    private Context                 mContext;
    private SharedPreferences       mSharedPreferences;
    private ZipMD5Entity            mResourceEntity;
    private String                  zipMD5;
    private OnUnzipError            mOnUnzipError;
    private DecErrorCallback        mDecErrorCallback;
    private String                  mAssetsFileName;
    private OffLineSourceEnum mOffLineEnum;
    private static final int BUFFER_SIZE = 8192;

    public ZipMD5Manager(Context context) {
        mContext = context;
        // The preferences file is named by the class's toString, "class com.xs.ZipMD5Manager".
        mSharedPreferences = mContext.getSharedPreferences(ZipMD5Manager.class.toString(), Context.MODE_PRIVATE);
    }

    @NonNull
    private ZipMD5Entity getResourceEntity() {
        // Built fresh from the stored JSON on each call, so it reflects the last save; its
        // isSaveSuccess flag decides between a first load and a check.
        return new ZipMD5Entity(mSharedPreferences.getString(SP_SSOUND_SDK, ""));
    }

    public File unzipResourceFile(String assetsFileName, OffLineSourceEnum offLineEnum, DecErrorCallback callback) {
        return unzipResourceFile(assetsFileName, null, offLineEnum, callback);
    }

    /**
     * unpacks the asset zip into destFile, or into the external files dir (falling back to the internal one)
     * @param assetsFileName      the fileName in Assets
     * @param destFile      path set by user
     * @param offLineEnum  kind of offline resources to check
     * @param callback  you can use this callback to catch the exception
     */

    public File unzipResourceFile(String assetsFileName, String destFile, OffLineSourceEnum offLineEnum, DecErrorCallback callback) {
        mOffLineEnum = offLineEnum;
        mAssetsFileName = assetsFileName;
        File file;
        if (TextUtils.isEmpty(destFile)) {
            // The regex drops the last extension, so "res.zip" gives the folder "res" and
            // "a.b.zip" gives "a.b".
            file = new File(externalFilesDir(mContext), assetsFileName.replaceAll("\\.[^.]*$", ""));
        } else {
            file = new File(destFile);
        }
        //判断是否是第一次加载
        ZipMD5Entity resourceEntity = getResourceEntity();
        //获取zipMD5
        zipMD5 = MD5Utils.getMD5ByInputStream(mContext, mAssetsFileName);

        if (resourceEntity.isSaveSuccess) {//not first time load
            //判断是否匹配
            boolean isSame = checkMD5IsSame(file, resourceEntity);
            if (isSame) {//md5 is same
                LogUtil.w(TAG, "unzipResourceFile: success");
            } else {
                // The old tree goes first, so files no longer in the zip do not remain beside the
                // new ones.
                removeDirectory(file);
                unzipFile(file, assetsFileName, resourceEntity, callback);
                LogUtil.w(TAG, "unzipResourceFile: success[2]");
            }
        } else { //the first time load
            unzipFile(file, assetsFileName, resourceEntity, callback);
            LogUtil.w(TAG, "unzipResourceFile: first success");
        }
        return file;
    }

    private void unzipFile(File file, String assetsFileName, ZipMD5Entity resourceEntity, DecErrorCallback callback) {
        // Too little free space returns before unpacking and before saving MD5s. Only the
        // OnUnzipError listener hears of it, not callback.
        if (ZipMD5Manager.SD_AVAILABLE_SIZE > AiUtil.megabytesAvailable()) {// less than SD_AVAILABLE_SIZE available
            if (mOnUnzipError != null) {
                mOnUnzipError.unZipError();
            }
            return;
        }
        try {
            unzip(mContext, assetsFileName, file);
        } catch (Exception e) {
            LogUtil.w(TAG, "unzipResourceFile: failed");
            e.printStackTrace();
            if (callback != null) {
                callback.decErrorCallback(e);
            }
            // No MD5 is saved for a broken unpack, so the next call unpacks again.
            return;
        }
        saveResourceMD5(file, resourceEntity);
    }

    public void setOnUzipErrorListener(OnUnzipError unzipError) {
        mOnUnzipError = unzipError;
    }

    private void saveResourceMD5(File file, ZipMD5Entity resourceEntity) {
        // The expected resource paths come from the unpacked directory and the offline kind; paths
        // that do not exist get no MD5 entry.
        List<String> folderList = ZipMD5Entity.addResourcePathList(file, mOffLineEnum);
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < folderList.size(); i++) {
            File resourceFile = new File(folderList.get(i));
            LogUtil.w(TAG, "file'name : " + resourceFile.getName() + "   file.exists: " + resourceFile.exists());
            if (resourceFile.exists()) {
                try {
                    // Each entry pairs the file name with its upper-case MD5 and the current zip
                    // MD5; checkMD5IsSame also compares in upper case.
                    resourceEntity.saveMD5(jsonObject, mSharedPreferences, resourceFile.getName(), getMd5ByFileToUpperCase(resourceFile), zipMD5);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * check the file is same or not
     */
    private boolean checkMD5IsSame(File file, ZipMD5Entity resourceEntity) {
        LogUtil.d(TAG, "before zip md5: " + resourceEntity.zipMD5 + "     current zip md5: " + zipMD5);
        boolean  checkResourceIsExist = true;
        //判断zip文件是否相等
        if (!TextUtils.equals(zipMD5, resourceEntity.zipMD5)) {
            checkResourceIsExist = false;
            LogUtil.w(TAG, "Offline resources'MD5 don't equal, checkResourceIsExist : " + checkResourceIsExist);
            return false;
        }
        List<String> folderList = ZipMD5Entity.addResourcePathList(file, mOffLineEnum);// count of resource file
        int resourceLength = resourceEntity.getJSONLength(mSharedPreferences.getString(SP_SSOUND_SDK, ""));
        if (folderList.size() != resourceLength) {
            checkResourceIsExist = false;
            LogUtil.w(TAG, "Offline resources'num don't match, checkResourceIsExist : " + checkResourceIsExist);
            return false;
        } else {
            for (int i = 0; i < folderList.size(); i++) {
                File resourceFile = new File(folderList.get(i));
                LogUtil.d(TAG, "file'name: " + resourceFile.getName());
                if (!resourceFile.exists()) {
                    checkResourceIsExist = false;
                    LogUtil.d(TAG, "checkResourceIsExist : " + checkResourceIsExist);
                    return false;
                } else {
                    try {
                        String md5 = resourceEntity.loadMD5(mSharedPreferences.getString(SP_SSOUND_SDK, ""), resourceFile.getName());
                        boolean fileMatches
                                = md5.equals(getMd5ByFileToUpperCase(resourceFile));
                        if (!fileMatches) {
                            return false;//如果有一个文件的MD5不一致，则离线资源无效
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtil.d(TAG, "checkResourceIsExist : " + checkResourceIsExist);
            return true;
        }
    }

    /**
     * unpack.
     */
    private static void unzip(Context context, String assetName, File outputDir) throws IOException {
        // mkdirs also creates any missing parents of the output directory.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        InputStream inputStream = context.getAssets().open(assetName);
        ZipInputStream zipinputStream = new ZipInputStream(new BufferedInputStream(inputStream, BUFFER_SIZE));
        ZipEntry zipEntry;
        String szName;

        // Entry names are resolved against outputDir. Each file's parent folders are made if
        // absent, since a file entry can come without its directory entry or before it.
        while ((zipEntry = zipinputStream.getNextEntry()) != null) {
            if (zipEntry.isDirectory()) {//create Dir
                File dir = new File(outputDir, zipEntry.getName());
                boolean isSuccess = dir.mkdirs();
                LogUtil.d(TAG, "create dir result: " + isSuccess);
            } else {
                szName = zipEntry.getName();
                File file = new File(outputDir, szName);

                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }

                // Each file is copied in 8192-byte chunks until read returns -1 at the end of the
                // entry.
                byte[] buf = new byte[BUFFER_SIZE];
                int count;
                OutputStream outputStream = new FileOutputStream(file);
                while ((count = zipinputStream.read(buf, 0, BUFFER_SIZE)) > 0) {
                    outputStream.write(buf, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                LogUtil.d(TAG, "current child file is: " + szName);
            }
        }
        zipinputStream.close();
        inputStream.close();
    }

    private static String getMd5ByFileToUpperCase(File file) throws FileNotFoundException {
        return MD5Utils.getFileMD5(file).toUpperCase();
    }

    private static File externalFilesDir(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage gives no files dir or that dir does
        // not exist.
        if (externalDir == null || !externalDir.exists()) return context.getFilesDir();
        else return externalDir;
    }

    /**
     * remove the dir(not only dir but also file) which path is filepath
     */
    private static void removeDirectory(File file) {
        // only directories are removed
        if (file.isDirectory()) {
            // Depth first: subfolders are emptied before their own entry is handled, and a
            // non-directory argument is left alone.
            File[] files = file.listFiles();// get subNode
            if (files == null) return;// listing failed, then return
            for (int i = 0; i < files.length; i++) {
                File currentFile = files[i];
                // A null entry stops the whole removal, leaving later entries in place.
                if (currentFile == null) return;
                if (currentFile.isDirectory()) {
                    // if it is dir ,then continue recursion
                    removeDirectory(currentFile);
                }
                // Each entry is renamed to its path plus the current time in milliseconds, then
                // deleted under that new name.
                File to = new File(currentFile.getAbsolutePath() + System.currentTimeMillis());
                currentFile.renameTo(to);
                to.delete();
            }
            File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(to);
            to.delete();
        }
    }

    private void setDecErrorCallback(DecErrorCallback decErrorCallback) {
        mDecErrorCallback = decErrorCallback;
    }

    /**
     * Forwards to mDecErrorCallback only when one was set.
     */
    private void decErrorCallback(Exception e) {
        if (mDecErrorCallback != null) {
            mDecErrorCallback.decErrorCallback(e);
        }
    }

    /**
     * Called when free space is below SD_AVAILABLE_SIZE.
     */
    public interface OnUnzipError {
        void unZipError();
    }

    /**
     * Receives the exception thrown while unpacking.
     */
    public interface DecErrorCallback {
        void decErrorCallback(Exception e);
    }

}

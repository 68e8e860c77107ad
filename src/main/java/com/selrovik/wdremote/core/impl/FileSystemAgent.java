package com.selrovik.wdremote.core.impl;

import android.content.Context;
import android.os.Environment;

import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.io.File;

/**
 * Manage a directory in the file system which is used to store specified folder for image and 
 * other files caching.
 *
 */
public class FileSystemAgent {
    
    private static String TAG = FileSystemAgent.class.getSimpleName();
    
    private Context context;
    private String mIconParentDir;
    public static final String DIR_ICON = "serviceicons";
    public static final String NO_MEDIA = ".nomedia";
    private static final String tag = TAG;
    
    public FileSystemAgent(Context context) {
        this.context = context;
        // The icon root is only set up here; if external storage is unavailable mIconParentDir
        // stays null and every public method below returns early.
        initalizeDir();
    }
    
    private void initalizeDir() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        
        if (sdcardDir != null) {
            // 1. First create data dir
            File dataDir = context.getFilesDir();
            Log.d(TAG, "initalizeDir, dataDir: " + dataDir.getAbsolutePath());
            if (!dataDir.exists()) {
                dataDir.mkdirs();
                // The .nomedia entry is only made when the data dir had to be created, so an
                // existing data dir is left as it is.
                makeNomediaDir(dataDir);
            }
            
            // Stores an absolute path, or null when sdcardDir was null; later methods test it with
            // StringUtils.isNull before use.
            mIconParentDir = createDir(dataDir, DIR_ICON);
            Log.d(TAG, "initalizeDir, mIconParentDir: " + mIconParentDir);
        }
    }
    
    public void initalizeIconDir(String deviceName, String version) {
        Log.d(TAG, "initalizeIconDir: " + mIconParentDir);
        if(StringUtils.isNull(mIconParentDir))
            return;
        
        File iconDir = new File(mIconParentDir);
        // Does nothing when the icon root is missing, so device and version folders are never made
        // without it.
        if(iconDir.exists()) {
            String path = createDir(iconDir, deviceName);
            // A null version leaves only the device folder, for example serviceicons/deviceName.
            if(version != null) {
                createDir(new File(path), version);
            }
        }
    }
    
    /**
     * Create a .nomedia directory in the specified directory.
     * 
     * @param directory --- parent directory or root
     * @return true - success, false - failed
     */
    private static boolean makeNomediaDir(File directory) {
        boolean result = false;
        if (directory.isDirectory()) {
            File noMediaDir = new File(directory, NO_MEDIA);
            result = noMediaDir.mkdirs();
        }
        return result;
    }
    
    /**
     * 
     * @param parent
     * @param child
     * @return The absolute path of the new directory
     */
    private String createDir(File parent, String child) {
        File newDir = new File(parent, child);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }
        return newDir.getAbsolutePath();
    }
    
    /**
     * Returns true only when both the device folder and its version folder already exist; false
     * means the cache was just cleared or built and icons must be fetched again.
     */
    public boolean checkFirmWare(String device, String version) {
        /*fm folder not exist,or new version, reset local cached file*/
        boolean isDirExist = false;
        try {
            if(StringUtils.isNull(mIconParentDir))
                return false;
            
            /*1) check icon dir exist or not*/
            File iconDir = new File(mIconParentDir + "/"+device);
            if (iconDir.exists() && iconDir.isDirectory()) {
                /*2) check if it had this version directory*/
                File version_file = new File(iconDir, version);
                /*3) if not, delete all this phone's local cached file*/
                if (version_file != null && !version_file.exists()) {
                    File files[]=iconDir.listFiles();
                    if(files != null) {
                        for(int i=0;i<files.length;i++){
                            File file = files[i];
                            deleteFile(file);
                        }
                    }
                    
                    /*4) regenerate version folder*/
                    createDir(iconDir, version);
                } else {
                    isDirExist = true;
                }
            }else{
                /*2) file not exist, regenerate whole dir*/
                initalizeIconDir(device, version);
            } 
        } catch(Exception e) {
            // Any failure is logged and reported as false, so the caller treats the cache as
            // invalid.
            Log.e(tag, e.getMessage(), e);
        }
        
        return isDirExist;
    }
    
    /**
     * Deletes the contents of the icon root for all devices but keeps the root folder itself.
     */
    public void clearFileCache() {
        if(StringUtils.isNull(mIconParentDir))
            return;
        
        File iconDir = new File(mIconParentDir);
        if (iconDir.exists() && iconDir.isDirectory()) {
            File files[]=iconDir.listFiles();
            if(files != null) {
                for(int i=0;i<files.length;i++){
                    File file=files[i];
                    deleteFile(file);
                }
            }
        }
    }
    
    /**
     * 
     * @param file --- the file or folder which will be deleted
     */
    public void deleteFile(File file){
        //check the file exist or not
        if(file.exists()){
            //recursive file, delete sub file
            if(file.isDirectory()){
                File files[]=file.listFiles();
                if(files != null) {
                    for(int i=0;i<files.length;i++){
                        File subfile=files[i];
                        deleteFile(subfile);
                    }
                }
            }
            //delete file just now, or folder will not deleted until the files
            //under this folder are deleted
            file.delete();
        }

    }
    
    /**
     * Builds the path without checking that the file exists, for example
     * root/deviceName/filename.png. Returns null when there is no icon root.
     */
    public String getIconPath(String deviceName, String filename) {
        if(StringUtils.isNull(mIconParentDir))
            return null;
        
        StringBuilder sb = new StringBuilder();
        sb.append(mIconParentDir).append("/").append(deviceName)
                .append("/").append(filename).append(".png");
        return sb.toString();
    }
    
}

/*
 * Static file helpers: copying a file, mapping file names to numeric type codes by extension,
 * reading a version number from the app's bundled config XML, appending timestamped entries to a
 * log file on external storage that is rotated by size, and dumping the logcat buffer to a file.
 * AppendLog is the sink that ExceptionReporter writes stack traces to when debugging is on. The
 * methods share no state, and each one catches its own I/O errors and only logs them.
 */
package com.selrovik.wdremote.util;

import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.text.format.DateFormat;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WdRemoteApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class FileUtils {

    private static final String TAG = Log.getTag(FileUtils.class);

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private FileUtils() {
    }

    /**
     * Copies a file.
     *
     * @param sourcePathName the pathname to the source file
     * @param targetPathName the pathname to the target file
     * @return true if successful else false if an error occurred
     */
    public static boolean copyTo(String sourcePathName, String targetPathName) {
        return copyTo(new File(sourcePathName), new File(targetPathName));
    }

    /**
     * Copies a file.
     *
     * @param sourceFile the source file
     * @param targetFile the target file
     *
     * @return true if successful else false if an error occurred
     */
    public static boolean copyTo(File sourceFile, File targetFile) {
        // Success is set only after every byte is written and flushed, so any IOException returns
        // false; both streams are closed in finally whether or not the copy succeeded.
        // FileOutputStream without append truncates an existing target.
        boolean successful = false;
        BufferedOutputStream outputStream = null;
        BufferedInputStream inputStream  = null;
        try {
            inputStream  = new BufferedInputStream(new FileInputStream(sourceFile));
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            final byte buffer[] = new byte[16384];
            int nread;
            // Only -1 ends the loop; a zero-length read just writes nothing and reads again.
            while ((nread = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, nread);
            }
            // Flushing inside the try makes buffered write errors land in the catch before success
            // is recorded.
            outputStream.flush();
            successful = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return successful;
    }

    public static int getFileType(String fileName) {
        // The codes are 2 for images, 1 for MP3, 4 for video and 10 for anything else, null
        // included. Matching ignores case: "clip.Mkv" gives "MKV" and so 4. With no dot,
        // lastIndexOf returns -1 and substring(0) is the whole name, so a bare "png" also gives 2.
        int fileType = 10;
        if (fileName != null) {
            int index = fileName.lastIndexOf(".");
            String extension = fileName.substring(index+1).toUpperCase();

            if (extension.equals("BMP") || extension.equals("TIFF") ||
                    extension.equals("PCX") || extension.equals("JPEG") ||
                    extension.equals("GIF") || extension.equals("PNG") ||
                    extension.equals("JPG")) {
                fileType = 2;
            } else if (extension.equals("MP3")) {
                fileType = 1;
            } else if (extension.equals("AVI")  || extension.equals("MP4") ||
                       extension.equals("FLV")  || extension.equals("MOV") ||
                       extension.equals("M2T")  || extension.equals("MKV") ||
                       extension.equals("TS")   || extension.equals("3GP") ||
                       extension.equals("ASF")  || extension.equals("M4V")) {
                fileType = 4;
            } 
        }
        return fileType;
    }
    
    public static String getFileExt(String fileName) {
        String strExt = new String();
        
        if(!StringUtils.isEmpty(fileName)) {
            // A dot must come after the first character, so ".bashrc" gives "" and "a.tar.gz"
            // gives "gz"; the result is never null.
            if(fileName.lastIndexOf('.') > 0) {
                int index = fileName.lastIndexOf('.');
                strExt = fileName.substring(index + 1);
            }
        }
        return strExt;
    }

    public static int getConfigVersion(){
        String strVersion = null;
        // Stays 1 when no version text is found or on any exception, including
        // NumberFormatException from non-numeric text.
        int version = 1;
        XmlResourceParser xrp = null;
        try{
            xrp = WdRemoteApplication.getInstance().getResources().getXml( R.xml.config );
            String strTagName = null;
            int event = xrp.getEventType();
            // stops at the first text found inside a "version" tag
            parse:
            while (XmlResourceParser.END_DOCUMENT != event) {
                 switch(event) {
                     case XmlResourceParser.START_DOCUMENT:
                         break;
                         
                     case XmlResourceParser.START_TAG:
                         // Only the most recently opened tag is remembered, so a nested tag
                         // overwrites its parent's name.
                         strTagName = xrp.getName();
                         break;

                      case XmlResourceParser.END_TAG:
                         // Clearing the name on close keeps later text from being credited to the
                         // closed tag; text that then arrives with no open tag makes the name
                         // null, and the exception it raises falls to the generic catch, so the
                         // default 1 is returned.
                         if(xrp.getName().equalsIgnoreCase(strTagName))
                             strTagName=null;
                         break;

                      case XmlResourceParser.TEXT:
                          if(strTagName.equalsIgnoreCase("version")){
                              strVersion = xrp.getText();
                              // The labeled break leaves the while loop, not just the switch.
                              break parse;
                          }
                          break;

                  } 

                  event = xrp.next();                  
             }
             if(null != strVersion){
                 version = Integer.parseInt(strVersion);  
             }
         } catch (XmlPullParserException xppre){
             xppre.printStackTrace();
         } catch (IOException ioe){
             ioe.printStackTrace();
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
            // The parser is closed in finally so the resource is released on every path.
            if(null != xrp){
             xrp.close();
             } 
         } 
        Log.d(TAG, "getConfigVersion, version: " + version);
        return version;
           
    }
    
    public static void AppendLog(String tag, String strLog) {
        Log.d(TAG, "AppendLog: " + strLog);
        
        String strExtStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String strLogPath = strExtStorageDir  + "/WDRemote/log";
        Log.d(tag, "AppendLog, logPath: " + strLogPath);
        
        File dirLog = new File(strLogPath);
        // If the directory cannot be created, the entry is dropped and nothing is written.
        if(!dirLog.exists()) {
            boolean bCreateDir = dirLog.mkdirs();
            if(!bCreateDir) {
                Log.e(TAG, "AppendLog: can not create dir: " + dirLog.getAbsolutePath());
                return;
            } else {
                Log.v(TAG, "AppendLog: created dir: " + dirLog.getAbsolutePath());
            }
            
        } 
        File logFile = null;
        File checkLogFile = new File(strLogPath + "/wdremote.log");
        
        if(!checkLogFile.exists()) {
            try {
                // If creating the file fails, logFile stays null and the write below is skipped.
                checkLogFile.createNewFile();
                logFile = checkLogFile;
            } catch (IOException e) {
                Log.e(TAG, "Exception in AppendLog: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            
            long  lSize = checkLogFile.length();
            // 0x100000 is 1,048,576 bytes. The full file is renamed to wdremote_<millis>.log and a
            // new File at the old path is opened for appending, which creates it. If the rename
            // fails, writing goes on to the same large file.
            if(lSize > 0x100000) { // > 1M
                StringBuffer sb = new StringBuffer();
                sb.append(strLogPath);
                sb.append("/wdremote_");
                sb.append(String.valueOf(System.currentTimeMillis()));
                sb.append(".log");
                File newLogFile = new File(sb.toString());
                boolean renamed = checkLogFile.renameTo(newLogFile);
                Log.d(TAG, "AppendLog, renamed = " + renamed);
                
                logFile = new File(strLogPath + "/wdremote.log");
            } else {
                logFile = checkLogFile;
            }
        }
        
        if (logFile != null) {
            try {
                // "hh" is a 12-hour hour, and the pattern has no AM/PM field.
                CharSequence strDTime = DateFormat.format("yyyy-MM-dd hh:mm:ss ", new Date().getTime());  
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(strDTime);
                buf.append(tag); 
                buf.append(": ");
                buf.append(strLog); 
                // The two newlines leave a blank line between entries, so multi-line stack traces
                // stay apart.
                buf.newLine();
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                Log.e(TAG, "AppendLog: Exception" + e.getMessage());
                e.printStackTrace();
            }
        }
            
    }
    
    public static void startCopyingLogCat(String sLogFileName)
    {
        try 
        { 
            // "logcat -d" dumps the current buffer and exits, so the read loop below ends.
            Process process = Runtime.getRuntime().exec("logcat -d");  
            if(process != null) {
                String sFileName = sLogFileName;
                if(sFileName == null || sFileName.length() == 0) {
                    // A null or empty name falls back to the current time in milliseconds, so the
                    // file becomes <millis>.log in the root of external storage.
                    sFileName = String.valueOf(System.currentTimeMillis());
                }
                String strFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + sFileName + ".log";
                Log.e(TAG,"CreateLogCatFile File Name" + strFilePath);
                // append=false overwrites any existing file of that name.
                FileWriter filewriter = new FileWriter(strFilePath,false);

                BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

                String line = "";
                while ((line = bufferedReader.readLine()) != null)
                {
                    filewriter.write(line);
                    filewriter.write("\n");
                }
                filewriter.flush();
                filewriter.close();
            }
        } catch (Exception ex) { 
            // Every failure, from exec through writing, is only logged here.
            Log.e(TAG,"CreateLogCatFile Exception" + ex.getMessage());
        }
    }
}

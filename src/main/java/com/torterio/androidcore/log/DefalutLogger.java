/*
 * Logs at four levels to Android's Log under one tag and, when file output is on, also writes a
 * timestamped line to a log file. One eagerly created instance is shared through getInstance. If
 * another logger was set with setLogger, each level call goes to it instead. A level is emitted
 * only when its bit is set in mLevel, which starts at 0, so nothing is logged until setLoggerLevel
 * is called.
 */
package com.torterio.androidcore.log;

import android.util.Log;

import com.torterio.androidcore.util.FileHelper;
import com.torterio.androidcore.util.TimeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**  
 * <p>Title:DefalutLogger</p>  
 * <p>Description:默认日志打印管理器</p>  
 */
public class DefalutLogger extends BaseLogger
{
    private final String TAG = "AppCore";
    
    private static DefalutLogger mLogger = new DefalutLogger();
    private FileOutputStream mFOS;
    private DefalutLogger() {
    }
    
    public static DefalutLogger getInstance(){
        return mLogger;
    }
    
    @Override
    public void OnDebug(String msg)
    {
        if(mOtherLogger != null){
            mOtherLogger.OnDebug(msg);
        }else{
            // Levels are bit flags, e.g. level 0x0C (WARN|ERROR) gives 0x0C & 0x01 = 0, so debug
            // is dropped while warn and error pass.
            if((mLevel&DEBUG) == DEBUG){
                Log.d(TAG, msg);
                String v_out; 
                if(mIsLoggerOutFile) {
                    // File lines take the form "# d ## <time> # message", the letter marking the
                    // level.
                    v_out = "# d ## ";
                    v_out += TimeHelper.getCurrentDate(1);
                    v_out += " # " + msg;
                    OnWriteLogger(v_out);
                }
            }   
        }
        
    }

    @Override
    public void OnInfo(String msg)
    {
        if(mOtherLogger != null){
            mOtherLogger.OnInfo(msg);
        }else{
            if((mLevel&INFO) == INFO){
                Log.i(TAG, msg);
                String v_out; 
                if(mIsLoggerOutFile) {
                    v_out = "# i ## ";
                    v_out += TimeHelper.getCurrentDate(1);
                    v_out += " # " + msg;
                    OnWriteLogger(v_out);
                }
            }
        }
        
    }

    @Override
    public void OnWarn(String msg)
    {
        if(mOtherLogger != null){
            mOtherLogger.OnWarn(msg);
        }else{
            if((mLevel&WARN) == WARN){
                Log.w(TAG, msg);
                String v_out; 
                if(mIsLoggerOutFile) {
                    v_out = "# w ## ";
                    v_out += TimeHelper.getCurrentDate(1);
                    v_out += " # " + msg;
                    OnWriteLogger(v_out);
                }
            }    
        }
        
    }

    @Override
    public void OnError(String msg)
    {
        if(mOtherLogger != null){
            mOtherLogger.OnError(msg);
        }else{
            if((mLevel&ERROR) == ERROR){
                Log.e(TAG, msg);
                String v_out; 
                if(mIsLoggerOutFile) {
                    v_out = "# e ## ";
                    v_out += TimeHelper.getCurrentDate(1);
                    v_out += " # " + msg;
                    OnWriteLogger(v_out);
                }
            }    
        }
        
    }

    @Override
    public void OnWriteLogger(String msg)
    {
        if(mIsLoggerOutFile) {
            // The stream is opened on the first write and reused; if the folder is missing, the
            // message is not written to any file.
            initLoggerFileOut();
            if(mFOS != null){
                try
                {
                    // Flushed at once, so each message reaches the file without waiting for a
                    // close.
                    mFOS.write(msg.getBytes("UTF-8"));
                    mFOS.flush();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(TAG,"写入日志信息失败," + e.getMessage());
                }
            }
            
        }
        
    }
    
    private void initLoggerFileOut(){
        // Opens only when a folder path is set, no stream is open yet and the path is an existing
        // directory; the name is the getCurrentDate(7) text plus "_log".
        if(mLoggerOutFolderPath != null && mFOS == null && FileHelper.isExist(mLoggerOutFolderPath) && FileHelper.isDir(mLoggerOutFolderPath)){
            try
            {
                // Without append mode, an existing file of that name is truncated.
                mFOS = new FileOutputStream(mLoggerOutFolderPath + File.separator + TimeHelper.getCurrentDate(7) + "_log");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                Log.e(TAG, "初始化日志信息失败," + e.getMessage());
                // Left null so the next write tries to open the file again.
                mFOS = null;
            }
        }
    }

}

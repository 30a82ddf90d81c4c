package com.torterio.androidcore.log;

/**  
 * <p>Title:BaseLogger</p>  
 * <p>Description:日志管理基类</p>  
 */ 
public abstract class BaseLogger
{
    /**
     * Levels are single bits, so setLoggerLevel can take an OR of them, e.g. DEBUG|ERROR = 0x09.
     */
    public static final int DEBUG   = 0x01;
    public static final int INFO    = 0x02;
    public static final int WARN    = 0x04;
    public static final int ERROR   = 0x08;
    
    protected int mLevel;
    protected boolean mIsLoggerOutFile;
    protected BaseLogger mOtherLogger;
    protected String mLoggerOutFolderPath;
    
    public BaseLogger(){
        // A level of 0 enables no bits, so nothing is logged until setLoggerLevel is called.
        mLevel = 0;
    }
    /**
     * debug 级别日志
     * @param msg 日志信息
     */
    public abstract void OnDebug(String msg);
    /**
     * info 级别日志
     * @param msg 日志信息
     */
    public abstract void OnInfo(String msg);
    /**
     * warn 级别日志
     * @param msg 日志信息
     */
    public abstract void OnWarn(String msg);
    /**
     * error 级别日志
     * @param msg 日志信息
     */
    public abstract void OnError(String msg);
    /**
     * 写入日志
     * @param msg 日志信息
     */
    public abstract void OnWriteLogger(String msg);
    
    /**
     * When a delegate is set, every level call is forwarded to it and this logger's own level and
     * file settings are skipped.
     */
    public void setLogger(BaseLogger log){
        mOtherLogger = log;
    }
    /**
     * 设置日志级别
     * @param level 日志级别
     */
    public void setLoggerLevel(int level){
        mLevel = level;
    }
    /**
     * 设置日志输出文件的路径
     * 设置这个参数后系统日志同时也将输出到文件中
     * @param fileFolderPath 路径
     */
    public void setOutLoggerFileFolderPath(String fileFolderPath){
        mLoggerOutFolderPath = fileFolderPath;
    }
    /**
     * 设置日志输出文件开关
     * 同时如果有路径则输出
     * @param isOutLogger 输出开关
     */
    public void setIsOutLogger(boolean isOutLogger){
        mIsLoggerOutFile = isOutLogger;
    }
}

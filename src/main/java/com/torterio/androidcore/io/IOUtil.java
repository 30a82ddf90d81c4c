/*
 * Closes any Closeable while absorbing its IOException, so a caller can close a stream in a
 * finally block without its own try/catch; null is ignored.
 */
package com.torterio.androidcore.io;

import com.torterio.androidcore.log.DefalutLogger;

import java.io.Closeable;
import java.io.IOException;

/**  
 * <p>Title:IOUtil</p>  
 * <p>Description:安卓中通用IO操作辅助类</p>  
 */
public class IOUtil
{

    /**
     * 关闭流
     * @param co 实现了Closeable接口的IO流接口
     */
    public static void closeStream(Closeable co) {
        if (co != null) {
            try {
                co.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close is only reported through the shared logger at error level and is
                // never rethrown.
                DefalutLogger.getInstance().OnError("关闭流异常：" + e.getMessage());
            }
        }
    }
    
}

package com.torterio.androidcore.json;

/**
 * <p>Title:JSONException</p>
 * <p>Description:JSON解析/取值异常(非受检)</p>
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}

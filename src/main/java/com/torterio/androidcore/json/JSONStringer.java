/*
 * Collects JSONWriter output in a StringWriter; toString returns that text only when mode is 'd',
 * otherwise null.
 */
package com.torterio.androidcore.json;

import java.io.StringWriter;

/**  
 * <p>Title:JSONStringer</p>  
 * <p>Description:JSON转换封装</p>  
 */ 
public class JSONStringer extends JSONWriter
{

    public JSONStringer()
    {
        super(new StringWriter());
    }

    public String toString()
    {
        return mode == 'd' ? writer.toString() : null;
    }
}

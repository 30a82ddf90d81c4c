package com.torterio.androidcore.json;

/**  
 * <p>Title:JSONString</p>  
 * <p>Description:JSON转换字符接口</p>  
 */
public interface JSONString{
    /**
     * 转换成JSON字符
     * @return 返回JSON字符串
     */
    public String toJSONString();
}

package com.torterio.androidcore.json;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title:JSONArray</p>
 * <p>Description:JSON数组</p>
 */
public class JSONArray {

    private final List<Object> mList = new ArrayList<Object>();

    public JSONArray() {
    }

    public JSONArray(String json) {
        JSONObject.Parser p = new JSONObject.Parser(json);
        p.fill(this);
        p.end();
    }

    public int length() {
        return mList.size();
    }

    public JSONArray put(Object value) {
        mList.add(value == null ? JSONObject.NULL : value);
        return this;
    }

    public Object remove(int index) {
        return index >= 0 && index < mList.size() ? mList.remove(index) : null;
    }

    public Object opt(int index) {
        return index >= 0 && index < mList.size() ? mList.get(index) : null;
    }

    public String optString(int index) {
        return optString(index, "");
    }

    public String optString(int index, String def) {
        return JSONObject.str(opt(index), def);
    }

    public int optInt(int index) {
        return optInt(index, 0);
    }

    public int optInt(int index, int def) {
        Number n = JSONObject.num(opt(index));
        return n == null ? def : n.intValue();
    }

    public long optLong(int index) {
        return optLong(index, 0L);
    }

    public long optLong(int index, long def) {
        Number n = JSONObject.num(opt(index));
        return n == null ? def : n.longValue();
    }

    public double optDouble(int index) {
        return optDouble(index, Double.NaN);
    }

    public double optDouble(int index, double def) {
        Number n = JSONObject.num(opt(index));
        return n == null ? def : n.doubleValue();
    }

    public boolean optBoolean(int index) {
        return optBoolean(index, false);
    }

    public boolean optBoolean(int index, boolean def) {
        Boolean b = JSONObject.bool(opt(index));
        return b == null ? def : b;
    }

    public JSONObject optJSONObject(int index) {
        Object o = opt(index);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(int index) {
        Object o = opt(index);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    public Object get(int index) {
        Object o = opt(index);
        if (o == null)
            throw new JSONException("Index " + index + " out of range [0.." + mList.size() + ")");
        return o;
    }

    public String getString(int index) {
        return JSONObject.need(JSONObject.str(get(index), null), index);
    }

    public int getInt(int index) {
        return JSONObject.need(JSONObject.num(get(index)), index).intValue();
    }

    public long getLong(int index) {
        return JSONObject.need(JSONObject.num(get(index)), index).longValue();
    }

    public double getDouble(int index) {
        return JSONObject.need(JSONObject.num(get(index)), index).doubleValue();
    }

    public boolean getBoolean(int index) {
        return JSONObject.need(JSONObject.bool(get(index)), index);
    }

    public JSONObject getJSONObject(int index) {
        return JSONObject.need(optJSONObject(index), index);
    }

    public JSONArray getJSONArray(int index) {
        return JSONObject.need(optJSONArray(index), index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object o : mList) {
            if (sb.length() > 1)
                sb.append(',');
            sb.append(JSONObject.valueToString(o));
        }
        return sb.append(']').toString();
    }
}

package com.torterio.androidcore.json;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Title:JSONObject</p>
 * <p>Description:JSON对象(键按插入顺序保存)</p>
 */
public class JSONObject {

    /** JSON中的null值 */
    public static final Object NULL = new Object() {
        public String toString() {
            return "null";
        }
    };

    private final Map<String, Object> mMap = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    public JSONObject(String json) {
        Parser p = new Parser(json);
        p.fill(this);
        p.end();
    }

    public JSONObject put(String key, Object value) {
        if (value == null)
            mMap.remove(key);
        else
            mMap.put(key, value);
        return this;
    }

    public Object opt(String key) {
        return mMap.get(key);
    }

    public boolean has(String key) {
        return mMap.containsKey(key);
    }

    public int length() {
        return mMap.size();
    }

    public Iterator<String> keys() {
        return mMap.keySet().iterator();
    }

    public Object remove(String key) {
        return mMap.remove(key);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String def) {
        return str(opt(key), def);
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int def) {
        Number n = num(opt(key));
        return n == null ? def : n.intValue();
    }

    public long optLong(String key) {
        return optLong(key, 0L);
    }

    public long optLong(String key, long def) {
        Number n = num(opt(key));
        return n == null ? def : n.longValue();
    }

    public double optDouble(String key) {
        return optDouble(key, Double.NaN);
    }

    public double optDouble(String key, double def) {
        Number n = num(opt(key));
        return n == null ? def : n.doubleValue();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean def) {
        Boolean b = bool(opt(key));
        return b == null ? def : b;
    }

    public JSONObject optJSONObject(String key) {
        Object o = opt(key);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(String key) {
        Object o = opt(key);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    public Object get(String key) {
        Object o = opt(key);
        if (o == null)
            throw new JSONException("No value for " + key);
        return o;
    }

    public String getString(String key) {
        return need(str(get(key), null), key);
    }

    public int getInt(String key) {
        return need(num(get(key)), key).intValue();
    }

    public long getLong(String key) {
        return need(num(get(key)), key).longValue();
    }

    public double getDouble(String key) {
        return need(num(get(key)), key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return need(bool(get(key)), key);
    }

    public JSONObject getJSONObject(String key) {
        return need(optJSONObject(key), key);
    }

    public JSONArray getJSONArray(String key) {
        return need(optJSONArray(key), key);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : mMap.entrySet()) {
            if (sb.length() > 1)
                sb.append(',');
            sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static <T> T need(T value, Object key) {
        if (value == null)
            throw new JSONException("Value at " + key + " is missing or of the wrong type");
        return value;
    }

    static String str(Object o, String def) {
        if (o == null || o == NULL)
            return def;
        return o instanceof Number ? numberToString((Number) o) : o.toString();
    }

    static Number num(Object o) {
        if (o instanceof Number)
            return (Number) o;
        if (o instanceof String)
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
            }
        return null;
    }

    static Boolean bool(Object o) {
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof String && (((String) o).equalsIgnoreCase("true") || ((String) o).equalsIgnoreCase("false")))
            return Boolean.valueOf((String) o);
        return null;
    }

    static String numberToString(Number n) {
        double d = n.doubleValue();
        if ((n instanceof Double || n instanceof Float) && d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return n instanceof BigDecimal ? ((BigDecimal) n).toPlainString() : n.toString();
    }

    static String valueToString(Object v) {
        if (v == null || v == NULL)
            return "null";
        if (v instanceof JSONString)
            return ((JSONString) v).toJSONString();
        if (v instanceof Number)
            return numberToString((Number) v);
        if (v instanceof Boolean || v instanceof JSONObject || v instanceof JSONArray)
            return v.toString();
        return quote(v.toString());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** 解析JSON文本 */
    static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        private JSONException error(String msg) {
            return new JSONException(msg + " at " + i + ": " + (s.length() > 200 ? s.substring(0, 200) + "..." : s));
        }

        private char next() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
            if (i >= s.length())
                throw error("End of input");
            return s.charAt(i++);
        }

        private void expect(char c) {
            if (next() != c)
                throw error("Expected '" + c + "'");
        }

        void end() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
            if (i < s.length())
                throw error("Unexpected text");
        }

        void fill(JSONObject o) {
            expect('{');
            if (next() == '}')
                return;
            i--;
            do {
                expect('"');
                String key = string();
                expect(':');
                o.put(key, value());
            } while (sep('}'));
        }

        void fill(JSONArray a) {
            expect('[');
            if (next() == ']')
                return;
            i--;
            do {
                a.put(value());
            } while (sep(']'));
        }

        private boolean sep(char close) {
            char c = next();
            if (c == ',')
                return true;
            if (c != close)
                throw error("Expected ',' or '" + close + "'");
            return false;
        }

        private Object value() {
            char c = next();
            i--;
            if (c == '{') {
                JSONObject o = new JSONObject();
                fill(o);
                return o;
            }
            if (c == '[') {
                JSONArray a = new JSONArray();
                fill(a);
                return a;
            }
            if (c == '"') {
                i++;
                return string();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0)
                i++;
            String t = s.substring(start, i);
            if (t.equals("true"))
                return Boolean.TRUE;
            if (t.equals("false"))
                return Boolean.FALSE;
            if (t.equals("null"))
                return NULL;
            try {
                long l = Long.parseLong(t);
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            } catch (NumberFormatException e) {
            }
            try {
                return Double.valueOf(t);
            } catch (NumberFormatException e) {
                throw error("Bad value '" + t + "'");
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length())
                    throw error("Unterminated string");
                char c = s.charAt(i++);
                if (c == '"')
                    return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (i >= s.length())
                    throw error("Unterminated string");
                c = s.charAt(i++);
                switch (c) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length())
                            throw error("Bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("Bad \\u escape");
                        }
                        i += 4;
                        break;
                    default: sb.append(c);
                }
            }
        }
    }
}

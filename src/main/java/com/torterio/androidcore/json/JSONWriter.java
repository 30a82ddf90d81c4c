package com.torterio.androidcore.json;

import java.io.IOException;
import java.io.Writer;

/**
 * <p>Title:JSONWriter</p>
 * <p>Description:按顺序写出JSON文本; mode: 'i'初始, 'a'数组中, 'k'对象中等待键, 'o'键后等待值, 'd'完成</p>
 */
public class JSONWriter {

    protected char mode = 'i';
    protected Writer writer;
    private boolean comma;
    private final StringBuilder stack = new StringBuilder();

    public JSONWriter(Writer w) {
        writer = w;
    }

    private void write(String s) {
        try {
            writer.write(s);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    private JSONWriter begin(String open, char inner) {
        if (mode != 'i' && mode != 'a' && mode != 'o')
            throw new JSONException("Misplaced " + open);
        write(mode == 'a' && comma ? "," + open : open);
        stack.append(mode == 'o' ? 'k' : mode == 'i' ? 'd' : 'a');
        mode = inner;
        comma = false;
        return this;
    }

    private JSONWriter end(char inner, String close) {
        if (mode != inner)
            throw new JSONException("Misplaced " + close);
        write(close);
        mode = stack.charAt(stack.length() - 1);
        stack.setLength(stack.length() - 1);
        comma = true;
        return this;
    }

    public JSONWriter object() {
        return begin("{", 'k');
    }

    public JSONWriter endObject() {
        return end('k', "}");
    }

    public JSONWriter array() {
        return begin("[", 'a');
    }

    public JSONWriter endArray() {
        return end('a', "]");
    }

    public JSONWriter key(String key) {
        if (mode != 'k' || key == null)
            throw new JSONException("Misplaced key");
        write((comma ? "," : "") + JSONObject.quote(key) + ":");
        mode = 'o';
        return this;
    }

    public JSONWriter value(Object value) {
        if (mode != 'i' && mode != 'a' && mode != 'o')
            throw new JSONException("Misplaced value");
        write((mode == 'a' && comma ? "," : "") + JSONObject.valueToString(value));
        mode = mode == 'o' ? 'k' : mode == 'i' ? 'd' : 'a';
        comma = true;
        return this;
    }
}

/*
 * A base Android activity that fills annotated fields by reflection, so subclasses declare their
 * wiring instead of writing it. During onCreate it restores @HAInstanceState fields from saved
 * state and sets the content view from getView() or the class's @HALayout. Setting the view runs
 * handleViews, which injects views, listeners, input filters, system services and text. It then
 * copies launch extras into @HABundle fields, registers with HandlerHelper and calls init(). The
 * HandlerHelper registration is removed in onPause and onDestroy and added again in onResume.
 * Saving writes @HAInstanceState fields back into the outgoing Bundle, alongside
 * GlobalDataHelper's own state.
 */
package com.torterio.androidcore;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInputFilter;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.annotation.HASetTextViewValue;
import com.torterio.androidcore.annotation.HASystemService;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.DecimalDigitsInputFilter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends Activity implements
        HandlerHelper.HandlerListener {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, which is why it comes
        // ahead of handleSetContentView. The portrait lock applies to every subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Saved state is restored before the layout is set and before extras are read, so
        // @HAInstanceState fields already hold their values when views are injected and when
        // init() runs.
        GlobalDataHelper.getInstance().onRestoreInstanceState(savedInstanceState);
        handleRestoreInstanceState(savedInstanceState);
        handleSetContentView();
        // Extras are applied after saved state. If a field carries both @HABundle and
        // @HAInstanceState and both bundles contain its key, the launch extra wins. When the
        // intent has no extras, getExtras() gives null and handleCreate does nothing.
        handleCreate(getIntent().getExtras());
        // Registration happens only after every field has been filled, so handleMessage is not
        // reached through this registration while fields are still empty.
        HandlerHelper.getInstance().addHandleListener(this);
        init();
    }

    /**
     * Hook run once at the end of onCreate, after all annotated fields are filled. It is empty by
     * default.
     */
    protected void init(){};

    /**
     * Hook run on every onResume, including the first one right after onCreate. It is called
     * before super.onResume and is empty by default.
     */
    protected void reinit(){};

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, so a paused activity is no longer listed with
        // HandlerHelper until onResume adds it back.
        HandlerHelper.getInstance().removeHandleListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed again here, although in the normal lifecycle onPause has already done so before
        // onDestroy.
        HandlerHelper.getInstance().removeHandleListener(this);
    }

    @Override
    protected void onResume() {
        // Registers on every resume. On first start this follows the registration in onCreate, so
        // addHandleListener is called twice in a row for the same activity.
        HandlerHelper.getInstance().addHandleListener(this);
        reinit();
        super.onResume();
    }

    /**
     * All three setContentView overloads end in handleViews, so injection runs again whenever a
     * subclass swaps its layout. Fields whose ids are missing from the new layout keep their old
     * views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        handleViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        handleViews();
    };

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        handleViews();
    };

    /**
     * The default callback ignores every message; subclasses override it to react.
     */
    @Override
    public void handleMessage(Message msg, boolean mainThread) {

    };

    private void handleViews() {
        List<Field> v_list = new ArrayList<Field>();
        CommHelper.getField(v_list, this.getClass());
        for (Field f : v_list) {
            // Made accessible once here, so each handler below can read and write private fields.
            f.setAccessible(true);
            handleFindView(f);
            handleSetViewListener(f);
            handleEditeTextFilter(f);
            handleSystemService(f);
            handleTextViewSetValue(f);
        }
    }

    private void handleTextViewSetValue(Field field) {
        HASetTextViewValue v_HASetValueA = CommHelper.getAnnotation(field, HASetTextViewValue.class);
        if(v_HASetValueA != null) {
            try {
                TextView v_view = (TextView) field.get(BaseActivity.this);
                // A GlobalDataHelper value stored under key() takes priority, and the annotation's
                // value() is only the fallback. For example, if key "title" holds "Home", the view
                // shows "Home" even when value() is "Untitled". If the field is still null,
                // setText throws; the exception is printed and nothing is shown.
                if(GlobalDataHelper.getInstance().containKey(v_HASetValueA.key())) {
                    v_view.setText(GlobalDataHelper.getInstance().getString(v_HASetValueA.key()));
                }else {
                    v_view.setText(v_HASetValueA.value());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSystemService(Field field) {
        HASystemService v_HASystemServiceA = CommHelper.getAnnotation(field, HASystemService.class);
        if(v_HASystemServiceA != null) {
            try {
                // WindowManager is matched with isAssignableFrom, so a field declared as
                // WindowManager or as a supertype such as ViewManager gets the window service. The
                // other services require the field's exact class. Fields of any other type are
                // left unchanged.
                if(field.getType().isAssignableFrom(WindowManager.class)){
                    field.set(BaseActivity.this, getSystemService(Context.WINDOW_SERVICE));
                }else if(field.getType() == ActivityManager.class) {
                    field.set(BaseActivity.this, getSystemService(Context.ACTIVITY_SERVICE));
                }else if(field.getType() == AlarmManager.class) {
                    field.set(BaseActivity.this, getSystemService(Context.ALARM_SERVICE));
                }else if(field.getType() == AudioManager.class) {
                    field.set(BaseActivity.this, getSystemService(Context.AUDIO_SERVICE));
                }else if(field.getType() == DownloadManager.class) {
                    field.set(BaseActivity.this, getSystemService(Context.DOWNLOAD_SERVICE));
                }else  if(field.getType() == NotificationManager.class) {
                    field.set(BaseActivity.this, getSystemService(Context.NOTIFICATION_SERVICE));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleEditeTextFilter(Field field) {
        HAInputFilter v_HAInputFilterA = CommHelper.getAnnotation(field,HAInputFilter.class);
        // Only fields declared exactly as EditText qualify, so a field typed as an EditText
        // subclass is skipped. The field must already hold its view, normally set by
        // handleFindView earlier in the same pass.
        if(v_HAInputFilterA != null && field.getType() == EditText.class) {
            try {
                EditText v_view = (EditText) field.get(BaseActivity.this);
                // setFilters replaces the whole filter array. Any filters set in the layout XML,
                // such as a maximum length, are dropped in favour of this single decimal filter
                // built from beforeZero and afterZero.
                v_view.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(v_HAInputFilterA.beforeZero(),v_HAInputFilterA.afterZero()) });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleFindView(Field field) {
        HAFindView v_findViewA = CommHelper.getAnnotation(field,HAFindView.class);
        if(v_findViewA != null) {
            // findViewById searches the content view that was just set. When the id is not found,
            // the field keeps what it held before, including a view from an earlier layout.
            View v_tempView = findViewById(v_findViewA.Id());
            if(v_tempView != null) {
                try {
                    field.set(BaseActivity.this, v_tempView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleSetViewListener(Field field) {
        HASetListener v_setListener = CommHelper.getAnnotation(field,HASetListener.class);
        if(v_setListener != null) {
            View v_tempView = findViewById(v_setListener.Id());
            if(v_tempView != null) {
                try {
                    // The found view is assigned to the field as handleFindView does, so
                    // @HASetListener on its own both binds the view and wires it.
                    field.set(BaseActivity.this, v_tempView);
                    String[] v_listeners = v_setListener.listeners();
                    if(v_listeners != null && v_listeners.length != 0) {
                        for(int i = 0;i < v_listeners.length;i++){
                            // listenersClass()[i] pairs with listeners()[i]; a shorter listenersClass
                            // throws, and the exception ends the remaining setters for this field.
                            Method v_viewListenerMthod = CommHelper.getMethod(v_tempView.getClass(), v_listeners[i],
                                    v_setListener.listenersClass()[i]);
                            if(v_viewListenerMthod != null) {
                                // Each setter is called with the activity itself as its single
                                // argument, so the activity must be an instance of
                                // listenersClass()[i] or invoke throws. When getMethod returns
                                // null, that listener is skipped and the loop continues.
                                v_viewListenerMthod.invoke(v_tempView, BaseActivity.this);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only fields declared directly on the runtime class are seen, because getDeclaredFields
     * excludes inherited ones. A field whose name() key is absent from the bundle is left
     * untouched, so onNewIntent can refresh some fields without clearing others.
     */
    private void handleCreate(Bundle bundle) {
        if(bundle != null) {
            Field[] v_fs = getClass().getDeclaredFields();
            for (Field f : v_fs) {
                HABundle v_bundleA = f.getAnnotation(HABundle.class);
                // The containsKey check covers every type, so the zero defaults of the primitive
                // getters below never overwrite a field with a value that was not sent.
                if(v_bundleA != null && bundle.containsKey(v_bundleA.name())) {
                    try {
                        f.setAccessible(true);
                        switch (v_bundleA.type()) {
                            case BUNDLE:
                                f.set(this, bundle.getBundle(v_bundleA.name()));
                                break;
                            case BOOLEAN:
                                f.setBoolean(this, bundle.getBoolean(v_bundleA.name(), false));
                                break;
                            case BOOLEAN_ARRAY:
                                f.set(this, bundle.getBooleanArray(v_bundleA.name()));
                                break;
                            case BYTE:
                                f.setByte(this, bundle.getByte(v_bundleA.name()));
                                break;
                            case BYTE_ARRAY:
                                f.set(this, bundle.getByteArray(v_bundleA.name()));
                                break;
                            case CHAR:
                                f.setChar(this, bundle.getChar(v_bundleA.name()));
                                break;
                            case CHAR_ARRAY:
                                f.set(this, bundle.getCharArray(v_bundleA.name()));
                                break;
                            case DOUBLE:
                                f.setDouble(this, bundle.getDouble(v_bundleA.name()));
                                break;
                            case DOUBLE_ARRAY:
                                f.set(this, bundle.getDoubleArray(v_bundleA.name()));
                                break;
                            case FLOAT:
                                f.setFloat(this, bundle.getFloat(v_bundleA.name()));
                                break;
                            case FLOAT_ARRAY:
                                f.set(this, bundle.getFloatArray(v_bundleA.name()));
                                break;
                            case INT:
                                f.setInt(this, bundle.getInt(v_bundleA.name()));
                                break;
                            case INT_ARRAY:
                                f.set(this, bundle.getIntArray(v_bundleA.name()));
                                break;
                            case LONG:
                                f.setLong(this, bundle.getLong(v_bundleA.name()));
                                break;
                            case LONG_ARRAY:
                                f.set(this, bundle.getLongArray(v_bundleA.name()));
                                break;
                            case SHORT:
                                f.setShort(this, bundle.getShort(v_bundleA.name()));
                                break;
                            case SHOR_ARRAY:
                                f.set(this, bundle.getShortArray(v_bundleA.name()));
                                break;
                            case STRING:
                                f.set(this, bundle.getString(v_bundleA.name()));
                                break;
                            case STRING_ARRAY:
                                f.set(this, bundle.getStringArray(v_bundleA.name()));
                                break;
                            case JSONOBJECT:
                                // JSON types travel as plain strings in the bundle and are rebuilt
                                // here with the string constructor. This mirrors how
                                // handleSaveInstanceState writes them.
                                f.set(this, new JSONObject(bundle.getString(v_bundleA.name())));
                                break;
                            case JSONARRAY:
                                f.set(this, new JSONArray(bundle.getString(v_bundleA.name())));
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void handleRestoreInstanceState(Bundle bundle) {
        if(bundle != null) {
            Field[] v_fs = getClass().getDeclaredFields();
            for (Field f : v_fs) {
                HAInstanceState v_instanceStateA = f.getAnnotation(HAInstanceState.class);
                if(v_instanceStateA != null && bundle.containsKey(v_instanceStateA.name())) {
                    try {
                        f.setAccessible(true);
                        switch (v_instanceStateA.type()) {
                            case BUNDLE:
                                f.set(this, bundle.getBundle(v_instanceStateA.name()));
                                break;
                            case BOOLEAN:
                                f.setBoolean(this, bundle.getBoolean(v_instanceStateA.name(), false));
                                break;
                            case BOOLEAN_ARRAY:
                                f.set(this, bundle.getBooleanArray(v_instanceStateA.name()));
                                break;
                            case BYTE:
                                f.setByte(this, bundle.getByte(v_instanceStateA.name()));
                                break;
                            case BYTE_ARRAY:
                                f.set(this, bundle.getByteArray(v_instanceStateA.name()));
                                break;
                            case CHAR:
                                f.setChar(this, bundle.getChar(v_instanceStateA.name()));
                                break;
                            case CHAR_ARRAY:
                                f.set(this, bundle.getCharArray(v_instanceStateA.name()));
                                break;
                            case DOUBLE:
                                f.setDouble(this, bundle.getDouble(v_instanceStateA.name()));
                                break;
                            case DOUBLE_ARRAY:
                                f.set(this, bundle.getDoubleArray(v_instanceStateA.name()));
                                break;
                            case FLOAT:
                                f.setFloat(this, bundle.getFloat(v_instanceStateA.name()));
                                break;
                            case FLOAT_ARRAY:
                                f.set(this, bundle.getFloatArray(v_instanceStateA.name()));
                                break;
                            case INT:
                                f.setInt(this, bundle.getInt(v_instanceStateA.name()));
                                break;
                            case INT_ARRAY:
                                f.set(this, bundle.getIntArray(v_instanceStateA.name()));
                                break;
                            case LONG:
                                f.setLong(this, bundle.getLong(v_instanceStateA.name()));
                                break;
                            case LONG_ARRAY:
                                f.set(this, bundle.getLongArray(v_instanceStateA.name()));
                                break;
                            case SHORT:
                                f.setShort(this, bundle.getShort(v_instanceStateA.name()));
                                break;
                            case SHOR_ARRAY:
                                f.set(this, bundle.getShortArray(v_instanceStateA.name()));
                                break;
                            case STRING:
                                f.set(this, bundle.getString(v_instanceStateA.name()));
                                break;
                            case STRING_ARRAY:
                                f.set(this, bundle.getStringArray(v_instanceStateA.name()));
                                break;
                            case JSONOBJECT:
                                f.set(this, new JSONObject(bundle.getString(v_instanceStateA.name())));
                                break;
                            case JSONARRAY:
                                f.set(this, new JSONArray(bundle.getString(v_instanceStateA.name())));
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void handleSaveInstanceState(Bundle bundle){
        if(bundle != null) {
            Field[] v_fs = getClass().getDeclaredFields();
            for (Field f : v_fs) {
                HAInstanceState v_instanceStateA = f.getAnnotation(HAInstanceState.class);
                if(v_instanceStateA != null) {
                    try {
                        f.setAccessible(true);
                        // Null fields are skipped, so their key is absent on restore and the
                        // containsKey check there leaves them at their initial value. Field.get
                        // boxes primitive fields, so those are never null and are always written.
                        if(f.get(this) == null) {
                            continue;
                        }
                        switch (v_instanceStateA.type()) {
                            case BUNDLE:
                                bundle.putBundle(v_instanceStateA.name(), (Bundle)f.get(this));
                                break;
                            case BOOLEAN:
                                bundle.putBoolean(v_instanceStateA.name(), f.getBoolean(this));
                                break;
                            case BOOLEAN_ARRAY: {
                                Object v_obj = f.get(this);
                                if (v_obj == null || !v_obj.getClass().isArray()) {
                                    return;
                                }
                                // The typed java.lang.reflect.Array getters copy element by
                                // element. They accept any primitive array whose elements widen to
                                // the target element type.
                                int len = Array.getLength(v_obj);
                                boolean[] v_a = new boolean[len];
                                for (int i = 0; i < len; i++) {
                                    v_a[i] = Array.getBoolean(v_obj, i);
                                }
                                bundle.putBooleanArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case BYTE:
                                bundle.putByte(v_instanceStateA.name(), f.getByte(this));
                                break;
                            case BYTE_ARRAY:{
                                Object v_obj = f.get(this);
                                if (v_obj == null || !v_obj.getClass().isArray()) {
                                    return;
                                }

                                int len = Array.getLength(v_obj);
                                byte[] v_a = new byte[len];
                                for(int i=0;i<len;i++){
                                    v_a[i]=Array.getByte(v_obj, i);
                                }
                                bundle.putByteArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case CHAR:
                                bundle.putChar(v_instanceStateA.name(), f.getChar(this));
                                break;
                            case CHAR_ARRAY: {
                                Object v_obj = f.get(this);
                                if (v_obj == null || !v_obj.getClass().isArray()) {
                                    return;
                                }
                                int len = Array.getLength(v_obj);
                                char[] v_a = new char[len];
                                for (int i = 0; i < len; i++) {
                                    v_a[i] = Array.getChar(v_obj, i);
                                }
                                bundle.putCharArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case DOUBLE:
                                bundle.putDouble(v_instanceStateA.name(), f.getDouble(this));
                                break;
                            case DOUBLE_ARRAY: {
                                Object v_obj = f.get(this);
                                if (v_obj == null || !v_obj.getClass().isArray()) {
                                    return;
                                }

                                int len = Array.getLength(v_obj);
                                double[] v_a = new double[len];
                                for (int i = 0; i < len; i++) {
                                    v_a[i] = Array.getDouble(v_obj, i);
                                }
                                bundle.putDoubleArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case FLOAT:
                                bundle.putFloat(v_instanceStateA.name(), f.getFloat(this));
                                break;
                            case FLOAT_ARRAY:{
                                Object v_obj = f.get(this);
                                if (v_obj == null || !v_obj.getClass().isArray()) {
                                    return;
                                }
                                int len = Array.getLength(v_obj);
                                float[] v_a = new float[len];
                                for (int i = 0; i < len; i++) {
                                    v_a[i] = Array.getFloat(v_obj, i);
                                }
                                bundle.putFloatArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case INT:
                                bundle.putInt(v_instanceStateA.name(), f.getInt(this));
                                break;
                            case INT_ARRAY: {
                                Object v_obj = f.get(this);
                                if(v_obj == null || !v_obj.getClass().isArray()){
                                    return;
                                }
                                // For example, a byte[] {1, 2} field marked INT_ARRAY passes the
                                // isArray check, Array.getInt widens each byte, and the bundle
                                // receives int[] {1, 2}.
                                int len = Array.getLength(v_obj);
                                int[] v_a=new int[len];
                                for(int i=0;i<len;i++){
                                    v_a[i]=Array.getInt(v_obj,i);
                                }
                                bundle.putIntArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case LONG:
                                bundle.putLong(v_instanceStateA.name(), f.getLong(this));
                                break;
                            case LONG_ARRAY: {
                                Object v_obj = f.get(this);
                                if (v_obj == null || !v_obj.getClass().isArray()) {
                                    return;
                                }
                                int len = Array.getLength(v_obj);
                                long[] v_a = new long[len];
                                for (int i = 0; i < len; i++) {
                                    v_a[i] = Array.getLong(v_obj, i);
                                }
                                bundle.putLongArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case SHORT:
                                bundle.putShort(v_instanceStateA.name(), f.getShort(this));
                                break;
                            case SHOR_ARRAY: {
                                Object v_obj = f.get(this);
                                if(v_obj == null || !v_obj.getClass().isArray()){
                                    return;
                                }
                                int len = Array.getLength(v_obj);
                                short[] v_a = new short[len];
                                for(int i=0;i<len;i++){
                                    v_a[i]=Array.getShort(v_obj, i);
                                }
                                bundle.putShortArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case STRING:
                                // toString lets any non-null object be stored as a STRING. On
                                // restore the field must accept a String value, or f.set throws
                                // and the exception is printed.
                                bundle.putString(v_instanceStateA.name(), f.get(this).toString());
                                break;
                            case STRING_ARRAY: {
                                Object v_obj = f.get(this);
                                if (v_obj == null || !v_obj.getClass().isArray()) {
                                    return;
                                }
                                int len = Array.getLength(v_obj);
                                String[] v_a = new String[len];
                                for (int i = 0; i < len; i++) {
                                    // Elements are converted one by one with toString, and null
                                    // elements stay null. So an Object[] {7, null} is stored as
                                    // String[] {"7", null}.
                                    v_a[i] = Array.get(v_obj, i) == null ? null : Array.get(v_obj, i).toString();
                                }
                                bundle.putStringArray(v_instanceStateA.name(), v_a);
                            }
                                break;
                            case JSONOBJECT:
                                JSONObject v_obj = (JSONObject)f.get(this);
                                // JSON fields are saved in text form, so handleCreate and
                                // handleRestoreInstanceState can rebuild them through the string
                                // constructor.
                                bundle.putString(v_instanceStateA.name(), v_obj.toString());
                                break;
                            case JSONARRAY:
                                JSONArray v_jsonArray = (JSONArray)f.get(this);
                                bundle.putString(v_instanceStateA.name(), v_jsonArray.toString());
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void handleSetContentView() {
        View v = getView();
        if(v != null) {
            setContentView(v);
        }else {
            HALayout v_layout = getClass().getAnnotation(HALayout.class);
            if(v_layout != null) {
                // This goes through the overridden setContentView(int), which is what triggers
                // handleViews for the layout path.
                setContentView(v_layout.layout());
            }
        }
    }

    protected View getView() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null){
            // Only the new intent's extras are applied. Keys missing from it leave earlier values
            // in place, and getIntent() still returns the launch intent because setIntent is not
            // called here.
            handleCreate(intent.getExtras());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // GlobalDataHelper is restored before the annotated fields, the same order onCreate uses.
        GlobalDataHelper.getInstance().onRestoreInstanceState(savedInstanceState);
        handleRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GlobalDataHelper writes into the same outState as the annotated fields, so the
        // annotation name() keys share one key space with whatever GlobalDataHelper stores.
        GlobalDataHelper.getInstance().onSaveInstanceState(outState);
        handleSaveInstanceState(outState);
    }

}

/*
 * Turns annotations on a subclass's fields and class into runtime wiring, so subclasses declare
 * what they need and this base activity fills it in by reflection. In onCreate the saved state is
 * restored into fields first, then the layout from the class annotation is set, which through the
 * overridden setContentView injects views, listeners, input filters and system services. After
 * that, intent extras are copied into fields. The same field copying runs again on onNewIntent and
 * onRestoreInstanceState, and onSaveInstanceState writes the instance-state fields back out. The
 * activity also registers itself as a handler listener while resumed.
 */
package com.torterio.androidcore;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInputFilter;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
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

/**
 * Base activity that fills annotated fields with views, listeners, system
 * services, intent extras and saved instance state.
 */
public class BaseFragmentActivity extends FragmentActivity implements HandlerHelper.HandlerListener
{

	/**
	 * The order here matters: the title feature must be requested before any content is set, and
	 * saved fields are restored before the layout is inflated. Extras are applied after the views
	 * exist, so extra values win over restored ones for fields carrying both annotations.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Android rejects requestWindowFeature once content has been added, so this has to stay
		// ahead of handleSetContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Shared global data is restored before this activity's own fields, so later steps in
		// onCreate can already read it.
		GlobalDataHelper.getInstance().onRestoreInstanceState(savedInstanceState);

		handleRestoreInstanceState(savedInstanceState);

		handleSetContentView();

		handleCreate(getIntent().getExtras());

		// Registration is paired with removal in onPause and onDestroy and repeated in onResume,
		// so messages reach this activity mostly while it is in the foreground.
		HandlerHelper.getInstance().addHandleListener(this);
	}

	@Override
	protected void onPause()
	{
		HandlerHelper.getInstance().removeHandleListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		HandlerHelper.getInstance().removeHandleListener(this);
	}

	@Override
	protected void onResume()
	{
		HandlerHelper.getInstance().addHandleListener(this);
		super.onResume();
	}

	/**
	 * All three setContentView overloads run handleViews after the real inflation, so annotated
	 * views are injected whether the layout comes from HALayout or from a subclass calling
	 * setContentView itself.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		handleViews();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		handleViews();
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		handleViews();
	}

	/**
	 * Empty default so subclasses only override it when they want HandlerHelper messages; the
	 * mainThread flag is passed through unchanged from the caller.
	 */
	@Override
	public void handleMessage(Message msg, boolean mainThread)
	{

	}

	/**
	 * Only one class level is scanned: the runtime class's own fields, or the direct superclass's
	 * fields if the runtime class declares none. Fields further up the hierarchy are never
	 * injected here.
	 */
	private void handleViews()
	{
		Field[] fields = getClass().getDeclaredFields();
		if (fields == null || fields.length == 0)
		{
			fields = getClass().getSuperclass().getDeclaredFields();
		}

		for (Field f : fields)
		{
			// Opened once here so each handler below can read and write private fields without
			// calling setAccessible again.
			f.setAccessible(true);

			// inject view by annotation
			handleFindView(f);

			// set listener by annotation
			handleSetViewListener(f);

			// add filter to edittext
			handleEditeTextFilter(f);

			// inject systemservice by annotation
			handleSystemService(f);
		}
	}

	/**
	 * Fills a field with a system service picked by the field's declared type; a field whose type
	 * matches none of the branches is left untouched.
	 */
	private void handleSystemService(Field field)
	{
		HASystemService annotation = field.getAnnotation(HASystemService.class);
		if (annotation != null)
		{
			try
			{
				// Unlike the exact checks below, this also matches any supertype of WindowManager,
				// so a field declared as ViewManager or even Object receives the window service.
				if (field.getType().isAssignableFrom(WindowManager.class))
				{
					field.set(this, getSystemService(WINDOW_SERVICE));
				}
				else if (field.getType() == ActivityManager.class)
				{
					field.set(this, getSystemService(ACTIVITY_SERVICE));
				}
				else if (field.getType() == AlarmManager.class)
				{
					field.set(this, getSystemService(ALARM_SERVICE));
				}
				else if (field.getType() == AudioManager.class)
				{
					field.set(this, getSystemService(AUDIO_SERVICE));
				}
				else if (field.getType() == DownloadManager.class)
				{
					field.set(this, getSystemService(DOWNLOAD_SERVICE));
				}
				else if (field.getType() == NotificationManager.class)
				{
					field.set(this, getSystemService(NOTIFICATION_SERVICE));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The type check is exact, so a field declared as an EditText subclass is skipped. setFilters
	 * replaces any filters already on the view, such as a length limit from the layout, with the
	 * single decimal filter built from beforeZero and afterZero.
	 */
	private void handleEditeTextFilter(Field field)
	{
		HAInputFilter annotation = field.getAnnotation(HAInputFilter.class);
		if (annotation != null && field.getType() == EditText.class)
		{
			try
			{
				// If no view was injected into this field, the value is null and the resulting
				// exception is printed and ignored.
				EditText editText = (EditText) field.get(this);
				editText.setFilters(new InputFilter[]{ new DecimalDigitsInputFilter(annotation.beforeZero(), annotation.afterZero()) });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the view by the annotated Id; when the layout has no such view the field keeps its
	 * current value instead of being set to null.
	 */
	private void handleFindView(Field f)
	{
		HAFindView annotation = f.getAnnotation(HAFindView.class);
		if (annotation != null)
		{
			View v = findViewById(annotation.Id());
			if (v != null)
			{
				try
				{
					f.set(this, v);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Injects the view like handleFindView and then wires listeners. Each entry i in listeners is
	 * paired with entry i in listenersClass, and the resolved method is invoked on the view with
	 * this activity as its only argument, so the activity must implement the matching listener
	 * type.
	 */
	private void handleSetViewListener(Field f)
	{
		HASetListener annotation = f.getAnnotation(HASetListener.class);
		if (annotation != null)
		{
			View v = findViewById(annotation.Id());
			if (v != null)
			{
				try
				{
					f.set(this, v);

					String[] listeners = annotation.listeners();
					// Returning here is fine because the field has already been set; an annotation
					// with no listener names acts purely as a view lookup.
					if (listeners == null || listeners.length == 0)
					{
						return;
					}
					for (int i = 0; i < listeners.length; i++)
					{
						// If listenersClass is shorter than listeners, the index throws; the catch
						// then stops wiring any later listeners for this field.
						Method method = CommHelper.getMethod(v.getClass(), listeners[i], annotation.listenersClass()[i]);
						if (method != null)
						{
							method.invoke(v, this);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies intent extras into fields annotated with HABundle, keyed by the annotation name. Keys
	 * missing from the bundle are skipped, so those fields keep whatever value they already had. A
	 * null bundle, meaning an intent without extras, changes nothing.
	 */
	private void handleCreate(Bundle bundle)
	{
		if (bundle == null)
		{
			return;
		}

		List<Field> list = new ArrayList<Field>();
		// CommHelper fills the list, so which classes are searched for fields is decided there,
		// not by the getDeclaredFields scans used elsewhere in this class.
		CommHelper.getField(list, this.getClass());
		for (Field f : list)
		{
			HABundle annotation = CommHelper.getAnnotation(f, HABundle.class);
			if (annotation != null)
			{
				if (!bundle.containsKey(annotation.name()))
				{
					continue;
				}

				try
				{
					f.setAccessible(true);
					// The declared type must match the field: the primitive setters throw for a
					// field of another type, and that one field is then skipped with a printed
					// trace.
					switch (annotation.type())
					{
						case BUNDLE:
							f.set(this, bundle.getBundle(annotation.name()));
							break;
						case BOOLEAN:
							f.setBoolean(this, bundle.getBoolean(annotation.name(), false));
							break;
						case BOOLEAN_ARRAY:
							f.set(this, bundle.getBooleanArray(annotation.name()));
							break;
						case BYTE:
							f.setByte(this, bundle.getByte(annotation.name()));
							break;
						case BYTE_ARRAY:
							f.set(this, bundle.getByteArray(annotation.name()));
							break;
						case CHAR:
							f.setChar(this, bundle.getChar(annotation.name()));
							break;
						case CHAR_ARRAY:
							f.set(this, bundle.getCharArray(annotation.name()));
							break;
						case DOUBLE:
							f.setDouble(this, bundle.getDouble(annotation.name()));
							break;
						case DOUBLE_ARRAY:
							f.set(this, bundle.getDoubleArray(annotation.name()));
							break;
						case FLOAT:
							f.setFloat(this, bundle.getFloat(annotation.name()));
							break;
						case FLOAT_ARRAY:
							f.set(this, bundle.getFloatArray(annotation.name()));
							break;
						case INT:
							f.setInt(this, bundle.getInt(annotation.name()));
							break;
						case INT_ARRAY:
							f.set(this, bundle.getIntArray(annotation.name()));
							break;
						case LONG:
							f.setLong(this, bundle.getLong(annotation.name()));
							break;
						case LONG_ARRAY:
							f.set(this, bundle.getLongArray(annotation.name()));
							break;
						case SHORT:
							f.setShort(this, bundle.getShort(annotation.name()));
							break;
						case SHOR_ARRAY:
							f.set(this, bundle.getShortArray(annotation.name()));
							break;
						case STRING:
							f.set(this, bundle.getString(annotation.name()));
							break;
						case STRING_ARRAY:
							f.set(this, bundle.getStringArray(annotation.name()));
							break;
						// JSON values travel as plain strings in the bundle and are parsed into a
						// new object here. This mirrors handleSaveInstanceState, which stores them
						// with toString.
						case JSONOBJECT:
							f.set(this, new JSONObject(bundle.getString(annotation.name())));
							break;
						case JSONARRAY:
							f.set(this, new JSONArray(bundle.getString(annotation.name())));
							break;
						default:
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same mapping as handleCreate, but driven by HAInstanceState and reading only the runtime
	 * class's own declared fields, with no superclass fallback. That makes it symmetric with
	 * handleSaveInstanceState, which scans the same fields.
	 */
	private void handleRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			Field[] fields = getClass().getDeclaredFields();
			for (Field f : fields)
			{
				HAInstanceState annotation = f.getAnnotation(HAInstanceState.class);
				if (annotation != null)
				{
					// A missing key leaves the field's initialiser value in place, so fields added
					// since the state was saved still start from their defaults.
					if (!savedInstanceState.containsKey(annotation.name()))
					{
						continue;
					}

					try
					{
						f.setAccessible(true);
						switch (annotation.type())
						{
							case BUNDLE:
								f.set(this, savedInstanceState.getBundle(annotation.name()));
								break;
							case BOOLEAN:
								f.setBoolean(this, savedInstanceState.getBoolean(annotation.name(), false));
								break;
							case BOOLEAN_ARRAY:
								f.set(this, savedInstanceState.getBooleanArray(annotation.name()));
								break;
							case BYTE:
								f.setByte(this, savedInstanceState.getByte(annotation.name()));
								break;
							case BYTE_ARRAY:
								f.set(this, savedInstanceState.getByteArray(annotation.name()));
								break;
							case CHAR:
								f.setChar(this, savedInstanceState.getChar(annotation.name()));
								break;
							case CHAR_ARRAY:
								f.set(this, savedInstanceState.getCharArray(annotation.name()));
								break;
							case DOUBLE:
								f.setDouble(this, savedInstanceState.getDouble(annotation.name()));
								break;
							case DOUBLE_ARRAY:
								f.set(this, savedInstanceState.getDoubleArray(annotation.name()));
								break;
							case FLOAT:
								f.setFloat(this, savedInstanceState.getFloat(annotation.name()));
								break;
							case FLOAT_ARRAY:
								f.set(this, savedInstanceState.getFloatArray(annotation.name()));
								break;
							case INT:
								f.setInt(this, savedInstanceState.getInt(annotation.name()));
								break;
							case INT_ARRAY:
								f.set(this, savedInstanceState.getIntArray(annotation.name()));
								break;
							case LONG:
								f.setLong(this, savedInstanceState.getLong(annotation.name()));
								break;
							case LONG_ARRAY:
								f.set(this, savedInstanceState.getLongArray(annotation.name()));
								break;
							case SHORT:
								f.setShort(this, savedInstanceState.getShort(annotation.name()));
								break;
							case SHOR_ARRAY:
								f.set(this, savedInstanceState.getShortArray(annotation.name()));
								break;
							case STRING:
								f.set(this, savedInstanceState.getString(annotation.name()));
								break;
							case STRING_ARRAY:
								f.set(this, savedInstanceState.getStringArray(annotation.name()));
								break;
							case JSONOBJECT:
								f.set(this, new JSONObject(savedInstanceState.getString(annotation.name())));
								break;
							case JSONARRAY:
								f.set(this, new JSONArray(savedInstanceState.getString(annotation.name())));
								break;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes each HAInstanceState field into the bundle under its annotation name, so
	 * handleRestoreInstanceState can read it back with the same name and type.
	 */
	private void handleSaveInstanceState(Bundle outState)
	{
		if (outState != null)
		{
			Field[] fields = getClass().getDeclaredFields();
			for (Field f : fields)
			{
				HAInstanceState annotation = f.getAnnotation(HAInstanceState.class);
				if (annotation != null)
				{
					try
					{
						f.setAccessible(true);
						switch (annotation.type())
						{
							case BUNDLE:
								outState.putBundle(annotation.name(), (Bundle) f.get(this));
								break;
							case BOOLEAN:
								outState.putBoolean(annotation.name(), f.getBoolean(this));
								break;
							case BOOLEAN_ARRAY:
								// Array cases copy element by element into a fresh primitive array
								// through java.lang.reflect.Array. A null or non-array value hits
								// continue, which skips to the next field and writes no key, so on
								// restore the field keeps its default.
								Object booleanObj = f.get(this);
								if (booleanObj != null && booleanObj.getClass().isArray())
								{
									int len = Array.getLength(booleanObj);
									boolean[] value = new boolean[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getBoolean(booleanObj, i);
									}
									outState.putBooleanArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case BYTE:
								outState.putByte(annotation.name(), f.getByte(this));
								break;
							case BYTE_ARRAY:
								Object byteObj = f.get(this);
								if (byteObj != null && byteObj.getClass().isArray())
								{
									int len = Array.getLength(byteObj);
									byte[] value = new byte[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getByte(byteObj, i);
									}
									outState.putByteArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case CHAR:
								outState.putChar(annotation.name(), f.getChar(this));
								break;
							case CHAR_ARRAY:
								Object charObj = f.get(this);
								if (charObj != null && charObj.getClass().isArray())
								{
									int len = Array.getLength(charObj);
									char[] value = new char[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getChar(charObj, i);
									}
									outState.putCharArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case DOUBLE:
								outState.putDouble(annotation.name(), f.getDouble(this));
								break;
							case DOUBLE_ARRAY:
								Object doubleObj = f.get(this);
								if (doubleObj != null && doubleObj.getClass().isArray())
								{
									int len = Array.getLength(doubleObj);
									double[] value = new double[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getDouble(doubleObj, i);
									}
									outState.putDoubleArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case FLOAT:
								outState.putFloat(annotation.name(), f.getFloat(this));
								break;
							case FLOAT_ARRAY:
								Object floatObj = f.get(this);
								if (floatObj != null && floatObj.getClass().isArray())
								{
									int len = Array.getLength(floatObj);
									float[] value = new float[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getFloat(floatObj, i);
									}
									outState.putFloatArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case INT:
								outState.putInt(annotation.name(), f.getInt(this));
								break;
							case INT_ARRAY:
								Object intObj = f.get(this);
								if (intObj != null && intObj.getClass().isArray())
								{
									int len = Array.getLength(intObj);
									int[] value = new int[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getInt(intObj, i);
									}
									outState.putIntArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case LONG:
								outState.putLong(annotation.name(), f.getLong(this));
								break;
							case LONG_ARRAY:
								Object longObj = f.get(this);
								if (longObj != null && longObj.getClass().isArray())
								{
									int len = Array.getLength(longObj);
									long[] value = new long[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getLong(longObj, i);
									}
									outState.putLongArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case SHORT:
								outState.putShort(annotation.name(), f.getShort(this));
								break;
							case SHOR_ARRAY:
								Object shortObj = f.get(this);
								if (shortObj != null && shortObj.getClass().isArray())
								{
									int len = Array.getLength(shortObj);
									short[] value = new short[len];
									for (int i = 0; i < len; i++)
									{
										value[i] = Array.getShort(shortObj, i);
									}
									outState.putShortArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case STRING:
								// Calling toString means a null string field throws; the catch
								// logs it and no key is written for that field.
								outState.putString(annotation.name(), f.get(this).toString());
								break;
							case STRING_ARRAY:
								Object StringObj = f.get(this);
								if (StringObj != null && StringObj.getClass().isArray())
								{
									int len = Array.getLength(StringObj);
									String[] value = new String[len];
									for (int i = 0; i < len; i++)
									{
										// Each element goes through toString, so a single null
										// element aborts the whole array for this field and no key
										// is stored.
										value[i] = Array.get(StringObj, i).toString();
									}
									outState.putStringArray(annotation.name(), value);
								}
								else
								{
									continue;
								}
								break;
							case JSONOBJECT:
								// A null JSON field throws at toString and is skipped, just like a
								// null string.
								JSONObject jsonObj = (JSONObject) f.get(this);
								outState.putString(annotation.name(), jsonObj.toString());
								break;
							case JSONARRAY:
								JSONArray jsonArray = (JSONArray) f.get(this);
								outState.putString(annotation.name(), jsonArray.toString());
								break;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads HALayout from the runtime class and routes through this class's own setContentView
	 * override, so injection runs as part of inflation. Without the annotation, nothing is
	 * inflated here and the subclass must set content itself.
	 */
	private void handleSetContentView()
	{
		HALayout annotation = this.getClass().getAnnotation(HALayout.class);
		if (annotation != null)
		{
			this.setContentView(annotation.layout());
		}
	}

	/**
	 * Fresh extras from a reused activity overwrite the matching HABundle fields; keys absent from
	 * the new intent leave the earlier values intact.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent != null)
		{
			handleCreate(intent.getExtras());
		}
	}

	/**
	 * The framework calls this after onStart, so annotated fields and global data are restored a
	 * second time. Any change made to them between onCreate and onStart is replaced by the saved
	 * values.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		GlobalDataHelper.getInstance().onRestoreInstanceState(savedInstanceState);
		handleRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Global data is saved before the activity's own fields, matching the restore order used in
	 * onCreate and onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		GlobalDataHelper.getInstance().onSaveInstanceState(outState);
		handleSaveInstanceState(outState);
	}
}

package com.jalbenex.app.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

/**
 * Date picker dialog in spinner mode (holo theme), so that callers can find the picker in the
 * window and hide its day spinner.
 */
public class CustomerDatePickerDialog extends DatePickerDialog {

	@SuppressWarnings("deprecation")
	public CustomerDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		// THEME_HOLO_LIGHT is passed explicitly, so the dialog does not use the app's default
		// dialog theme.
		super(context, AlertDialog.THEME_HOLO_LIGHT, callBack, year, monthOfYear, dayOfMonth);
	}

	/** The first DatePicker under group, depth first; null when there is none. */
	public DatePicker findDatePicker(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v_child = group.getChildAt(i);
			// A match is returned before any recursion, so a DatePicker's own children are never
			// searched.
			if (v_child instanceof DatePicker) {
				return (DatePicker) v_child;
			}
			if (v_child instanceof ViewGroup) {
				DatePicker v_picker = findDatePicker((ViewGroup) v_child);
				if (v_picker != null) {
					return v_picker;
				}
			}
		}
		return null;
	}
}

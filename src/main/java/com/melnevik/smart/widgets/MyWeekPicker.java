/*
 * Lets the user pick weekdays as a 7-bit mask. In the constructor, bit i of originalValidity
 * checks cb_dateList[i]; on ok, the checked boxes are packed back into the same bit positions and
 * passed, with the identify tag, to OnWeekDaySetListener. Two group boxes, workday and weekend,
 * copy their own state to their member days when clicked, and day clicks update the group boxes in
 * turn. The constructor replays the click logic for two day boxes so that both group boxes match
 * the initial mask before the dialog is shown.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnevik.config.FontsManager;
import com.melnevik.smarthome1.R;

public class MyWeekPicker extends Dialog implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	OnWeekDaySetListener _listener = null;
	// 这是拟合的，注意调用时判断条件
	CheckBox cb_dateList[] = new CheckBox[7];
	CheckBox cb_workDay = null;
	CheckBox cb_weekend = null;
	private TextView tv_ok = null;
	private TextView tv_cancel = null;
	/**
	 * Opaque caller tag returned unchanged in onDateSet.
	 */
	private int identify = 0;

	public MyWeekPicker(Context context, int identify, int originalValidity) {
		super(context, R.style.pickerdialog);
		this.identify = identify;
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_validity, null);
		cb_dateList[1] = (CheckBox) view
				.findViewById(R.id.zone_validity_week_1);
		cb_dateList[2] = (CheckBox) view
				.findViewById(R.id.zone_validity_week_2);
		cb_dateList[3] = (CheckBox) view
				.findViewById(R.id.zone_validity_week_3);
		cb_dateList[4] = (CheckBox) view
				.findViewById(R.id.zone_validity_week_4);
		cb_dateList[5] = (CheckBox) view
				.findViewById(R.id.zone_validity_week_5);
		cb_dateList[6] = (CheckBox) view
				.findViewById(R.id.zone_validity_week_6);
		cb_dateList[0] = (CheckBox) view
				.findViewById(R.id.zone_validity_week_7);
		cb_workDay = (CheckBox) view.findViewById(R.id.zone_validity_work);
		cb_weekend = (CheckBox) view.findViewById(R.id.zone_validity_weekend);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_ok = (TextView) view.findViewById(R.id.tv_ok);

		for (int i = 0; i < 7; i++) {
			// Example: originalValidity 0x41 sets bits 0 and 6, so only index 0 (week_7) and index
			// 6 (week_6) start checked.
			cb_dateList[i].setChecked(((originalValidity >> i) & 0x01) == 0x01);
			cb_dateList[i].setOnClickListener(this);
			cb_dateList[i].setTypeface(FontsManager.getMyriadPro());

		}

		cb_workDay.setOnClickListener(this);
		cb_weekend.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		// Index 0 runs the weekend branch and index 1 runs the workday branch, so both group boxes
		// are set to match the mask loaded above.
		onClick(cb_dateList[0]);
		onClick(cb_dateList[1]);
		this.setContentView(view);
	}

	public void setWeekDaySetListener(OnWeekDaySetListener listener) {
		this._listener = listener;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		int count = 0;
		switch (id) {
		case R.id.zone_validity_week_1:
		case R.id.zone_validity_week_6: {
			if (cb_dateList[0].isChecked() && cb_dateList[6].isChecked()) {
				cb_workDay.setChecked(true);
			} else {
				cb_workDay.setChecked(false);
			}
			break;
		}

		case R.id.zone_validity_week_2:
		case R.id.zone_validity_week_3:
		case R.id.zone_validity_week_4:
		case R.id.zone_validity_week_5:
		case R.id.zone_validity_week_7:
			if (cb_workDay.isChecked()) {
				if (!isChecked) {
					cb_workDay.setChecked(false);
				}
			} else {
				for (int i = 1; i < 6; i++) {
					if (cb_dateList[i].isChecked()) {
						count++;
					}
				}
				if (count == 5) {
					cb_workDay.setChecked(true);
				}
			}
			break;

		case R.id.zone_validity_work:
			for (int i = 0; i < 5; i++) {
				cb_dateList[i].setChecked(isChecked);
			}
			break;
		case R.id.zone_validity_weekend:
			for (int i = 5; i < 7; i++) {
				cb_dateList[i].setChecked(isChecked);

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.zone_validity_week_6:
		case R.id.zone_validity_week_7: {
			// The weekend box is checked exactly when both index 0 and index 6 are checked.
			if (cb_dateList[0].isChecked() && cb_dateList[6].isChecked()) {
				cb_weekend.setChecked(true);
			} else {
				cb_weekend.setChecked(false);
			}
			break;
		}

		case R.id.zone_validity_week_2:
		case R.id.zone_validity_week_3:
		case R.id.zone_validity_week_4:
		case R.id.zone_validity_week_5:
		case R.id.zone_validity_week_1:
			int count = 0;
			// 由控件ID偏移换算出在cb_dateList中的下标
			int pos = view.getId() - 2131165836;
			// A checked workday box is cleared as soon as one member day is unchecked. Otherwise
			// it becomes checked once all five of indices 1 to 5 are checked, e.g. count reaches 5
			// after the last of them is ticked.
			if (cb_workDay.isChecked()) {
				if (!cb_dateList[pos].isChecked()) {
					cb_workDay.setChecked(false);
				}
			} else {
				for (int i = 1; i < 6; i++) {
					if (cb_dateList[i].isChecked()) {
						count++;
					}
				}
				if (count == 5) {
					cb_workDay.setChecked(true);
				}
			}
			break;

		case R.id.zone_validity_work:
			// Copies the workday box state to indices 1 to 5, leaving index 0 and index 6
			// untouched.
			for (int i = 1; i < 6; i++) {
				cb_dateList[i].setChecked(cb_workDay.isChecked());
			}
			break;
		case R.id.zone_validity_weekend:
			// The weekend group covers index 0 and index 6.
			cb_dateList[0].setChecked(cb_weekend.isChecked());
			cb_dateList[6].setChecked(cb_weekend.isChecked());
			break;
		case R.id.tv_cancel:
			dismiss();
			break;
		case R.id.tv_ok:
			int date = 0;
			for (int i = 0; i < 7; i++) {
				// Example: with only indices 1 to 5 checked, bits 1 to 5 are set, so date is
				// 2+4+8+16+32 = 62 (0x3E).
				date |= cb_dateList[i].isChecked() ? (0x01 << i) : 0;
			}
			if (this._listener != null) {
				_listener.onDateSet(identify, date);
			}
			// The listener runs before dismiss; cancel closes the dialog without a callback.
			dismiss();
			break;
		default:
			break;
		}
	}

	public interface OnWeekDaySetListener {
		void onDateSet(int identify, int date);
	}
}

/*
 * Lists timed alarm entries and lets the user edit them in place. Each row shows time1 and time2,
 * stored as minutes since midnight and shown as HH:MM, the weekday text for flag, and a checkbox
 * tied to bit 0x80 of flag. Tapping a time opens a DoubleNumberPicker and tapping the row opens a
 * MyWeekPicker. The clicked position is saved in curModifyIndex so the callbacks onDoubleNumberSet
 * and onDateSet know which entry to change before notifyDataSetChanged redraws. All edits change
 * the list given to setData, which getData returns.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.widgets.MyWeekPicker;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smarthome1.R;

import java.util.List;

public class AutoArmDisarmListViewAdapter extends BaseAdapter implements
		View.OnClickListener, DoubleNumberPicker.IDoubleNumberPickerListener,
		MyWeekPicker.OnWeekDaySetListener,
		CompoundButton.OnCheckedChangeListener {
	LayoutInflater mInflater;
	List<AlarmCenterConfig.Timeralm> timerAlarms = null;
	/**
	 * Set on every click or checkbox change and read by the picker callbacks, so only the most
	 * recent edit target is remembered.
	 */
	private int curModifyIndex;

	Context context = null;
	/**
	 * Passed to each picker and echoed back in its callback to tell which field the chosen value
	 * belongs to.
	 */
	private final int IDENTIFY_ID_TIME1 = 0;
	private final int IDENTIFY_ID_TIME2 = 1;
	private final int IDENTIFY_ID_DATE = 3;

	public AutoArmDisarmListViewAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setData(List<AlarmCenterConfig.Timeralm> timerAlarms) {
		this.timerAlarms = timerAlarms;
	}

	public List<AlarmCenterConfig.Timeralm> getData() {
		return timerAlarms;
	}

	public int getCount() {
		return timerAlarms == null ? 0 : timerAlarms.size();
	}

	public Object getItem(int index) {
		return timerAlarms == null ? null : timerAlarms.get(index);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		RelativeLayout itemView = null;

		if (convertView != null) {
			itemView = (RelativeLayout) convertView;
		} else {
			itemView = (RelativeLayout) this.mInflater.inflate(
					R.layout.autoarm_item, null);
		}
		TextView tvTime1 = (TextView) itemView.findViewById(R.id.tv_time1);
		TextView tvTime2 = (TextView) itemView.findViewById(R.id.tv_time2);
		LinearLayout llTime1 = (LinearLayout) itemView.findViewById(R.id.ll_time1);
		LinearLayout llTime2 = (LinearLayout) itemView.findViewById(R.id.ll_time2);
		TextView tvInweek = (TextView) itemView.findViewById(R.id.tv_dateinweek);
		CheckBox cb_autoarm=(CheckBox)itemView.findViewById(R.id.cb_autoarm);
		// Positions are re-tagged on every bind because recycled rows move between positions; the
		// click and check handlers read them back.
		llTime1.setTag(position);
		llTime2.setTag(position);
		cb_autoarm.setTag(position);
		itemView.setTag(position);
		llTime1.setOnClickListener(this);
		llTime2.setOnClickListener(this);
		itemView.setOnClickListener(this);
		// Example: time1 = 545 gives t1 = 9 and f1 = 5, shown as "09:05"; 1230 shows "20:30".
		int t1 = timerAlarms.get(position).time1 / 60;
		int f1 = timerAlarms.get(position).time1 % 60;
		int t2 = timerAlarms.get(position).time2 / 60;
		int f2 = timerAlarms.get(position).time2 % 60;

		tvTime1.setText(""
				+ (t1 > 9 ? (t1 % 24) : ("0" + t1))
				+ ":"
				+ (f1 > 9 ? (f1 % 60) : ("0" + f1)));

		tvTime2.setText(""
				+ (t2 > 9 ? (t2 % 24) : ("0" + t2))
				+ ":"
				+ (f2 > 9 ? (f2 % 60) : ("0" + f2)));
		
		tvInweek.setText(TsvUtil.getStringFromDateFlag(timerAlarms.get(position).flag));
		cb_autoarm.setChecked(((timerAlarms.get(position).flag&0x80)!=0)?true:false) ;
		// setChecked runs before the listener is re-attached. On a recycled row the old listener
		// is this same adapter and the tag already holds the new position, so any callback writes
		// back the bit just read.
		cb_autoarm.setOnCheckedChangeListener(this);
		
		return itemView;
	}

	@Override
	public void onClick(View view) {
		int id=view.getId();
		switch (id) {
		case R.id.ll_time1:
			TextView tvTime1 = (TextView) view
					.findViewById(R.id.tv_time1);
			// The current time is parsed back from the row's text to seed the picker, whose ranges
			// are 0–23 hours and 0–59 minutes.
			String time1Parts[] = tvTime1.getText().toString().split(":");
			int h = Integer.parseInt(time1Parts[0]);
			int m = Integer.parseInt(time1Parts[1]);

			curModifyIndex = (Integer) view.getTag();
			DoubleNumberPicker myTimePicker = new DoubleNumberPicker(context,
					IDENTIFY_ID_TIME1, 0, 23, h, 0, 59, m);
			myTimePicker.setNumberPickerListener(this);
			myTimePicker.show();
			break;
		case R.id.ll_time2:
			TextView tvTime2 = (TextView) view
					.findViewById(R.id.tv_time2);
			String time2Parts[] = tvTime2.getText().toString().split(":");
			int h2 = Integer.parseInt(time2Parts[0]);
			int m2 = Integer.parseInt(time2Parts[1]);
			curModifyIndex = (Integer) view.getTag();
			DoubleNumberPicker myTimePicker2 = new DoubleNumberPicker(context,
					IDENTIFY_ID_TIME2, 0, 23, h2, 0, 59, m2);
			myTimePicker2.setNumberPickerListener(this);
			myTimePicker2.show();
			break;

		// Row taps arrive here when the row root's id is rl_autoarm; the week picker starts from
		// the entry's current flag.
		case R.id.rl_autoarm:
			curModifyIndex = (Integer) view.getTag();
			MyWeekPicker weekPicker = new MyWeekPicker(context, IDENTIFY_ID_DATE, timerAlarms
					.get(curModifyIndex).flag);
			weekPicker.setWeekDaySetListener(this);
			weekPicker.show();
			break;
		}
	}

	@Override
	public void onDoubleNumberSet(int identifyID, final int h, final int m) {
		switch (identifyID) {
		case IDENTIFY_ID_TIME1:
			// Stored as minutes since midnight, for example 7 h 30 m becomes 450.
			timerAlarms.get(curModifyIndex).time1 = h * 60 + m;
			notifyDataSetChanged();
			break;
		case IDENTIFY_ID_TIME2:
			timerAlarms.get(curModifyIndex).time2 = h * 60 + m;
			notifyDataSetChanged();
			break;
		}

	}

	@Override
	public void onDateSet(int identifyID, int flag) {
		if (identifyID == IDENTIFY_ID_DATE) {

			// Keeps bit 0x80 and replaces the other bits with the picker's value: an old value of
			// 0x85 with a picked 0x03 gives 0x83.
			timerAlarms.get(curModifyIndex).flag = (timerAlarms.get(curModifyIndex).flag & 0x80) | flag;
			notifyDataSetChanged();
		}

	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
		// Only bit 0x80 changes. There is no redraw, since the checkbox already shows the new
		// state.
		curModifyIndex = (Integer) buttonView.getTag();		
		if(isChecked)			
			timerAlarms.get(curModifyIndex).flag |=0x80;
		else
			timerAlarms.get(curModifyIndex).flag &= ~0x80;
	}
}

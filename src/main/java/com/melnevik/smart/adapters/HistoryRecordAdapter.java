/*
 * Turns history records into rows that show the weekday and time, the month and day, and the event
 * text. Records come either from setData, which refreshes the list at once, or from setDataEx,
 * which builds them from raw logs by asking Alarmservice for each message. setDataEx does not call
 * notifyDataSetChanged, so the caller must refresh the list afterwards. getView hides any row
 * whose record is marked not to be displayed.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.HistoryLog;
import com.melnevik.smart.data.HistoryRecord;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordAdapter extends BaseAdapter {
	List<HistoryRecord> data = null;
	LayoutInflater mInflater;

	public HistoryRecordAdapter(Context context) {
		super();
		mInflater = LayoutInflater.from(context);
				
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		if (data == null || data.size() <= position) {
			return null;
		}
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyAppContext appctx = MyAppContext.getInstance();
		Resources res = appctx.getResources();
		

		 
		// A weekday value of 1 selects R.string.sun and 7 selects R.string.sat.
		int daysString[]={
				R.string.sun,
				R.string.mon,
				R.string.tue,
				R.string.wed,
				R.string.thu,
				R.string.fri,
				R.string.sat
				
		};
		// getItem returns null past the end of the list, so only positions below getCount can be
		// bound.
		HistoryRecord rc = (HistoryRecord) getItem(position);
		
		// A recycled row is reused as it is; a new one is inflated only when none is passed in.
		LinearLayout ll = (LinearLayout) convertView;
		if (convertView == null) {
			ll = (LinearLayout) mInflater.inflate(R.layout.history_listitem,null);
		}

		TextView timeView = (TextView) ll.findViewById(R.id.tv_historytime);
		TextView dateView = (TextView) ll.findViewById(R.id.tv_historydate);
		TextView descView = (TextView) ll.findViewById(R.id.tv_eventdesc);
		timeView.setText(Utils.getFormatTime(rc.timeSince1970));

		int year = Utils.getYear(rc.timeSince1970);
		int month = Utils.getMonth(rc.timeSince1970);

		int day = Utils.getDay(rc.timeSince1970);
		

		int dayInWeek= Utils.getDayInWeek(rc.timeSince1970);
		
		String timestr = Utils.getHourMinute(rc.timeSince1970);
		// Indexed directly by the value from Utils.getMonth, so a month of 0 selects January and
		// 11 selects December.
		int monthsString[]={
			R.string.January,
			R.string.February,
			R.string.March,
			R.string.April,
			R.string.May,
			R.string.June,
			R.string.July,
			R.string.Augest,
			R.string.September,
			R.string.October,
			R.string.November,
			R.string.December,
		};
		// day of week is 1-based
		String timeViewStr = year < 1980 ? "??" : res.getString(daysString[dayInWeek - 1])
				+ "\r\n" + timestr;
		
		// Replaces the formatted time set above with the weekday and hour-minute string; for a
		// timestamp whose year is before 1980 both views show "??" and the name tables are not
		// read.
		timeView.setText(timeViewStr);
		String dateViewStr = year < 1980 ? "??" : res.getString(monthsString[month]) + "\r\n"
				+ (day);
		
		dateView.setText(dateViewStr);
		
		timeView.setTextColor(res.getColor(R.color.color_white));
		descView.setTextColor(res.getColor(R.color.color_white));
		descView.setText(rc.record);
		if (rc.isDisplay == false) {
			// not display
			ll.setVisibility(View.GONE);
		} else {
			// Hidden rows collapse with GONE, so they take no space, but they are still counted by
			// getCount.
			ll.setVisibility(View.VISIBLE);	// a recycled row may have been hidden
		}

		return ll;
	}

	public void setData(List<HistoryRecord> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	
	public void setDataEx(List<HistoryLog> array,String fmPass)
	{
		// Builds a new list instead of editing the old one, so a list passed earlier through
		// setData is left as it was.
		this.data = new ArrayList<HistoryRecord>();
		for(HistoryLog log:array)
		{
			// Each record is marked read and visible, and its text is built from the log's type,
			// its three parameters, the sensor name, the fmPass value and the log's resource
			// string.
			HistoryRecord item = new HistoryRecord();
			item.isRead = true;
			item.isDisplay = true;
			
			item.timeSince1970 = log.timeSince1970;
			item.record = Alarmservice.buildNotificationMessage(log.type, log.param1, log.param2,
					log.param3, log.sensorName, fmPass,log.resStr);
			
			// skip type 2 logs whose param1 is 7 or 8
			if( log.type == 2 ){
				if( log.param1 == 7 ||
						log.param1 == 8 )
				{
					item.isDisplay = false;
					continue;
				}
			}

			// add new
			this.data.add(item);
		}
	}
	
}

/*
 * Shows the current node's history log as a paged list, fetching records from the device 16 at a
 * time with command 200 and a 1-based start and end number. Each reply is parsed in
 * onSendCmdAnswer and appended to logList, and marks the end once the parser reports that all
 * records are loaded. A message then lets onHandleMessage refresh the adapter and finish the
 * list's load. Reaching the end of the list triggers onLoad, which asks for the next page after
 * the records already held.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melnevik.smart.adapters.HistoryRecordAdapter;
import com.melnevik.smart.data.HistoryLog;
import com.melnevik.smart.data.HistoryRecord;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserHistoryLog;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements MyListView.OnLoadListener, MyListView.OnRefreshListener, View.OnClickListener{

	TextView tv_backtolast = null;
	MyListView lv_history = null;
	HistoryRecordAdapter adapter = null;
	List<HistoryRecord> recordList = new LinkedList<HistoryRecord>();
	List<HistoryLog> logList = new ArrayList<HistoryLog>();
	private static final int PAGE_SIZE = 16;
	private String mdeviceName = null;
	/**
	 * Set once the device reports no more records, or when there is no current node; after that
	 * onLoad requests nothing.
	 */
	private boolean mIsDownLoadAll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);
		((MyAppContext) this.getApplication()).setCurrentActivity(this);
		
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		lv_history = (MyListView)findViewById(R.id.lv_history);
		adapter = new HistoryRecordAdapter(this);
		lv_history.setAdapter(adapter);
		
		lv_history.setOnLoadListener(this);
		// Pull-to-refresh is off; only loading more at the end is used.
		lv_history.setRefreshEnable(false);
		lv_history.setPageSize(PAGE_SIZE);
		
		tv_backtolast.setOnClickListener(this);
		
		if(MyAppContext.getInstance().getCurrentNode() == null)
		{
			// With no node nothing is fetched, and the first load only reports that all data is
			// loaded.
			mIsDownLoadAll = true;
			return;
		}
		mdeviceName = MyAppContext.getInstance().getCurrentNode().getDeviceName();
		Log.i("historyactivity", String.valueOf(mdeviceName));
		if( mdeviceName != null ){
			// The first page asks for records 1 to 16.
			getHistoryFromDev(1,PAGE_SIZE);
		}
		
	}
	
	private void getHistoryFromDev(int startNo, int endNo){
		sendXmlCmd(200, 200, 
					JsonParserHistoryLog
					.buildAskHistory(200, startNo, endNo));
	}
	
	private void showDataFromDevice(){
		adapter.setDataEx(logList, mdeviceName);
		adapter.notifyDataSetChanged();
		if(mIsDownLoadAll){
			// Reports a result size of 0 to the list once everything is downloaded.
			lv_history.setResultSize(0);
		}
		lv_history.onLoadComplete();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onRefresh() {
		lv_history.onRefreshComplete();
	}
	
	@Override
	public void onLoad() {
		if(mIsDownLoadAll){
			Log.i("historyactivity", "historyactivity load all");
			MyAppContext.makeToast(R.string.toast_all_data_load);
			lv_history.setResultSize(0);
			lv_history.onLoadComplete();
			return;
		}
		
		int totalsize = logList.size();
		// The next page starts after the records held; with 32 loaded it asks for 33 to 48.
		int startNo = totalsize + 1;		
		getHistoryFromDev(startNo, startNo+PAGE_SIZE-1);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.backtolast){
			finish();
		}
	}

	@Override
	public void onSendCmdAnswer(int errorcode, String guid, String extraData,
			short AGWcmd, short ConnMngrCmd) {
		Message msg = new Message();
		// The command code doubles as the message code, so onHandleMessage acts only on 200.
		msg.what = AGWcmd;
		msg.arg1 = errorcode;
		Log.i("onSendCmdAnswer", "errorcode="+errorcode+" extraData="+extraData);
		if( errorcode == 0 && extraData != null){
			if(AGWcmd == 200){
				JsonParserHistoryLog parser = new JsonParserHistoryLog();
				try {
					List<HistoryLog> tmpList = parser.getLogList(extraData);
					if(parser.isDownloadAll())
						mIsDownLoadAll = true;
					if(tmpList != null)
						logList.addAll(tmpList);
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure is reported as -1, so the list only finishes its load
					// without redrawing.
					msg.arg1 = -1;
				}
				
			}
			handler.sendMessage(msg);
		}else{
			handler.sendMessage(msg);
		}
	}
	
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 200:
			if( msg.arg1 == 0 ){
				showDataFromDevice();
			}else{
				lv_history.onLoadComplete();
			}

			break;
		}
	}
}

/*
 * Shows an alert dialog as soon as it is constructed and swaps its window content for an inflated
 * layout holding a list and a back text view. setAdapter then sizes the wrapping layouts, installs
 * the adapter and registers this object for both row clicks and long presses. Rows are not handled
 * here: each tap or long press is forwarded, by the row id cast to int, to the CallbackUtil
 * singleton. The back view dismisses the dialog. Because show() runs in the constructor, the
 * dialog is already visible before any adapter is set.
 */
package com.melnevik.smart.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.smart.utils.CallbackUtil;
import com.melnevik.smarthome1.R;

/**
 * 此类为自定义，通用的，包含一项ListView的选择框
 * 此类的ListView的ListItem可添加点击和长按事件，但同一个ListItem长按后不会再触发点击
 */

public class MyAlertDialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener{
	
	/**
	 * Created and shown in the constructor; dismiss() is the only call this class makes on it
	 * afterwards.
	 */
	private AlertDialog dialog;
	private ListView listView;
	private TextView backtolast;

	private CallbackUtil mBridge;
	private LinearLayout mainDlgLinearLayout, listLinearLayout;//需要设置宽高

	void log(String message) {
		Log.i("MyAlertDialog", message);
	}
	
	public MyAlertDialog(Context context) {
		dialog = new AlertDialog.Builder(context).create();
		// The window content is set only after show(), because AlertDialog installs its own layout
		// when it is first created and would replace a content view set earlier.
		dialog.show();
		View v = LayoutInflater.from(context).inflate( R.layout.my_alertdialog_layout, null);
		dialog.getWindow().setContentView(v);
		listView = (ListView)v.findViewById(R.id.mylist);
		mainDlgLinearLayout = (LinearLayout)v.findViewById(R.id.mainDlgLinearLayout);
		listLinearLayout = (LinearLayout)v.findViewById(R.id.listLinearLayout);
		backtolast = (TextView)v.findViewById(R.id.backtolast);
		backtolast.setOnClickListener(this);
	}
	
	/**
	 * Forces both wrapping layouts to WRAP_CONTENT in width and height before attaching the
	 * adapter. It returns this, so it can be chained straight after the constructor.
	 */
	public MyAlertDialog setAdapter(ListAdapter adapter){
		ViewGroup.LayoutParams mainParams = mainDlgLinearLayout.getLayoutParams();
		mainParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mainParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mainDlgLinearLayout.setLayoutParams(mainParams);
		
		ViewGroup.LayoutParams listParams = listLinearLayout.getLayoutParams();
		listParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		listParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		listLinearLayout.setLayoutParams(listParams);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, not the position, selects the callback; they match only when the adapter's
		// getItemId returns the position.
		mBridge = CallbackUtil.getInstance();
		mBridge.invokeMethod((int)id);

	}
	/** 
     * 关闭对话框 
     */  
	public void dismiss() {
		dialog.dismiss();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		mBridge = CallbackUtil.getInstance();
		mBridge.invokeLongPressMethod((int)id);
		return true;//为true时长按结束后不会再触发短按事件
	}
	@Override
	public void onClick(View v) {
		// Only the back view registers this listener, so any other id is ignored.
		if(v.getId() == R.id.backtolast)
		{
			this.dismiss();
		}
	}



}

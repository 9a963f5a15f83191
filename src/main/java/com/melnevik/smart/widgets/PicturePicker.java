/*
 * A bottom-anchored, full-width grid dialog of pictures described by a list of maps. The data
 * constructor stores the context, the data and an identify tag; onCreate inflates the layout,
 * sizes the window and builds the grid adapter. PicturePickerAdapter reports item clicks back to
 * this class, which forwards the position and identify, together with this dialog, to
 * IonItemClickedListener. Closing the dialog after a pick is left to the listener; the cancel text
 * closes it directly.
 */
package com.melnevik.smart.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.melnevik.smart.adapters.PicturePickerAdapter;
import com.melnevik.smarthome1.R;

import java.util.List;
import java.util.Map;

public class PicturePicker extends AlertDialog implements View.OnClickListener,
		PicturePickerAdapter.IOnItemClickListener {

	private GridView gridView;
	private TextView tv_cancel = null;
	private int identify = 0;

	public static interface IonItemClickedListener {
		void onItemClicked(AlertDialog dialog, int position, int identify);

	}

	/**
	 * Each map supplies the values for one grid cell under the keys listed in updateView.
	 */
	List<? extends Map<String, Object>> datas = null;
	private IonItemClickedListener _listener = null;
	Context context;

	/**
	 * updateView relies on the context and datas that only the data constructor sets; this
	 * constructor and the cancelable one leave both null.
	 */
	public PicturePicker(Context context, int theme) {
		super(context, theme);
	}

	public PicturePicker(Context context,
			List<? extends Map<String, Object>> datas, int identify) {
		super(context, R.style.pickerdialog);
		this.context = context;
		this.datas = datas;
		this.identify = identify;
	}

	public PicturePicker(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public void setOnItemClickListener(IonItemClickedListener listener) {
		_listener = listener;
	}

	/**
	 * The window attributes are applied after setContentView, and the adapter is built only once
	 * the grid view can be found.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturepicker_layout);
		tv_cancel = (TextView) this.findViewById(R.id.picture_picker_cancel);
		gridView = (GridView) this.findViewById(R.id.picture_picker_gridview);
		tv_cancel.setOnClickListener(this);

		Window window = getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();

		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		lp.gravity = Gravity.BOTTOM;// 如果是居上就是Gravity.TOP，或者Gravity.CENTER

		window.setAttributes(lp);
		updateView();
	}

	/**
	 * The keys map to view ids by position: the value under picture_picker_imv fills
	 * R.id.picture_picker_imv, and the same pairing applies to the choose image and the text.
	 */
	private void updateView() {
		PicturePickerAdapter adapter = new PicturePickerAdapter(context,
				datas,
				R.layout.picturepicker_item,
				new String[] { "picture_picker_imv",
						"picture_picker_choose_imv", "picture_picker_tv" },
				new int[] { R.id.picture_picker_imv,
						R.id.picture_picker_choose_imv,
						R.id.picture_picker_tv });
		
		gridView.setAdapter(adapter);
		adapter.setItemClickListener(this);
		gridView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture_picker_cancel:
			this.dismiss();
			break;
		}
	}

	@Override
	public void onItemClicked(int position, View view) {
		// The dialog itself is passed along so the listener can dismiss it; without a listener, a
		// click does nothing.
		if(_listener!= null)
			_listener.onItemClicked(this, position, identify);
	}

}

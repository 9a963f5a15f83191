/*
 * Shows a list of picture maps in a grid through PicturePickerAdapter and passes item clicks and
 * long clicks on to outside listeners, adding this fragment and its identify value so one listener
 * can tell several pickers apart. Data can be set before or after the view exists: onCreateView
 * builds the adapter if non-empty data is already present, and setData with a context rebuilds it
 * at once when the grid is there.
 */
package com.melnevik.smart.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melnevik.smart.adapters.PicturePickerAdapter;
import com.melnevik.smarthome1.R;

import java.util.List;
import java.util.Map;

public class PicturePickerFragment extends Fragment implements PicturePickerAdapter.IOnItemClickListener, PicturePickerAdapter.IOnItemLongClickListener{
	
	Context context = null;
	LayoutInflater mInflater;
	View picturePicker_layout = null;
	GridView gridView = null;
	List<? extends Map<String, Object>> datas = null;
	private int identify=0;
	
	/**
	 * Only stores the list; unlike the three-argument overload it does not refresh the grid.
	 */
	public void setData(List<? extends Map<String, Object>> datas){
		this.datas = datas;
	}
	public List<? extends Map<String, Object>> getData() {
		return datas;
	}
	
	public void setData(Context context, List<? extends Map<String, Object>> datas, int identify){
		this.context = context;
		this.datas = datas;
		this.identify=identify;
		if(gridView != null){
			updateView();
		}
	}
	
	
	public interface  IonItemClickedListener{
		void onItemClicked(Fragment fragment, int position, int identify);
	}
	public interface IonItemLongClickListener{
		void onItemLongClicked(Fragment fragment, int position, int identify);
	}
	private IonItemClickedListener clickListener=null;
	private IonItemLongClickListener longClickListener=null;
	public void setOnItemClickListener(IonItemClickedListener listener){
		clickListener = listener;
	}
	public void setOnItemLongClickListener(IonItemLongClickListener listener){
		longClickListener=listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults the context to the host activity; a later setData with a context replaces it.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		picturePicker_layout = mInflater.inflate(
				R.layout.picturepicker_fragment_layout, null);
		gridView = (GridView) picturePicker_layout
				.findViewById(R.id.picturepicker_gridView);
		if (datas != null && datas.size() > 0) {
			updateView();
		}
		return picturePicker_layout;
	}
	/**
	 * Builds a new adapter on each call, binding the three map keys to the three item view ids in
	 * order, so it needs gridView, context and datas to be set.
	 */
	public void updateView(){
		PicturePickerAdapter adapter = new PicturePickerAdapter(context,
				datas, R.layout.picturepicker_item, new String[] {
						"picture_picker_imv",
						"picture_picker_choose_imv",
						"picture_picker_tv" },
				new int[] { R.id.picture_picker_imv,
						R.id.picture_picker_choose_imv,
						R.id.picture_picker_tv });
		adapter.setViewMode(2);
		gridView.setAdapter(adapter);
		adapter.setItemClickListener(this);
		adapter.setItemLongClickListener(this);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClicked(int position, View v) {
		if(clickListener!=null)
			clickListener.onItemClicked(this,position,identify);
	}
	@Override
	public void onItemLongClicked(int position, View v) {
		if(longClickListener!=null)
			longClickListener.onItemLongClicked(this,position,identify);
		
	}
}

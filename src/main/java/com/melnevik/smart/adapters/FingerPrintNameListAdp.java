/*
 * Lists fingerprint entries as rows that show a zero-padded number and an editable name, with edit
 * and save buttons on each row. The caller supplies the list through setData and a listener
 * through setListener. getView binds each row and tags both buttons with the row position, and
 * onClick reads that tag to route the press. A save press copies the text in the row's name field
 * back into the list item before it tells the listener, so the caller's list is changed in place.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.smart.data.FingerPrintName;
import com.melnevik.smarthome1.R;

import java.util.List;

public class FingerPrintNameListAdp extends BaseAdapter implements View.OnClickListener{
	/**
	 * The caller's list is held by reference, and getCount reports 0 while it is null.
	 */
	List<FingerPrintName> data = null;
	LayoutInflater mInflater;
	boolean m_showSubmenu;
	IOnButtonClick listener = null;
	int editIndex = -1;
	public FingerPrintNameListAdp(Context context,boolean showSubmenu) {
		super();
		mInflater = LayoutInflater.from(context);
		m_showSubmenu=showSubmenu;
	}

	public FingerPrintNameListAdp setData(List<FingerPrintName> data) {
		this.data = data;
		return this;
	}
	
	public void setListener(IOnButtonClick listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return this.data == null ? 0 : this.data.size();
	}

	@Override
	public Object getItem(int position) {
		if(this.data == null || this.data.size() <= position){
			return null;
		}
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views and stores itself as the row's tag, so a recycled row is
	 * rebound without new findViewById lookups.
	 */
	class ViewHolder{
	    public ViewHolder(View view){
	    	 imv_showsubmenu = (ImageView)view.findViewById(R.id.imv_showsubmenu);
	    	 ed_fp_name = (TextView)view.findViewById(R.id.ed_fp_name);
	    	 tv_fp_index = (TextView)view.findViewById(R.id.tv_fp_index);
	    	 bt_edit = (Button)view.findViewById(R.id.bt_edit);
	    	 bt_save= (Button)view.findViewById(R.id.bt_save);
	    	 
	    	view.setTag(this);
	    }
	    ImageView imv_showsubmenu;
	    TextView ed_fp_name;
	    TextView tv_fp_index;
	    Button bt_edit;
	    Button bt_save;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.fingerprint_lock_item, null);
        	holder = new ViewHolder(convertView);   
        }else
        	holder = (ViewHolder)convertView.getTag();
        
        // The submenu icon follows the constructor flag and is set on every bind, because a
        // recycled row keeps whatever visibility it had before.
        if(m_showSubmenu)
        {
        	holder.imv_showsubmenu.setVisibility(View.VISIBLE);
        }else
        {
        	holder.imv_showsubmenu.setVisibility(View.GONE);
        }
        FingerPrintName fingerPrintName = data.get(position);
		holder.ed_fp_name.setText(fingerPrintName.name);
		holder.ed_fp_name.setTag(position);

		// Shows the stored index plus one, padded to three digits: index 0 becomes "001" and index
		// 41 becomes "042".
		holder.tv_fp_index.setText(String.format("%03d",fingerPrintName.index + 1));
		
	    // Rows are recycled, so the position tags are rewritten on each bind to point at the item
	    // now shown, and onClick reads them back.
	    holder.bt_edit.setTag(position);
	    holder.bt_edit.setOnClickListener(this);
	    
	    holder.bt_save.setTag(position);
	    holder.bt_save.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_edit:{
			int pos = (Integer)v.getTag();
			
			if(listener != null){
				listener.onEditClicked(pos);
			}
			
			break;
		}
		case R.id.bt_save:{
			int pos = (Integer)v.getTag();
			// The name field is found among the save button's siblings, so both views must share
			// the same direct parent in the row layout.
			ViewGroup parent = (ViewGroup)v.getParent();
			TextView edName = (TextView)parent.findViewById(R.id.ed_fp_name);
			// The edited text is stored in the list item itself before the listener hears of it,
			// so the listener gets the same string it will later find in the data.
			data.get(pos).name = edName.getText().toString();
			
			if(listener != null)
			{
				listener.onSaveClicked(pos,data.get(pos).name);
			}
			break;
		}
		default:
			break;
		}
	}
	
	public interface IOnButtonClick{
		void onEditClicked(int position);
		void onSaveClicked(int position,String name);
	}
}

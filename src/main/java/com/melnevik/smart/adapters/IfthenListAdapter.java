/*
 * Renders if-then rules as rows that describe a trigger and an action in one line of text, with an
 * icon for each side and a checkbox for whether the rule is on. setDataEx must supply the scene,
 * device and sensor lists along with the rules, because getView resolves each rule's ids by a
 * linear search of those lists; setData swaps only the rules. Action names and icon file names
 * come from MyAppContext.device_type_list. Checkbox clicks carry the row position and are reported
 * through IOnEnableChangedListener.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome1.R;

import java.util.List;

public class IfthenListAdapter  extends BaseAdapter implements View.OnClickListener{
	List<Ifthen> mdata = null;
	Context mcontext;
	LayoutInflater mInflater;

	// for translate
	List<Scene> msceneList;
	List<DeviceSensor> mdevList;
	List<DeviceSensor> msensorList;

	IOnEnableChangedListener listener = null;
	public IfthenListAdapter(Context context) {
		super();
		mcontext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Holds the row's child views and attaches itself as the row tag, so recycled rows skip the
	 * lookups.
	 */
	class ViewHolder{
	    public ViewHolder(View view){
	    	tv_content = (TextView)view.findViewById(R.id.tv_content);
	    	cb_ifthenenable = (CheckBox)view.findViewById(R.id.cb_ifthenenable);
	    	imv_iftype = (ImageView)view.findViewById(R.id.imv_iftype);
	    	imv_thentype = (ImageView)view.findViewById(R.id.imv_thentype);
	    	ll_ifthen_time = (LinearLayout)view.findViewById(R.id.ll_ifthen_time);
	    	ll_ifthen_date = (LinearLayout)view.findViewById(R.id.ll_ifthen_date);
	    	tv_timer = (TextView)view.findViewById(R.id.tv_timer);
	    	tv_date = (TextView)view.findViewById(R.id.tv_date);
	    	view.setTag(this);
	    }
	    TextView tv_content;
	    CheckBox cb_ifthenenable;
	    ImageView imv_iftype;
	    ImageView imv_thentype;
	    LinearLayout ll_ifthen_time;
	    LinearLayout ll_ifthen_date;
	    TextView tv_timer;
	    TextView tv_date;
	}
	
	public void setDataEx(
			List<Ifthen> mdata , 
			List<Scene> sceneList,
			List<DeviceSensor> devList,
			List<DeviceSensor> sensorList
			){
		this.mdata = mdata;
		this.msceneList = sceneList;
		this.mdevList = devList;
		this.msensorList = sensorList;
	}

	public void setData(List<Ifthen> mdata) {
		this.mdata = mdata;
	}
	
	
	public void setOnEnableChangedListener(IOnEnableChangedListener listener){
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return this.mdata == null ? 0 : this.mdata.size();
	}

	@Override
	public Object getItem(int position) {
		if(this.mdata == null || this.mdata.size() <= position){
			return null;
		}
		return this.mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.adapter_ifthen_item, null);
        	 holder = new ViewHolder(convertView);
        }else{
        	holder = (ViewHolder)convertView.getTag();
        }
        
        Ifthen ifthen = (Ifthen)getItem(position);
        
        // set if
        String content = "";
        Bitmap bmpImage = null;
        // ifType 2 is a timed trigger: the text starts with the string TsvUtil builds from
        // timerHour and timerMinute, the time and date rows are shown, and the date row spells out
        // timerFlag.
        if( ifthen.ifType == 2 )
        {
			String timehhmm = TsvUtil.transSecondToTimeStr(ifthen.timerHour, ifthen.timerMinute);
			content = timehhmm;
			
			 bmpImage = Utils.getImageFromAssetsFile("img/dev/timer.png");
			 
			 holder.ll_ifthen_date.setVisibility(View.VISIBLE);
			 holder.ll_ifthen_time.setVisibility(View.VISIBLE);
			 
			 holder.tv_timer.setText(timehhmm);
			 String logicDate = TsvUtil.getStringFromDateFlag(ifthen.timerFlag);
			 
			 holder.tv_date.setText(logicDate);
			 
			 holder.imv_iftype.setImageBitmap(bmpImage);
			 
        } else if( ifthen.ifType == 1 ){
        	
        	// ifType 1 is a sensor trigger: the text becomes the sensor name followed by the
        	// action name in parentheses, and the icon is the asset named for the sensor's type
        	// and subtype. If no sensor in msensorList has that index, the icon is cleared and the
        	// text stays empty.
        	DeviceSensor sensor = getSensor(ifthen.ifSensorId);
        	if(sensor != null){
        		String sensorName = sensor.name;
        		String actionName = getSensorActionName(sensor.type,sensor.subType,ifthen.ifData);
        		content = sensorName + " (" + actionName + ")";
        		bmpImage = Utils.getImageFromAssetsFile("img/dev/" + MyAppContext.device_type_list.getImgName(sensor.type,sensor.subType));
        		
        		holder.ll_ifthen_date.setVisibility(View.GONE);
				 holder.ll_ifthen_time.setVisibility(View.GONE);
				 
				 holder.imv_iftype.setImageBitmap(bmpImage);
        	} else {
        		holder.ll_ifthen_date.setVisibility(View.GONE);
        		holder.ll_ifthen_time.setVisibility(View.GONE);
        		holder.imv_iftype.setImageBitmap(null);
        	}
        }
        
        // thenType 2 runs a scene: its name and the excute string are appended after two spaces.
        // The scene icon is set even when no scene matches, and then no text is added.
        if(ifthen.thenType == 2 ){
        	Scene scene = getScene(ifthen.thenDevId);
        	if(scene != null){
        		String sceneName = scene.name;
        		content += "  " + sceneName;
        		String excuteName = mcontext.getString( R.string.excute);
        		
        		content += " " + excuteName;
        	}
        	bmpImage = Utils.getImageFromAssetsFile("img/dev/scene.png");
        	holder.imv_thentype.setImageBitmap(bmpImage);
        }else if( ifthen.thenType == 1 ){
        	
        	// thenType 1 drives a device: the text gets the device name and the command name in
        	// parentheses, so sensor S with action A and device D with command C gives "S (A)  D
        	// (C) ". The icon is set only when the device is found.
        	DeviceSensor device = this.getDevice(ifthen.thenDevId);
        	if(device != null){
        		//get name..
        		String deviceName = device.name;
        		content += "  " + deviceName;
        		//get cmd name..
        		String commandName  = getDeviceActionName(device.type,device.subType,ifthen.thenCmdId);
        		content += " (" + commandName + ") ";
        		
        		bmpImage = Utils.getImageFromAssetsFile("img/dev/" + MyAppContext.device_type_list.getImgName(device.type,device.subType));
           	 	holder.imv_thentype.setImageBitmap(bmpImage);
        	}
        }
        
        holder.tv_content.setText(content);
        
        // An enable value of 1 shows the box checked and any other value shows it unchecked. The
        // position tag is refreshed on every bind because rows are recycled.
        holder.cb_ifthenenable.setChecked(ifthen.enable == 1 ? true : false);
        holder.cb_ifthenenable.setTag(position);
        holder.cb_ifthenenable.setOnClickListener(this);
        
        return convertView;
	}
	
	/**
	 * Returns the first sensor whose index field equals the id, or null when none matches; the id
	 * is compared with index, not with the position in the list.
	 */
	private DeviceSensor getSensor(int sensorid){
		DeviceSensor sensor = null;
		for(DeviceSensor e:msensorList){
			if(sensorid == e.index){
				sensor = e;
				break;
			}
		}
		return sensor;
	}
	
	/**
	 * Same linear search as getSensor, run over the device list.
	 */
	private DeviceSensor getDevice(int deviceid){
		DeviceSensor device = null;
		for(DeviceSensor e:this.mdevList){
			if(deviceid == e.index){
				device = e;
				break;
			}
		}
		return device;
	}
	
	/**
	 * Same linear search, run over the scene list.
	 */
	private Scene getScene(int sceneid){
		Scene scene = null;
		for(Scene e:msceneList){
			if(sceneid == e.index){
				scene = e;
				break;
			}
		}
		
		return scene;
	}

	/**
	 * Device commands and sensor actions both resolve through the same device_type_list lookup,
	 * keyed by type, subtype and action code.
	 */
	private String getDeviceActionName(int type, int subtype,int action){
		return MyAppContext.device_type_list.getActionName(type, subtype, action);
		
	}

	private String getSensorActionName(int type, int subtype, int action){
		return MyAppContext.device_type_list.getActionName(type, subtype, action);
	}
	

	public interface IOnEnableChangedListener{
		void onEnableChanged(int position,boolean enabled);
	}
	
	

	@Override
	public void onClick(View v) {
		
		// A CheckBox has already toggled when its onClick runs, so isChecked gives the new state.
		// The adapter does not write that state back into the rule and leaves it to the listener.
		int pos = (Integer)v.getTag();
		CheckBox cb = (CheckBox)v;
		if(listener != null){
			listener.onEnableChanged(pos, cb.isChecked());
		}
	}
}

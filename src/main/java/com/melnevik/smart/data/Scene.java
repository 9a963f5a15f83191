/*
 * Models a scene as a name, an index and a list of device actions, with actionNum as the count
 * that serialization relies on. Scenes convert to and from a JSON array of name, index, count and
 * per-action arrays. addAction only appends, while both removal methods decrement actionNum, so
 * callers keep the count in step with the list.
 */
package com.melnevik.smart.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Scene implements Serializable {
	
	
	private static final long serialVersionUID = -4447504457439448551L;
	
	public int index=0;
	
	public String name = "";
	public int actionNum = 0;

	public List<SceneAction> actions= new LinkedList<SceneAction>();

	public void addAction(int devIndex, int nodeId, int action, int timeout, int timeoutCmdId) {
		
		actions.add(new SceneAction(devIndex,nodeId,action,timeout,timeoutCmdId));
		
	}

	public void removeAction(int devIndex, int action) {
		
		 // Removes only the first action that matches both device and key, then breaks at once, so
		 // the for-each loop never steps on after the list was changed.
		 for (SceneAction act :actions) {
			 if(act.deviceId==devIndex && act.keyId==action) {
				 actions.remove(act);
				 actionNum--;
				 break;
			 }
		 }
		 
	}
	
	public void removeDevice(int devIndex) {
		
		 // Only the first action for the device is removed, even if the device has several.
		 for (SceneAction act :actions) {
			 if(act.deviceId==devIndex ) {
				 actions.remove(act);
				 actionNum--;
				 break;
			 }
		 }
	}


	public void setIndex(int index_) {
		index = index_;
	}

	public int getIndex() {
		return index;
	}
	
	public void setName(String name_) {
		name = name_;
	}
	
	public void initStepsFromString(String body) throws JSONException {

		JSONArray fields = new JSONArray(body);

		name = fields.getString(0);


		index = fields.getInt(1);
		actionNum = fields.getInt(2);

		JSONArray actionArray = fields.getJSONArray(3);

		int i = 0;
		// Reads exactly actionNum entries and appends them to any actions already in the list.
		for (i = 0; i < actionNum;i++) {
			JSONArray actionEntry = actionArray.getJSONArray(i);
			int deviceId = actionEntry.getInt(0);
			int keyId = actionEntry.getInt(2);
			addAction(deviceId, actionEntry.getInt(1),  keyId, actionEntry.getInt(3), actionEntry.getInt(4));
		}

	}

	// name, index, action count, [[deviceId, nodeId, keyId, timeout, timeoutCmdId], ...]
	public String stepsToString() {
		JSONArray fields = new JSONArray();

		fields.put(name);

		fields.put(index);//索引
		fields.put(actionNum);

		JSONArray actionArray = new JSONArray();

		// actionNum must not exceed actions.size() or get throws IndexOutOfBoundsException; list
		// entries beyond actionNum are left out.
		for (int i = 0; i < actionNum;i++) {
			JSONArray actionEntry = new JSONArray();
			actionEntry.put(actions.get(i).deviceId);
			actionEntry.put(actions.get(i).nodeId);
			actionEntry.put(actions.get(i).keyId);
			actionEntry.put(actions.get(i).timeout);
			actionEntry.put(actions.get(i).timeoutCmdId);
			actionArray.put(actionEntry);
		}

		fields.put(actionArray);

		return fields.toString();
	}

	public String getName() {
		return name;
	}

	public String getCreateTime() {
		return null;
	}
}

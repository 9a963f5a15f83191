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
		
		SceneAction action_ = new SceneAction(devIndex,nodeId,action,timeout,timeoutCmdId);
		actions.add(action_);
		
	}

	public void removeAction(int devIndex, int action) {
		
		 // Removing inside a for-each is only safe because the loop breaks right after. Without
		 // the break, the next step throws ConcurrentModificationException. Only the first match
		 // is removed.
		 for (SceneAction act :actions) {
			 if(act.deviceId==devIndex && act.keyId==action) {
				 actions.remove(act);
				 actionNum--;
				 break;
			 }
		 }
		 
	}
	
	public void removeDevice(int devIndex) {
		
		 // Removes just the first action for this device; later actions for it stay.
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
	
	/**
	 * Appends to the existing actions without clearing them, so call this on a fresh Scene. Each
	 * entry is read as deviceId, nodeId, keyId, timeout, timeoutCmdId.
	 */
	public void initStepsFromString(String body) throws JSONException {

		JSONArray jstr = new JSONArray(body);

		name = jstr.getString(0);


		index = jstr.getInt(1);
		actionNum = jstr.getInt(2);

		JSONArray jarr1 = jstr.getJSONArray(3);

		int i = 0;
		// The loop runs to actionNum, not to the array length; a shorter array throws
		// JSONException.
		for (i = 0; i < actionNum;i++) {
			JSONArray jarr2 = jarr1.getJSONArray(i);
			int deviceId = jarr2.getInt(0);
			int keyId = jarr2.getInt(2);
			addAction(deviceId, jarr2.getInt(1),  keyId, jarr2.getInt(3), jarr2.getInt(4));
		}

	}

	// name, index, action count, [[deviceId, nodeId, keyId, timeout, timeoutCmdId], ...]
	public String stepsToString() {
		JSONArray jstr = new JSONArray();

		jstr.put(name);

		jstr.put(index);//索引
		jstr.put(actionNum);

		JSONArray jarr1 = new JSONArray();

		// Loops to actionNum, not actions.size(), so the two must match. A smaller list throws
		// IndexOutOfBoundsException, and a larger one is cut short.
		for (int i = 0; i < actionNum;i++) {
			JSONArray jarr2 = new JSONArray();
			jarr2.put(actions.get(i).deviceId);
			jarr2.put(actions.get(i).nodeId);
			jarr2.put(actions.get(i).keyId);
			jarr2.put(actions.get(i).timeout);
			jarr2.put(actions.get(i).timeoutCmdId);
			jarr1.put(jarr2);
		}

		jstr.put(jarr1);

		return jstr.toString();
	}

	public String getName() {
		return name;
	}

	public String getCreateTime() {
		return null;
	}
}

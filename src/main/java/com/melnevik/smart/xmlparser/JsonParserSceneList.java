/*
 * Parses paged scene lists from JSON replies into Scene objects with their actions, and builds the
 * command strings that list, add, update, fetch, run and delete scenes. A reply has the form [cmd,
 * [[total, start, count], scene1, ...]], and each scene is [name, index, actionCount, action1,
 * ...], with five numbers per action. The builders write scenes in that same per-scene shape.
 * Header values stay in fields that the getters read.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserSceneList {
	int sceneSumCount;
	int sceneStartIndex;
	int sceneCount;

	List<Scene> sceneList = new ArrayList<Scene>();

	/**
	 * Scenes are appended to this instance's list, which parserSceneActionList also fills, so
	 * repeat calls accumulate.
	 */
	public List<Scene> parserJson(String cmdinfo) throws Exception
	{
		Scene scene;
		
		JSONArray root = new JSONArray(cmdinfo);
		JSONArray subRoot = root.getJSONArray(1);
		JSONArray array = subRoot.getJSONArray(0);
		Log.i("json", cmdinfo);
		
		// The header numbers are overwritten on each parse but the list is not cleared, so
		// getCount reports only the latest page even when the list still holds scenes from earlier
		// pages.
		sceneSumCount = array.getInt(0);
		sceneStartIndex = array.getInt(1);
		sceneCount = array.getInt(2);
	
		// Scene i lies at position i+1, after the header.
		for (int i = 0; i < sceneCount; i++) {
			array = subRoot.getJSONArray(i+1);
			scene = new Scene();
			scene.name = array.getString(0);
			scene.index = array.getInt(1);
			scene.actionNum = array.getInt(2);
			// With actionNum 2, the actions come from positions 3 and 4. A scene entry shorter
			// than 3 + actionNum throws.
			for(int j =0; j < scene.actionNum; j++)
			{
				JSONArray array_action = array.getJSONArray(j+3);
				scene.addAction(array_action.getInt(0), array_action.getInt(1), array_action.getInt(2), array_action.getInt(3), array_action.getInt(4));
			}
			
	    	sceneList.add(scene);
		}
		
		return sceneList;
	}
	
	public List<Scene> getSceneList()
	{
		return sceneList;
	}

	public static String buildGetSceneListJson(int cmd_id,int startindex,int end)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(startindex);
		subRoot.put(end);	
		root.put(subRoot);
		
		return root.toString();
	}

	
	/**
	 * Always sends index 0 and takes the first number actions from actionList. A list with fewer
	 * than number entries throws IndexOutOfBoundsException.
	 */
	public static String buildAddScene(int cmd_id, int number, String name,List<SceneAction> actionList)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(name);
		subRoot.put(0);
		subRoot.put(number);
		for(int i =0; i< number; i++)
		{
			JSONArray jsArray = new JSONArray();
			jsArray.put(actionList.get(i).deviceId);
			jsArray.put(actionList.get(i).nodeId);
			jsArray.put(actionList.get(i).keyId);
			jsArray.put(actionList.get(i).timeout);
			jsArray.put(actionList.get(i).timeoutCmdId);
			subRoot.put(jsArray);
		}
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildDelScene(int cmd_id, Scene scene)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(scene.index);
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Uses actionNum rather than the size of the actions list, so the two must agree. A shorter
	 * list throws, and a longer one sends only the first actionNum actions.
	 */
	public static String buildSetSceneJson(int cmd_id, Scene scene)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(scene.name);
		subRoot.put(scene.index);
		subRoot.put(scene.actionNum);
		for(int i =0; i< scene.actionNum; i++)
		{
			JSONArray jsArray = new JSONArray();
			jsArray.put(scene.actions.get(i).deviceId);
			jsArray.put(scene.actions.get(i).nodeId);
			jsArray.put(scene.actions.get(i).keyId);
			jsArray.put(scene.actions.get(i).timeout);
			jsArray.put(scene.actions.get(i).timeoutCmdId);
			subRoot.put(jsArray);
		}
		root.put(subRoot);
		
		
		Log.i("json", "buildSetSceneJson:"+root.toString());

		return root.toString();
	}
	
	/**
	 * Produces the same shape as buildControlSceneJson and buildDelScene; only the command id
	 * tells them apart.
	 */
	public static String buildAskSingleScene(int cmd_id, int index)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildControlSceneJson(int cmd_id,int index)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Same layout and accumulation as parserJson, without logging the input.
	 */
	public List<Scene> parserSceneActionList(String cmdinfo) throws Exception
	{
		Scene scene;
		
		JSONArray root = new JSONArray(cmdinfo);
		JSONArray subRoot = root.getJSONArray(1);
		JSONArray array = subRoot.getJSONArray(0);
		
		sceneSumCount = array.getInt(0);
		sceneStartIndex = array.getInt(1);
		sceneCount = array.getInt(2);
	
		for (int i = 0; i < sceneCount; i++) {
			array = subRoot.getJSONArray(i+1);
			scene = new Scene();
			scene.name = array.getString(0);
			scene.index = array.getInt(1);
			scene.actionNum = array.getInt(2);
			for(int j =0; j < scene.actionNum; j++)
			{
				// actions follow name, index and action count
				JSONArray array_action = array.getJSONArray(j+3);
				scene.addAction(array_action.getInt(0), array_action.getInt(1), array_action.getInt(2), array_action.getInt(3), array_action.getInt(4));
			}
			
	    	sceneList.add(scene);
		}
		
		return sceneList;
	}
	
	public int getSumCount()
	{
		return sceneSumCount;
	}
	
	public int getStartIndex()
	{
		return sceneStartIndex;
	}
	
	public int getCount()
	{
		return sceneCount;
	}
}

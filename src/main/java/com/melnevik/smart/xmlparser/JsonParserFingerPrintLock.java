/*
 * Parses paged lists of fingerprint lock names and person names, and builds requests to list them
 * and to rename a lock or a person. Both parse methods expect a payload whose index 0 is a header
 * [total, start, count], followed by count rows of [index, name]. Both methods overwrite the same
 * header fields, and each returns a new list.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.FingerPrintLockPerson;
import com.melnevik.smart.data.FingerPrintName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserFingerPrintLock {

	/**
	 * Header of the most recent parse, from either parse method.
	 */
	private int sumNumber = 0;
	private int startNumber = 0;
	private int count = 0;


	/**
	 * For count 3, rows 1 to 3 are read. A reply with fewer rows than its header claims throws a
	 * JSONException.
	 */
	public List<FingerPrintName> getFPLockNameList(String message) throws Exception {
		List<FingerPrintName> fingerPrintNameList = new ArrayList<FingerPrintName>();
		Log.i("json", "getFPLockList "+message);
		JSONArray root = new JSONArray(message);
		JSONArray subRoot = root.getJSONArray(1);
		sumNumber = subRoot.getJSONArray(0).getInt(0);
		startNumber = subRoot.getJSONArray(0).getInt(1);
		count = subRoot.getJSONArray(0).getInt(2);
		for (int i = 1; i < count + 1; i++) {
			JSONArray subSubRoot = subRoot.getJSONArray(i);
			FingerPrintName fpname = new FingerPrintName();
			fpname.index=subSubRoot.getInt(0);
			fpname.name=subSubRoot.getString(1);
			fingerPrintNameList.add(fpname);
		}
		return fingerPrintNameList;
	} 

	/**
	 * Same row layout as getFPLockNameList but builds FingerPrintLockPerson objects; it also logs
	 * under the same message prefix.
	 */
	public List<FingerPrintLockPerson> getFPLockPersonNames(String message) throws Exception {
		List<FingerPrintLockPerson> fpLockPerson = new ArrayList<FingerPrintLockPerson>();
		Log.i("json", "getFPLockList "+message);
		JSONArray root = new JSONArray(message);
		JSONArray subRoot = root.getJSONArray(1);
		sumNumber = subRoot.getJSONArray(0).getInt(0);
		startNumber = subRoot.getJSONArray(0).getInt(1);
		count = subRoot.getJSONArray(0).getInt(2);
		for (int i = 1; i < count + 1; i++) {
			JSONArray subSubRoot = subRoot.getJSONArray(i);
			FingerPrintLockPerson person = new FingerPrintLockPerson();
			person.index=subSubRoot.getInt(0);
			person.name=subSubRoot.getString(1);
			fpLockPerson.add(person);
		}
		return fpLockPerson;
	}
	/**
	 * Page request [cmdNum, [start, count]].
	 */
	public static String buildAskFPList(int cmdNum, int start, int count) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(start);
		subRoot.put(count);
		root.put(subRoot);
		return root.toString();
	}  

	/**
	 * Rename request [cmdNum, [mainidx, name]].
	 */
	public static String buildSetFPLockName(int cmdNum, int mainidx, String name) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(mainidx);
		subRoot.put(name);
		root.put(subRoot);
		return root.toString();
	}

	/**
	 * Person list request [cmdNum, [mainidx, groupidx, count]], which getFPLockPersonNames
	 * answers.
	 */
	public static String buildGetFPLockPersonName(int cmdNum, int mainidx, int groupidx,int count) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(mainidx);
		subRoot.put(groupidx);
		subRoot.put(count);
		root.put(subRoot);
		return root.toString();
	}

	/**
	 * Person rename request [cmdNum, [mainidx, groupidx, name]].
	 */
	public static String buildSetFPLockPersonName(int cmdNum, int mainidx, int groupidx,String name) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(mainidx);
		subRoot.put(groupidx);
		subRoot.put(name);
		root.put(subRoot);
		return root.toString();
	}
}

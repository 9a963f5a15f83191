/*
 * Decodes an error reply [cmd, [reason, type, number]] into an OperationError; nCmd comes from the
 * top-level slot 0.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.OperationError;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonParserError {

	public static OperationError getErrMessage(String message)
			throws JSONException {
		OperationError operError = new OperationError();
		JSONArray root = new JSONArray(message);
		operError.nCmd = root.getInt(0);
		
		JSONArray subRoot = root.getJSONArray(1);
		
		operError.nReason = subRoot.getInt(0);
		operError.nType = subRoot.getInt(1);
		operError.nNumber = subRoot.getInt(2);
		return operError;
	}

}

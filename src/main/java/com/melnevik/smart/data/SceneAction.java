/*
 * Holds one scene step: the device and node to act on, the key to send, and a timeout with the
 * command used after it.
 */
package com.melnevik.smart.data;

import java.io.Serializable;

public class SceneAction implements Serializable {

	private static final long serialVersionUID = 8268313906652131381L;


	public static final int ACTION_OFF	= 0;
	public static final int ACTION_ON	= 1;

	public int deviceId = 0;
	public int nodeId = 0;
	public int keyId = 0;
	public int timeout = 0;
	public int timeoutCmdId = 0;


	public SceneAction(int deviceId_, int nodeId_, int action_, int timeout_,int timeoutKey_) {
		deviceId = deviceId_;
		keyId = action_;
		nodeId = nodeId_;
		timeout = timeout_;
		timeoutCmdId = timeoutKey_;
	}

	
	/**
	 * Here timeout stays 0 and the timeout command copies the action key.
	 */
	public SceneAction(int deviceId_, int nodeId_, int action_) {
		deviceId = deviceId_;
		keyId = action_;
		nodeId = nodeId_;
		timeoutCmdId = action_;
	}



	public int getDeviceId() {
		return deviceId;
	}

	public int getKeyId() {
		return keyId;
	}
}

/*
 * Downloads the sensor, device, scene and if-then lists from a host in pages, and replaces the
 * stored copies when the host's checksums differ from the saved ones. The constructor or
 * refreshCrc loads the saved checksums. syncAll or syncOneItem then marks the differing lists in
 * needupdateFlag, and start() runs the loop that asks for one page at a time. A one-permit
 * semaphore pairs each request with its answer: run waits on it before each request, and the
 * answer handler releases it after merging the page. When the last page of a list arrives, the
 * list and its new checksum are written to the database and the listener is told.
 */
package com.melnevik.tasks;

import android.content.Context;
import android.util.Log;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import tsvClient.pkg.clientJNI;

/**
 * Runs on its own thread, and while run is active it is also registered as the listener for
 * dispatched text answers.
 */
public class SyncDataFromHost extends Thread implements clientJNI.IDispatchTextAnswerListener{
	/**
	 * Type codes passed to the listener; syncOneItem sets no flag for TYPE_ROOM or for any other
	 * unknown code.
	 */
	public static final int TYPE_SENSOR = 1;
	public static final int TYPE_DEVICE = 2;
	public static final int TYPE_ROOM = 3;
	public static final int TYPE_SCENE = 4;
	public static final int TYPE_IFTTT = 5;
	
	/**
	 * Result codes given to onProcess when the sync ends; ERROR_FAIL means the failure count went
	 * past three.
	 */
	public static final int ERROR_NOERR = 0;
	public static final int ERROR_FAIL = 1;
	
	String muserId;
	Context mcontext;
	String mdeviceSn;
	/**
	 * Saved checksums by slot: 0 sensor, 1 device, 2 FINP, 3 scene, 4 if-then. Slot 2 is loaded,
	 * but no code here compares it.
	 */
	String mOldCrcs[] = new String[5];
	/**
	 * Checksums from the last syncAll call, in the same slot order. These are the values saved
	 * when a list finishes; syncOneItem does not set them.
	 */
	String mNewCrcs[] = new String[5];
	/**
	 * Bit set of lists still to fetch: 1 sensor, 2 device, 8 scene, 0x10 if-then. run loops until
	 * it is zero.
	 */
	int needupdateFlag = 0;
	int sumCount = 0;
	int curIndex = 0;
	int curCount = 0;
	int taskType = 0;

	/**
	 * The main lists collect pages across answers. Their size picks the next page's start index,
	 * and the finished list is what gets written. The tmp lists hold only the latest parsed page.
	 */
	List<DeviceSensor> devList = new ArrayList<DeviceSensor>();
	List<DeviceSensor> tmpdevlist = null;
	List<DeviceSensor> sensorList = new ArrayList<DeviceSensor>();
	List<DeviceSensor> tmpsensorlist = null;
	
	List<Ifthen> ifthenList = new ArrayList<Ifthen>();
	List<Ifthen> tmpifthenList = new ArrayList<Ifthen>();
	
	List<Scene> sceneList = new ArrayList<Scene>();
	List<Scene> tmpsceneList = new ArrayList<Scene>();
	/**
	 * Added to the start index to form the end index of each request.
	 */
	private final int PAGE_SIZE = 10;

	/**
	 * Counts both semaphore timeouts and failed or unparsable answers over the whole run and is
	 * never reset; run stops once it is greater than three.
	 */
	private int failCount = 0;
	/**
	 * Starts with one permit, so the first request goes out at once; each later pass waits for an
	 * answer to hand the permit back.
	 */
	Semaphore semp;
	private int errorCode = ERROR_NOERR;
	public interface IOnProcessedListener {
		/** 正在更新某类列表 */
		void isUpdatingFor(int type);
		/** 某个列表更新完 */
		void onUpdateFinish(int type, String crc, Object tmpResults);

		/** 过程开始(isUpdating为true)和结束(isUpdating为false)的回调，errorCode==ERROR_NOERR成功，否则为ERROR_FAIL */
		void onProcess(boolean isUpdating, int errorCode);
	}

	private IOnProcessedListener listener = null;

	/**
	 * Loads the saved checksums for this host and user so that syncAll can compare against them.
	 */
	public SyncDataFromHost(Context c, String deviceSn, String userId) {
		semp = new Semaphore(1);
		mcontext = c;
		muserId = userId;
		mdeviceSn = deviceSn;
		
		SqlFeatureValue sqlfv = new SqlFeatureValue(c, userId);
		mOldCrcs[0] = sqlfv.getValue(deviceSn, SqlFeatureValue.SENSOR_VALUE);
		mOldCrcs[1] = sqlfv.getValue(deviceSn, SqlFeatureValue.DEVICE_VALUE);
		mOldCrcs[2] = sqlfv.getValue(deviceSn, SqlFeatureValue.FINP_VALUE);
		mOldCrcs[3] = sqlfv.getValue(deviceSn, SqlFeatureValue.SCENE_VALUE);
		mOldCrcs[4] = sqlfv.getValue(deviceSn, SqlFeatureValue.IFTTT_VALUE);
	}
	
	/**
	 * Rereads the saved checksums. updateDatabaseCrc writes only to the database and leaves
	 * mOldCrcs as it was, so a reused object needs this before the next comparison.
	 */
	public void refreshCrc(){
		SqlFeatureValue sqlfv = new SqlFeatureValue(mcontext, muserId);
		mOldCrcs[0] = sqlfv.getValue(mdeviceSn, SqlFeatureValue.SENSOR_VALUE);
		mOldCrcs[1] = sqlfv.getValue(mdeviceSn, SqlFeatureValue.DEVICE_VALUE);
		mOldCrcs[2] = sqlfv.getValue(mdeviceSn, SqlFeatureValue.FINP_VALUE);
		mOldCrcs[3] = sqlfv.getValue(mdeviceSn, SqlFeatureValue.SCENE_VALUE);
		mOldCrcs[4] = sqlfv.getValue(mdeviceSn, SqlFeatureValue.IFTTT_VALUE);
	}
	
	/**
	 * Records the new checksums and flags each list whose new value is non-null and differs from
	 * the saved one; a null new value leaves that list alone. Returns whether any flag is set,
	 * including flags left from earlier calls. Example: device differs, scene matches, sensor and
	 * if-then are null, giving flag 2 and true.
	 */
	public boolean syncAll(String newTserviceCrc,String DeviceListCrc,String newFinpverCrc, String newScenelistCrc,String newIftttlistCrc){
			mNewCrcs[0] = newTserviceCrc;
			mNewCrcs[1] = DeviceListCrc;
			mNewCrcs[2] = newFinpverCrc;
			mNewCrcs[3] = newScenelistCrc;
			mNewCrcs[4] = newIftttlistCrc;
			
			Log.i("ifttt", "syncall new crcs=" + newTserviceCrc + " " + DeviceListCrc + " " + newScenelistCrc + " " + newIftttlistCrc);
			Log.i("ifttt", "syncall old crcs=" + mOldCrcs[0] + " " + mOldCrcs[1] + " " + mOldCrcs[3] + " " + mOldCrcs[4]);
			if (mNewCrcs[0] != null && !mNewCrcs[0].equals(mOldCrcs[0])) {
				needupdateFlag |= 1;
			}
			
			if(mNewCrcs[1] != null  && !mNewCrcs[1].equals(mOldCrcs[1])){
				needupdateFlag |= 2;
			}

			if (mNewCrcs[3] != null  && !mNewCrcs[3].equals(mOldCrcs[3])) {
				needupdateFlag |= 8;
			}
			if (mNewCrcs[4] != null  && !mNewCrcs[4].equals(mOldCrcs[4])) {
				needupdateFlag |= 0x10;
			}

			if(needupdateFlag != 0){
				return true;
			}else{
				return false;
			}
	}
	/**
	 * Flags a single list when newCrc differs from its saved checksum. newCrc must be non-null,
	 * since equals is called on it. The result reflects every pending flag, not just this type.
	 */
	public boolean syncOneItem(int todowhat,String newCrc){
		switch(todowhat){
		case TYPE_SENSOR:
			if (!newCrc.equals(mOldCrcs[0])) {
				needupdateFlag |= 1;
			}
			break;
		case TYPE_DEVICE:
			if(!newCrc.equals(mOldCrcs[1])){
				needupdateFlag |= 2;
			}
			break;
		case TYPE_IFTTT:
			if (!newCrc.equals(mOldCrcs[4])) {
				needupdateFlag |= 0x10;
			}
			break;
		case TYPE_SCENE:
			if (!newCrc.equals(mOldCrcs[3])) {
				needupdateFlag |= 8;
			}
			break;
		}
		if(needupdateFlag != 0){
			return true;
		}else{
			return false;
		}
	}

	public void setOnProcessedListener(IOnProcessedListener l) {
		listener = l;
	}

	/**
	 * Reports the start, then repeats one pass per page: wait up to 8 seconds for the permit, stop
	 * with ERROR_FAIL once failures are greater than three, and request the next page of the
	 * highest-priority flagged list. The dispatch listener is added before the first request and
	 * removed before the final onProcess call.
	 */
	@Override
	public void run() {

		boolean acquired = false;
		int startIndex = 0;
		int endIndex = 0;

		if (listener != null) {
			listener.onProcess(true, 0);
		}
		clientJNI.addDispatchTextAnswerListener(this);
		while (needupdateFlag != 0) {

			// Any exception in a pass, including an interrupt during the wait, is swallowed and
			// the loop goes on.
			try {
				// A timeout counts as a failure but does not skip the request below; because the
				// list size is unchanged, the same page is asked for again.
				acquired = semp.tryAcquire(1, 8, TimeUnit.SECONDS);
				if (!acquired) {
					failCount++;
				}

				if (failCount > 3) {
					errorCode = SyncDataFromHost.ERROR_FAIL;
					break;
				}
				Log.i("ifttt", "needupdateFlag=" + needupdateFlag);
				// Only one list is requested per pass, in the order device, sensor, scene,
				// if-then, so a later type starts only after the earlier flags are cleared.
				if ((needupdateFlag & 2) != 0) {
					// Pages are 1-based. With 0 items stored the request is 1 to 11; after a page
					// of 10 it is 11 to 21.
					startIndex = devList.size() + 1;
					endIndex = startIndex + PAGE_SIZE;
					if (listener != null) {
						listener.isUpdatingFor(TYPE_DEVICE);
					}
					askDeviceList(startIndex, endIndex);
				}else if ((needupdateFlag & 1) != 0) {
					startIndex = sensorList.size() + 1;
					endIndex = startIndex + PAGE_SIZE;
					if (listener != null) {
						listener.isUpdatingFor(TYPE_SENSOR);
					}
					askSensorList(startIndex, endIndex);
				} else if ((needupdateFlag & 8) != 0) {
					startIndex = sceneList.size() + 1;
					endIndex = startIndex + PAGE_SIZE;
					if (listener != null) {
						listener.isUpdatingFor(TYPE_SCENE);
					}
					askSceneList(startIndex, endIndex);
				}else if ((needupdateFlag & 16) != 0) {
					startIndex = ifthenList.size() + 1;
					endIndex = startIndex + PAGE_SIZE;
					if (listener != null) {
						listener.isUpdatingFor(TYPE_IFTTT);
					}
					askIfthenList(startIndex, endIndex);
				}
			} catch (Exception e) {
			}

		}
		clientJNI.removeDispatchTextAnswerListener(this);
		if (listener != null) {
			listener.onProcess(false, errorCode);
		}
	}

	private void askIfthenList(int startIndex,int endIndex){
		String xml = JsonParserIfthenList.buildGetifthenListJson(
				ConstantValue.E_tsv_getIftttIndex, startIndex, endIndex);
		Log.i("ifttt", "askIfthenList " + xml);
		sendXmlCmd(ConstantValue.E_tsv_getIftttIndex, ConstantValue.E_tsv_getIftttIndex, xml);
	}
	private void askSceneList(int startIndex, int endIndex) {

		String xmlCmdStr = JsonParserSceneList.buildGetSceneListJson(
				ConstantValue.E_tsv_getSceneIndex, startIndex, endIndex);
		Log.i("ifttt", "askSceneList " + xmlCmdStr);
		sendXmlCmd(ConstantValue.E_tsv_getSceneIndex, ConstantValue.E_tsv_getSceneIndex, xmlCmdStr);

	}

	private void askSensorList(int startIndex, int endIndex) {
		Log.i("ifttt","askSensorList start=" + startIndex + " end=" + endIndex);
		String xmlCmdStr = JsonParserAreaList.buildAskArea(
				ConstantValue.E_tsv_getarealist, startIndex, endIndex);
		sendXmlCmd(ConstantValue.E_tsv_getarealist, ConstantValue.E_tsv_getarealist, xmlCmdStr);
	}

	private void askDeviceList(int currentIndex, int maxIndex) {

		String strXml = JsonParserPeripheralList.buildAskPeripheralList(
				ConstantValue.E_tsv_getDeviceList, currentIndex, maxIndex);
		Log.i("ifttt","askDeviceList " + strXml);
		sendXmlCmd(ConstantValue.E_tsv_getDeviceList, ConstantValue.E_tsv_getDeviceList, strXml);
	}

	/**
	 * Returns -1 without sending when there is no current node or it is marked offline; no answer
	 * then comes, and run's wait times out. With a known LAN address the command goes out over
	 * local IPC, otherwise through MyAppContext using the node's GUID. A non-zero result shows a
	 * failure toast.
	 */
	int sendXmlCmd(int cmdId, int cmdIndex, String strxml) {
		if (MyAppContext.getInstance().getCurrentNode() == null)
			return -1;
		if (MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")) {
			MyAppContext.makeToast(R.string.offline);
			return -1;
		}

		String curLocalIpInfo;
		// The LAN address is read once under its lock, so the null check and the send use the same
		// value.
		synchronized (MyAppContext.lanIpLock) {
			curLocalIpInfo = MyAppContext.lanIpaddr;
		}

		int ret = 0;
		if (curLocalIpInfo != null) {
			ret = IPC_DispatchText(curLocalIpInfo, cmdId, cmdIndex,strxml);
		} else {
			ret = MyAppContext.DispatchText(MyAppContext.getInstance().getCurrentNode().getGUID(), cmdId, cmdIndex,strxml);
		}
		if (ret != 0) {
			MyAppContext.makeToast(R.string.fail);
		}
		return ret;
	}

	/**
	 * Passes remote answers to onSendCmdAnswer. Answers to commands other than the four list
	 * requests are passed on too, and the switch there ignores them.
	 */
	@Override
	public void onDispatchTextAnswer(int errCode, String deviceId, String text,
			short cmdId, short queryCmdId) {
		Log.i("ifttt","onDispatchTextAnswer content=" + text);
		onSendCmdAnswer(errCode, deviceId, text, cmdId, queryCmdId);
		// The permit is released only after the page has been merged and the flags updated, so the
		// next pass sees the new list size. Only an answer to a page this sync asks frees it, and
		// a late one after a timeout adds no second permit.
		if ((cmdId == ConstantValue.E_tsv_getarealist || cmdId == ConstantValue.E_tsv_getDeviceList
				|| cmdId == ConstantValue.E_tsv_getSceneIndex || cmdId == ConstantValue.E_tsv_getIftttIndex)
				&& semp.availablePermits() == 0)
			semp.release();
	}

	/** 由本地发送控制指令 */
	private int IPC_DispatchText(final String ipaddr, final int cmdId,final int queryCmdId, final String strXml) {
		// Sends on a new thread and returns 0 at once. The reply is handled and the permit
		// released on that thread, so sendXmlCmd never sees a local send failure.
		new Thread(new Runnable() {

			public void run() {
				int errorCode;
				String content = WifiIpc.TSV_C_SendXmlCommand(ipaddr, ConstantValue.IPC_PORT, cmdId, queryCmdId,
						strXml);
				Log.i("ifttt","IPC_DispatchText content=" + content);
				// A null reply or the text fail counts as an error, which onSendCmdAnswer turns
				// into one failure.
				if (content == null || content.equals("fail"))
					errorCode = -1;
				else
					errorCode = 0;
				onSendCmdAnswer(errorCode, MyAppContext.getInstance()
						.getCurrentNode().getGUID(), content, (short) cmdId,
						(short) queryCmdId);
				// Checked so that a reply does not add a second permit while one is already free.
				if (semp.availablePermits() == 0)
					semp.release();

			}
		}).start();
		return 0;
	}

	/** 指令结果的返回 */

	public void onSendCmdAnswer(int errCode, String message,
			final String content, short cmdId, short queryCmdId) {
		// Each list case parses the page and merges it into its main list. On the last page it
		// clears the flag, replaces the stored list, saves the new checksum and notifies the
		// listener. A non-zero errCode or a parse exception counts one failure and leaves the flag
		// set, so run asks for the same page again.
		switch (cmdId) {
		case ConstantValue.E_tsv_getarealist:
			if (errCode == 0) {
				JsonParserPeripheralList parserList = new JsonParserPeripheralList();
				try {
					tmpsensorlist = parserList.parserPeripheralList(content);
					int sumCount = parserList.getSumCount();
					int curIndex = parserList.getStartIndex();
					int curCount = parserList.getCount();
					Log.i("json","E_tsv_getarealist size=" + tmpsensorlist.size());
					addDeviceListToAdapterList(sensorList, tmpsensorlist);
					// Done when the page reaches past the total or the host reports none. With 23
					// items, pages starting at 1 and 11 with 10 items each give 11 and 21, both
					// below 24; the page at 21 with 3 items gives 24 and ends the list.
					if (curIndex + curCount >= sumCount + 1 || sumCount == 0) {
						// The flag is cleared before the permit is released, so run's next pass
						// moves on to the next list.
						needupdateFlag &= (~1);
						updateDatabaseSensorList(sensorList);
						updateDatabaseCrc(SqlFeatureValue.SENSOR_VALUE,mNewCrcs[0]);
						if(listener != null){
							listener.onUpdateFinish(TYPE_SENSOR, mNewCrcs[0], sensorList);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					failCount++;
				}
			} else {
				failCount++;
			}
			break;
			
		case ConstantValue.E_tsv_getDeviceList:
			if (errCode == 0) {
				JsonParserPeripheralList parserList = new JsonParserPeripheralList();
				try {
					tmpdevlist = parserList.parserPeripheralList(content);
					int sumCount = parserList.getSumCount();
					int curIndex = parserList.getStartIndex();
					int curCount = parserList.getCount();
					Log.i("json","E_tsv_getDeviceList size=" + tmpdevlist.size());
					addDeviceListToAdapterList(devList, tmpdevlist);
					// Same completion rule as the sensor case; the device list uses flag 2 and
					// checksum slot 1.
					if (curIndex + curCount >= sumCount + 1 || sumCount == 0) {
						needupdateFlag &= (~2);
						updateDatabaseDeviceList(devList);
						updateDatabaseCrc(SqlFeatureValue.DEVICE_VALUE,mNewCrcs[1]);
						if(listener != null){
							listener.onUpdateFinish(TYPE_DEVICE, mNewCrcs[1], devList);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					failCount++;
				}
			} else {
				failCount++;
			}
			break;
		
		case ConstantValue.E_tsv_getSceneIndex:
			if (errCode == 0) {
				JsonParserSceneList parserList = new JsonParserSceneList();
				try{
					tmpsceneList = parserList.parserJson(content);
					int sumCount = parserList.getSumCount();
					int curIndex = parserList.getStartIndex();
					int curCount = parserList.getCount();
					Log.i("json","E_tsv_getSceneIndex size=" + tmpsceneList.size());
					addSceneListToAdapterList(sceneList, tmpsceneList);
					Log.i("json","sceneList size=" + sceneList.size());
					// Scenes finish under the same rule, using flag 8 and checksum slot 3.
					if (curIndex + curCount >= sumCount + 1 || sumCount == 0) {
						needupdateFlag &= (~8);
						updateDatabaseSceneList(sceneList);
						updateDatabaseCrc(SqlFeatureValue.SCENE_VALUE, mNewCrcs[3]);
						if (listener != null) {
							listener.onUpdateFinish(TYPE_SCENE, mNewCrcs[3], sceneList);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					failCount++;
				}	
			}else{
				failCount++;
			}
			break;
			
		case ConstantValue.E_tsv_getIftttIndex:
			if (errCode == 0) {
				JsonParserIfthenList parserList = new JsonParserIfthenList();
				try{
					tmpifthenList = parserList.parserJson(content);
					int sumCount = parserList.getSumCount();
					int curIndex = parserList.getStartIndex();
					int curCount = parserList.getCount();
					Log.i("json","E_tsv_getarealist size=" + tmpifthenList.size());
					addIfthenListToAdapterList(ifthenList, tmpifthenList);
					// If-then lists finish under the same rule, using flag 0x10 and checksum slot
					// 4.
					if (curIndex + curCount >= sumCount + 1 || sumCount == 0) {
						needupdateFlag &= (~0x10);
						updateDatabaseIfthenList(ifthenList);
						updateDatabaseCrc(SqlFeatureValue.IFTTT_VALUE, mNewCrcs[4]);
						if(listener != null){
							listener.onUpdateFinish(TYPE_IFTTT, mNewCrcs[4], ifthenList);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					failCount++;
				}
			} else {
				failCount++;
			}
			break;
		}
	}
	/**
	 * Replaces the stored sensors for this host with the finished list. It uses the login user id
	 * from MyAppContext, while checksums use the user id given to the constructor.
	 */
	private void updateDatabaseSensorList(List<DeviceSensor> list){
		SqlSensor sqlSensor = new SqlSensor(mcontext,MyAppContext.getInstance().getLoginUserId());
		sqlSensor.resetSensors(list,mdeviceSn);
	}
	private void updateDatabaseIfthenList(List<Ifthen> list){
		SqlIfthen sqlIfthen  = new SqlIfthen(mcontext,MyAppContext.getInstance().getLoginUserId());
		sqlIfthen.resetIfthenList(list, mdeviceSn);
	}
	private void updateDatabaseSceneList(List<Scene> list){
		SqlScene sqlScene = new SqlScene(mcontext,MyAppContext.getInstance().getLoginUserId());
		sqlScene.resetSceneList(list, mdeviceSn);
	}
	private void updateDatabaseDeviceList(List<DeviceSensor> list){
		SqlPeripheral sqlP = new SqlPeripheral(mcontext,MyAppContext.getInstance().getLoginUserId());
		sqlP.resetPeripherals(list, mdeviceSn);
	}
	/**
	 * Called after the list is replaced, so a checksum is saved only once its list write has
	 * returned.
	 */
	private void updateDatabaseCrc(int type,String value){
		new SqlFeatureValue(mcontext, muserId).updateValue(
				mdeviceSn, type, value);
	}
	
	/**
	 * Adds an item unless one with the same index is already there, so a page that is fetched
	 * twice (after a timeout and a late answer) adds nothing. Each item costs a linear scan.
	 */
	void addIfthenToAdapterList(List<Ifthen> list,Ifthen dev){
		if(list == null){
			list = new ArrayList<Ifthen>(10);
		}
		for(Ifthen d:list){
			if(dev.index == d.index){
				return;
			}
		}
		list.add(dev);
	}
	void addIfthenListToAdapterList(List<Ifthen>results1, List<Ifthen> results2){
		for(Ifthen i:results2){
			addIfthenToAdapterList(results1, i);
		}
	}
	void addDeviceToAdapterList(List<DeviceSensor>results,DeviceSensor dev){
		if(results == null){
			results = new ArrayList<DeviceSensor>(10);
		}
		for(DeviceSensor d:results){
			if(dev.index == d.index){
				return;
			}
		}
		results.add(dev);
	}
	/**
	 * Merges a parsed page into the main list one item at a time.
	 */
	void addDeviceListToAdapterList(List<DeviceSensor>results1, List<DeviceSensor> results2){
		for(DeviceSensor s:results2){
			addDeviceToAdapterList(results1, s);
		}
	}
	void addSceneToAdapterList(List<Scene>results,Scene dev){
		if(results == null){
			results = new ArrayList<Scene>(10);
		}
		// Duplicates are looked up in the sceneList field, which is also the list that
		// addSceneListToAdapterList is given in this class.
		for(Scene d:sceneList){
			if(dev.index == d.index){
				return;
			}
		}
		results.add(dev);
	}
	void addSceneListToAdapterList(List<Scene>results1, List<Scene> results2){
		for(Scene s:results2){
			addSceneToAdapterList(results1, s);
		}
	}
	
}

/*
 * Reads the current device's ten phone settings with command 114 and shows them in text fields.
 * The user can fill any field from a phone contact and write all ten values back with command 108.
 * Device replies reach onSendCmdAnswer, which packs the result into a Message for the inherited
 * handler. onHandleMessage then refreshes the fields, replaces the local host record or closes the
 * screen, with a toast for each outcome. The value order is host password, host number, phones
 * 1–6, then the two push numbers, and updateView, saveParams and the 114 reply handling all rely
 * on it. Each contact button uses one request code for both the permission request and the contact
 * pick, so the result can be routed back to the right field.
 */
package com.melnevik.smart.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

import tsvClient.pkg.clientJNI;

/*
 * 电话号码设定.
 */

public class SubPhoneSettingActivity extends BaseActivity implements
		View.OnClickListener, clientJNI.IDispatchTextAnswerListener {

	Context context = null;
	/**
	 * Each code from 0 to 8 identifies one target field. It is passed unchanged through
	 * requestPermissions or startActivityForResult, and fill_edittext maps it back to its field,
	 * so a new field needs a new code here and a new case there.
	 */
	private static final int RQCODE_ADD_HOST = 0; // 从手机联系人选择电话: 主机
	private static final int RQCODE_ADD_PHONE1 = 1; // 从手机联系人选择电话: 电话1
	private static final int RQCODE_ADD_PHONE2 = 2; // 从手机联系人选择电话: 电话2
	private static final int RQCODE_ADD_PHONE3 = 3; // 从手机联系人选择电话: 电话3
	private static final int RQCODE_ADD_PHONE4 = 4; // 从手机联系人选择电话: 电话4
	private static final int RQCODE_ADD_PHONE5 = 5; // 从手机联系人选择电话: 电话5
	private static final int RQCODE_ADD_PHONE6 = 6; // 从手机联系人选择电话: 电话6
	private static final int RQCODE_ADD_SOS1 = 7; // 从手机联系人选择电话: SOS1
	private static final int RQCODE_ADD_SOS2 = 8; // 从手机联系人选择电话: SOS2

	/**
	 * Numbers of the last picked contact. It is a field because the choice dialog's click listener
	 * reads it after onActivityResult has returned.
	 */
	String[] numberList;

	/**
	 * Values parsed from the 114 reply, indexed 0 to 9 in the order updateView and the host-record
	 * update read them. It stays null until the first reply is parsed.
	 */
	List<String> phones = null;

	/**
	 * Request code of the latest contact result, read later by fill_edittext. The start value -1
	 * matches no case, so nothing is filled before a pick completes.
	 */
	int mCurRequest = -1;

	private TextView tv_backtolast = null;
	private TextView tv_save = null;

	private Button bt_startrecord = null;
	private Button bt_stoprecord = null;
	private Button bt_playrecord = null;

	private EditText ed_hostpass = null;
	private EditText ed_phone1 = null;
	private EditText ed_phone2 = null;
	private EditText ed_phone3 = null;
	private EditText ed_phone4 = null;
	private EditText ed_phone5 = null;
	private EditText ed_phone6 = null;
	private EditText ed_hostnum = null;
	private EditText ed_smspushnum1 = null;
	private EditText ed_smspushnum2 = null;

	private ImageButton imv_bt_addhostnum = null;
	private ImageButton imv_bt_addphonenum1 = null;
	private ImageButton imv_bt_addphonenum2 = null;
	private ImageButton imv_bt_addphonenum3 = null;
	private ImageButton imv_bt_addphonenum4 = null;
	private ImageButton imv_bt_addphonenum5 = null;
	private ImageButton imv_bt_addphonenum6 = null;

	private ImageButton imv_bt_addsosnum1 = null;
	private ImageButton imv_bt_addsosnum2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.phone_setting_layout);

		((MyAppContext) getApplication()).setCurrentActivity(this);

		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_save = (TextView) findViewById(R.id.save);

		ed_hostpass = (EditText) findViewById(R.id.ed_hostpass);
		ed_phone1 = (EditText) findViewById(R.id.ed_phone1);
		ed_phone2 = (EditText) findViewById(R.id.ed_phone2);
		ed_phone3 = (EditText) findViewById(R.id.ed_phone3);
		ed_phone4 = (EditText) findViewById(R.id.ed_phone4);
		ed_phone5 = (EditText) findViewById(R.id.ed_phone5);
		ed_phone6 = (EditText) findViewById(R.id.ed_phone6);
		ed_hostnum = (EditText) findViewById(R.id.ed_hostnum);
		bt_startrecord = (Button) findViewById(R.id.bt_startrecord);
		bt_stoprecord = (Button) findViewById(R.id.bt_stoprecord);
		bt_playrecord = (Button) findViewById(R.id.bt_playrecord);

		ed_smspushnum1 = (EditText) findViewById(R.id.ed_sospushnum1);
		ed_smspushnum2 = (EditText) findViewById(R.id.ed_sospushnum2);

		imv_bt_addhostnum = (ImageButton) findViewById(R.id.imv_bt_addhostnum);
		imv_bt_addphonenum1 = (ImageButton) findViewById(R.id.imv_bt_addphonenum1);
		imv_bt_addphonenum2 = (ImageButton) findViewById(R.id.imv_bt_addphonenum2);
		imv_bt_addphonenum3 = (ImageButton) findViewById(R.id.imv_bt_addphonenum3);
		imv_bt_addphonenum4 = (ImageButton) findViewById(R.id.imv_bt_addphonenum4);
		imv_bt_addphonenum5 = (ImageButton) findViewById(R.id.imv_bt_addphonenum5);
		imv_bt_addphonenum6 = (ImageButton) findViewById(R.id.imv_bt_addphonenum6);

		imv_bt_addsosnum1 = (ImageButton) findViewById(R.id.imv_bt_addsosnum1);
		imv_bt_addsosnum2 = (ImageButton) findViewById(R.id.imv_bt_addsosnum2);

		imv_bt_addhostnum.setOnClickListener(this);
		imv_bt_addphonenum1.setOnClickListener(this);
		imv_bt_addphonenum2.setOnClickListener(this);
		imv_bt_addphonenum3.setOnClickListener(this);
		imv_bt_addphonenum4.setOnClickListener(this);
		imv_bt_addphonenum5.setOnClickListener(this);
		imv_bt_addphonenum6.setOnClickListener(this);

		imv_bt_addsosnum1.setOnClickListener(this);
		imv_bt_addsosnum2.setOnClickListener(this);

		tv_backtolast.setOnClickListener(this);
		tv_save.setOnClickListener(this);

		bt_startrecord.setOnClickListener(this);
		bt_stoprecord.setOnClickListener(this);
		bt_playrecord.setOnClickListener(this);

		bt_startrecord.setVisibility(View.GONE);
		bt_stoprecord.setVisibility(View.GONE);
		bt_playrecord.setVisibility(View.GONE);

		// The fields stay empty until the 114 reply is handled in onHandleMessage.
		getPhones();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * 更新画面显示.
	 */
	private void updateView() {
		// Any other size is ignored, so every get(0) to get(9) below is in range.
		if (phones == null || phones.size() != 10) { // 主机密码+主机号码+6个电话+2个推送号码
			return;
		}

		// 设置电话号码
		ed_hostpass.setText(phones.get(0));
		ed_hostnum.setText(phones.get(1));
		ed_phone1.setText(phones.get(2));
		ed_phone2.setText(phones.get(3));
		ed_phone3.setText(phones.get(4));
		ed_phone4.setText(phones.get(5));
		ed_phone5.setText(phones.get(6));
		ed_phone6.setText(phones.get(7));
		ed_smspushnum1.setText(phones.get(8));
		ed_smspushnum2.setText(phones.get(9));
	}

	/*
	 * 获取电话号码设定.
	 */
	private void getPhones() {
		// No payload is sent. The reply is parsed in onSendCmdAnswer under case 114.
		sendXmlCmd(114, 114, "");
	}

	/*
	 * 保存参数.
	 */
	private void saveParams() {
		// The order must match the 114 layout used by updateView: index 0 password, 1 host number,
		// 2–7 phones 1–6, 8–9 push numbers.
		List<String> para = new ArrayList<String>();
		para.add(ed_hostpass.getText().toString());
		para.add(ed_hostnum.getText().toString());
		para.add(ed_phone1.getText().toString());
		para.add(ed_phone2.getText().toString());
		para.add(ed_phone3.getText().toString());
		para.add(ed_phone4.getText().toString());
		para.add(ed_phone5.getText().toString());
		para.add(ed_phone6.getText().toString());
		para.add(ed_smspushnum1.getText().toString());
		para.add(ed_smspushnum2.getText().toString());

		// The local record for this node's GUID is replaced by a delete followed by an insert.
		// This happens before the online check, so the entered number and password are stored
		// locally even when nothing is sent to the device.
		HostDatabase hostDatabase = new HostDatabase();
		HostInfo tempInfo = new HostInfo(MyAppContext.getInstance()
				.getCurrentNode().getGUID(), ed_hostnum.getText().toString(),
				ed_hostpass.getText().toString(), 0);
		hostDatabase
				.deleteHostRecord(context, MyAppContext.getInstance()
						.getCurrentNode().getGUID());
		hostDatabase.insertHostRecord(this, tempInfo);

		if (appcontext.getCurrentNode() == null) {
			return;
		}

		// The string "0" means the node is offline. The user sees a toast and no command goes out.
		if (appcontext.getCurrentNode().getOnline().equals("0")) {
			MyAppContext.makeToast(getString(R.string.offline));
			return;
		}

		// The reply comes back as cmdId 108 and is finished in onHandleMessage.
		sendXmlCmd(108, 108, JsonParserCenterConfig.buildPhoneJson(108, para));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast: // 回上一页
			finish();
			break;
		case R.id.save:
			saveParams();
			break;
		case R.id.bt_startrecord: // 开始录音
			sendXmlCmd(217, 217, "[217,[1]]");
			break;
		case R.id.bt_stoprecord: // 结束录音
			sendXmlCmd(217, 217, "[217,[0]]");
			break;
		case R.id.bt_playrecord: // 播放录音
			sendXmlCmd(217, 217, "[217,[2]]");
			break;
		case R.id.imv_bt_addhostnum: // 主机电话
			startContactActivity(RQCODE_ADD_HOST);
			break;
		case R.id.imv_bt_addphonenum1: // 电话1
			startContactActivity(RQCODE_ADD_PHONE1);
			break;
		case R.id.imv_bt_addphonenum2: // 电话2
			startContactActivity(RQCODE_ADD_PHONE2);
			break;
		case R.id.imv_bt_addphonenum3: // 电话3
			startContactActivity(RQCODE_ADD_PHONE3);
			break;
		case R.id.imv_bt_addphonenum4: // 电话4
			startContactActivity(RQCODE_ADD_PHONE4);
			break;
		case R.id.imv_bt_addphonenum5: // 电话5
			startContactActivity(RQCODE_ADD_PHONE5);
			break;
		case R.id.imv_bt_addphonenum6: // 电话6
			startContactActivity(RQCODE_ADD_PHONE6);
			break;
		case R.id.imv_bt_addsosnum1: // SOS推送1
			startContactActivity(RQCODE_ADD_SOS1);
			break;
		case R.id.imv_bt_addsosnum2: // SOS推送2
			startContactActivity(RQCODE_ADD_SOS2);
			break;
		default:
			break;
		}
	}

	// 启动通讯录
	private void startContactActivity(int requestcode) {

		// Without permission the picker is not opened yet. onRequestPermissionsResult opens it
		// with this same code once access is granted.
		if (!AppAuthorityCheck.HasContactPermission(this)) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.READ_CONTACTS },
					requestcode);
		} else {
			Intent i = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(i, requestcode);
		}
	}

	// 根据返回请求号填充edittext.
	private void fill_edittext(String num) {
		// A code outside 0–8 falls through every case and leaves all fields unchanged.
		switch (mCurRequest) {
		case RQCODE_ADD_HOST:
			ed_hostnum.setText(num);
			break;
		case RQCODE_ADD_PHONE1:
			ed_phone1.setText(num);
			break;
		case RQCODE_ADD_PHONE2:
			ed_phone2.setText(num);
			break;
		case RQCODE_ADD_PHONE3:
			ed_phone3.setText(num);
			break;
		case RQCODE_ADD_PHONE4:
			ed_phone4.setText(num);
			break;
		case RQCODE_ADD_PHONE5:
			ed_phone5.setText(num);
			break;
		case RQCODE_ADD_PHONE6:
			ed_phone6.setText(num);
			break;
		case RQCODE_ADD_SOS1:
			ed_smspushnum1.setText(num);
			break;
		case RQCODE_ADD_SOS2:
			ed_smspushnum2.setText(num);
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 获得通讯录权限后, 以原请求号启动通讯录
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Only the first result is checked because a single permission was requested. If it is
			// denied or the request is cancelled, nothing happens.
			Intent i = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(i, requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) { // 仅处理RESULT_OK
			return;
		}

		if (data == null) {
			return;
		}

		// Stored before any dialog is shown, because the dialog's click arrives later and
		// fill_edittext reads the code from this field.
		mCurRequest = requestCode;
		String contactId;
		ContentResolver contentResolver = getContentResolver();
		Uri contactData = data.getData();
		@SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(contactData, null, null, null, null);
		cursor.moveToFirst();
		contactId = cursor
				.getString(cursor
						.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone._ID));
		// 查询该联系人的所有电话号码
		Cursor phone = contentResolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = ?", new String[] { contactId }, null);
		// A contact without numbers fills nothing, and numberList keeps its previous array.
		if (phone.getCount() > 0) {
			numberList = new String[phone.getCount()];
			int i = 0;
			while (phone.moveToNext()) {
				String number = phone
						.getString(phone
								.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
				numberList[i] = number;
				i++;
			}
			// With several numbers the user picks one from a dialog; for example, a contact with a
			// mobile and a home number gives a two-item list. With exactly one number it is filled
			// in directly.
			if (i > 1) {
				AlertDialog adialog = new AlertDialog.Builder(this)
						.setItems(numberList,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										String num = numberList[which];
										fill_edittext(num);
									}
								}).create();
				adialog.show();
			} else if (i == 1) {
				fill_edittext(numberList[0]);
			}
		}
		// Only this cursor is closed here. The managedQuery cursor is left to the activity's
		// management.
		phone.close();
	}

	@Override
	public void onSendCmdAnswer(int errCode, final String nodeGUID,
			final String cmdReturn, final short cmdId, final short cmdIndex) {

		// Settings replies use what 0 with cmdId in arg2 so onHandleMessage can tell 108 from 114.
		// Recording replies use what 2.
		switch (cmdId) {
		case 108: {
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = errCode;
			msg.arg2 = cmdId;
			handler.sendMessage(msg);
			break;
		}
		case 114: {
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = errCode;
			msg.arg2 = cmdId;

			// phones is assigned here, before the message is posted, so onHandleMessage can read
			// it. A parse failure or a wrong size turns arg1 into a failure code.
			JsonParserCenterConfig jsonParser = new JsonParserCenterConfig();
			try {
				phones = jsonParser.getPhones(cmdReturn);
				// updateView and the host record need all ten entries.
				if (phones.size() != 10)
					msg.arg1 = 1;
			} catch (Exception e) {
				e.printStackTrace();
				msg.arg1 = 1;
			}

			handler.sendMessage(msg);
			break;
		}
		case 217: {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = errCode;
			handler.sendMessage(msg);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			switch (msg.arg2) {
			case 108: {
				// On success the host number is also copied into the node's alarm-centre
				// parameters and the screen closes. On failure it stays open with the entered
				// values.
				if (msg.arg1 == 0) {
					// 同时设置主机配置中的主机号码
					MyAppContext.getInstance().getCurrentNode()
							.getAlarmCenterParam()
							.setHostNum(ed_hostnum.getText().toString());

					Toast.makeText(this, SubPhoneSettingActivity.this
							.getString(R.string.ok), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(this, SubPhoneSettingActivity.this
							.getString(R.string.fail), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
			case 114: {
				if (msg.arg1 == 0) {
					// After the fields are filled, the host record is rebuilt from the device's
					// values: index 1 as the number and index 0 as the password, in the same
					// argument order saveParams uses.
					updateView();

					// 同时更新本地数据库中的主机记录
					HostDatabase hostDatabase = new HostDatabase();
					HostInfo tempInfo = new HostInfo(MyAppContext.getInstance()
							.getCurrentNode().getGUID(), phones.get(1),
							phones.get(0), 0);
					hostDatabase.deleteHostRecord(context, MyAppContext
							.getInstance().getCurrentNode().getGUID());
					hostDatabase.insertHostRecord(this, tempInfo);

					Toast.makeText(this, SubPhoneSettingActivity.this
							.getString(R.string.ok), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, SubPhoneSettingActivity.this
							.getString(R.string.fail), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}

			default:
				break;
			}
			break;
		}
		case 2: { // 录音结果
			if (msg.arg1 == 0) {
				Toast.makeText(this,
						SubPhoneSettingActivity.this.getString(R.string.ok),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,
						SubPhoneSettingActivity.this.getString(R.string.fail),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		default:
			break;
		}
	}
}

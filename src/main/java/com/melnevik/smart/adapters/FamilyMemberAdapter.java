/*
 * Shows the family members bound to the current device, each with a role icon, a relation name, a
 * phone number and one button whose job depends on the viewer. On the logged-in user's own row the
 * button opens a text dialog to change their relation. An admin gets an unbind button on the other
 * rows, and a non-admin gets no button there. Both actions make a clientJNI call on a background
 * thread and post the result code to MyHandler. On the main thread it dismisses the progress
 * dialog, shows a toast and updates the list.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.FamilyMemberNode;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smarthome1.R;

import java.lang.ref.WeakReference;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class FamilyMemberAdapter extends BaseAdapter implements
		MyTextEntryDialog.IOnTextSetListener {

	Context fcontext = null;
	LayoutInflater mInflater;

	List<FamilyMemberNode> data;
	String unBindUser = null;
	String newRelation = null;
	MyProgressDialog progressDialog = null;
	MyHandler handler;
	/**
	 * Mode id handed to the text dialog; onTextSet does not look at the mode it gets back.
	 */
	final int IDENTIFY_EDIT_RELATION = 1;

	/**
	 * Static, holding the adapter weakly, so queued results do not keep the adapter alive and are
	 * dropped once it is collected.
	 */
	static class MyHandler extends Handler {
		WeakReference<FamilyMemberAdapter> mAdapter;

		MyHandler(FamilyMemberAdapter adapter) {
			mAdapter = new WeakReference<FamilyMemberAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			FamilyMemberAdapter adapter = mAdapter.get();
			if (adapter == null)
				return;
			switch (msg.what) {
			// Unbind result in arg1: 0 and 0xE112 both remove the member from the list, with
			// different toasts; 0xe190 shows the timeout toast; any other code shows the failure
			// toast.
			case 0:
				String phone;
				adapter.progressDialog.dismiss();
				if (msg.arg1 == 0xE112) {
					MyAppContext.makeToast(R.string.toast_device_not_bind);
					Bundle b = msg.getData();
					phone = b.getString("unBindUser");
					adapter.removeItemByNum(phone);
				} else if (msg.arg1 == 0) {
					MyAppContext.makeToast(R.string.ok);
					Bundle b = msg.getData();
					phone = b.getString("unBindUser");
					adapter.removeItemByNum(phone);
				} else if (msg.arg1 == 0xe190) {
					MyAppContext.makeToast(R.string.timeout);
				} else {
					MyAppContext.makeToast(R.string.fail);
				}
				break;
			case 1://modify the relation
				adapter.progressDialog.dismiss();
				if (msg.arg1 == 0) {
					Bundle b = msg.getData();
					String newRelation = b.getString("newRelation");
					MyAppContext.makeToast(R.string.ok);
					MyAppContext.getInstance().syncUserGroupRelation(MyAppContext.getInstance().getCurrentNode().getGUID(),MyAppContext.getInstance().getLoginUserId(), newRelation);//keep the relation updated for current user
					// Only the logged-in user's row gets the new relation, since that is the only
					// row that offers editing.
					for (FamilyMemberNode f : adapter.data) {
						if (f.getCellphone().equals(MyAppContext.getInstance().getLoginUserId())) {
							f.setRelation(newRelation);
						}
					}
					adapter.notifyDataSetChanged();
				}else{
					MyAppContext.makeToast(R.string.fail);
				}
				break;

			}

			super.handleMessage(msg);
		}
	};

	public FamilyMemberAdapter(Context context) {

		mInflater = LayoutInflater.from(context);
		fcontext = context;
		handler = new MyHandler(this);
		// One progress dialog is made here and reused for every call; after 5 seconds it shows the
		// timeout toast and dismisses itself, separately from any handler reply.
		progressDialog = MyProgressDialog.createProgressDialog(fcontext, false,
				5 * 1000, new MyProgressDialog.OnTimeOutListener() {

					@Override
					public void onTimeOut(MyProgressDialog progressDialog) {
						if (progressDialog != null) {
							MyAppContext.makeToast(R.string.timeout);
							progressDialog.dismiss();
						}
					}
				});

	}

	public FamilyMemberAdapter setData(List<FamilyMemberNode> data) {
		this.data = data;
		return this;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		if (data != null && data.size() > position)
			return data.get(position);
		return null;
	}

	/**
	 * Removes the first member with a matching phone, then returns at once so the loop never
	 * continues over the changed list; returns false when no phone matches.
	 */
	public boolean removeItemByNum(String phone) {
		for (FamilyMemberNode f : data) {
			if (f.getCellphone().equals(phone)) {
				data.remove(f);
				this.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.family_member_item, null);
		}
		RelativeLayout row = (RelativeLayout) convertView;
		ImageView img = (ImageView) row
				.findViewById(R.id.family_member_role_imageview);
		TextView tx_name = (TextView) row
				.findViewById(R.id.family_member_name_textview);
		TextView tx_phone = (TextView) row
				.findViewById(R.id.family_member_phone_textview);
		Button bt = (Button) row.findViewById(R.id.family_member_power_button);

		// An isAdmin value of "1" picks the admin icon, and any other value picks the user icon.
		img.setImageResource(data.get(position).getIsAdmin().equals("1") ? R.drawable.ic_admin
				: R.drawable.ic_user);
		tx_name.setText(data.get(position).getRelation());
		tx_phone.setText(data.get(position).getCellphone());
		// Three cases: the viewer's own row edits the relation, a non-admin sees no button on
		// other rows, and an admin can unbind them.
		if (data.get(position).getCellphone()
				.equals(MyAppContext.getInstance().getLoginUserId())) {
			bt.setVisibility(View.VISIBLE);
			bt.setText(R.string.relationship);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editRelationship();
				}
			});
		} else if (!MyAppContext.getInstance().isAdminOfCurrentDev()) {
			bt.setVisibility(View.INVISIBLE);
		} else {// admin mode
			bt.setClickable(true);
			bt.setText(R.string.unbind);
			bt.setVisibility(View.VISIBLE);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The phone is read back from the clicked row through the button's parent, so
					// the button must be a direct child of the row layout.
					RelativeLayout itemRow = (RelativeLayout) v.getParent();
					TextView phoneView = (TextView) itemRow
							.findViewById(R.id.family_member_phone_textview);
					// The phone is also copied into the message bundle, so the handler removes the
					// member named in the reply.
					unBindUser = phoneView.getText().toString();
					Log.i("FamilyFragment", "unbind user=" + unBindUser);
					progressDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							int ret = -1;
							// The last argument is a 5000 ms timeout, matching the progress
							// dialog's 5 seconds.
							ret = clientJNI.TSV_C_UnBindDeviceFromUser(
									MyAppContext.getInstance().hLoginId,
									MyAppContext.getInstance().getCurrentNode()
											.getGUID(), unBindUser, 0, 5000);

							Message msg = new Message();
							msg.what = 0;
							msg.arg1 = ret;
							Bundle b = new Bundle();
							b.putString("unBindUser", unBindUser);
							msg.setData(b);
							handler.sendMessage(msg);
						}
					}).start();
				}
			});
		}
		return row;
	}

	
	/**
	 * Opens an empty text dialog titled with the relationship string; the entered text comes back
	 * through onTextSet.
	 */
	private void editRelationship() {
		MyTextEntryDialog myTextEntryDialog = new MyTextEntryDialog(
				fcontext, IDENTIFY_EDIT_RELATION,
				fcontext.getString(R.string.relationship), "");
		myTextEntryDialog.setTextMode(1);
		myTextEntryDialog.setOnTextSetListener(this);
		myTextEntryDialog.show();
	}

	/**
	 * Same pattern as unbind: the relation goes into a field, the call runs off the main thread,
	 * and the result is posted as what 1 with the relation in the bundle.
	 */
	private void processModifyRelation(String relation) {
		newRelation = relation;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int res = clientJNI.TSV_C_ModifyDevItem(MyAppContext
						.getInstance().hLoginId, MyAppContext
						.getInstance().getCurrentNode().getGUID(), 2, newRelation,
						5 * 1000);
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = res;
				Bundle b = new Bundle();
				b.putString("newRelation", newRelation);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onTextSet(int mode, String text) {
		processModifyRelation(text);
	}

}

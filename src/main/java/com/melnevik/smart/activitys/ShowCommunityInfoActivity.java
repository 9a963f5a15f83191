/*
 * Shows a paged list of community store entries for the current device node. onCreate wires the
 * list and adapter, then calls onRefresh. onRefresh and onLoad set the start offset and call
 * requestDataInfo. That method builds a JSON query, downloads and parses it on a new thread, and
 * leaves the page in m_tmpdata. The thread then posts a code to handler, and onHandleMessage
 * appends the page to m_data, refreshes the adapter and reports the row count back to the list.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnevik.smart.adapters.CommunityStoreInfoAdapter;
import com.melnevik.smart.data.CommunityStoreInfo;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserCommunityStoreInfo;
import com.melnevik.smarthome1.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ShowCommunityInfoActivity extends BaseActivity implements MyListView.OnRefreshListener,
		AdapterView.OnItemClickListener, MyListView.OnLoadListener, View.OnClickListener
{
	CommunityStoreInfoAdapter adapter = null;
	MyListView lv_info = null;
	TextView backtolast = null;
	TextView tv_title = null;

	/**
	 * Backing list handed to the adapter in onCreate; it is cleared in onRefresh and appended to
	 * in onHandleMessage, each change followed by notifyDataSetChanged.
	 */
	List<CommunityStoreInfo> m_data = new ArrayList<CommunityStoreInfo>();
	int m_startIndex = 0;
	int PAGE_SIZE = 10;
	int m_resultSize = 0; // 服务端返回的结果个数
	/**
	 * Page parsed by the worker thread, handed to onHandleMessage through this field rather than
	 * through the message; m_resultSize is handed over the same way.
	 */
	List<CommunityStoreInfo> m_tmpdata;

	/**
	 * Consecutive message codes 0, 1 and 2, sent by the worker thread and matched in
	 * onHandleMessage.
	 */
	private static final int CUR_DEV_NULL = 0;
	private static final int DOWNLOAD_FAIL = CUR_DEV_NULL + 1;
	private static final int DOWNLOAD_OK = DOWNLOAD_FAIL + 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_community_info);

		lv_info = (MyListView) findViewById(R.id.lv_info);
		backtolast = (TextView) findViewById(R.id.backtolast);
		tv_title = (TextView) findViewById(R.id.tv_title);

		// The same PAGE_SIZE is sent to the server as the page limit in requestDataInfo.
		lv_info.setPageSize(PAGE_SIZE);
		lv_info.setOnRefreshListener(this);
		lv_info.setOnLoadListener(this);
		lv_info.setOnItemClickListener(this);

		backtolast.setOnClickListener(this);

		adapter = new CommunityStoreInfoAdapter(ShowCommunityInfoActivity.this);

		adapter.setData(m_data);

		lv_info.setAdapter(adapter);
		// Loads the first page as soon as the screen is built.
		onRefresh();
	}

	private void requestDataInfo()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (MyAppContext.getInstance().getCurrentNode() == null)
				{
					handler.sendEmptyMessage(CUR_DEV_NULL);
					return;
				}

				// Reset before each request, so a failed parse never leaves the previous page's
				// size or rows behind.
				m_resultSize = 0;
				m_tmpdata = null;

				String deviceId = MyAppContext.getInstance().getCurrentNode().getGUID();
				// The offset comes from onRefresh or onLoad: a refresh asks for rows from 0, 10 at
				// a time, and after two full pages onLoad asks from 20.
				String body = JsonParserCommunityStoreInfo.BuildAskCommunityStoreInfoJson(m_startIndex, PAGE_SIZE, deviceId);
				String url = "http://" + Constant.SERVER_ADDR + "/getinfor.php?json=" + body;

				String rst = downloadJson(url);

				if (rst != null)
				{
					JsonParserCommunityStoreInfo csinfo = new JsonParserCommunityStoreInfo();
					try
					{
						// Any parse exception, including a null result, goes to the catch and
						// posts DOWNLOAD_FAIL instead of DOWNLOAD_OK.
						m_tmpdata = csinfo.getCommunityStoreInfo(rst);
						m_resultSize = m_tmpdata.size();
						handler.sendEmptyMessage(DOWNLOAD_OK);
					} catch (Exception e)
					{
						e.printStackTrace();
						handler.sendEmptyMessage(DOWNLOAD_FAIL);
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the whole response body line by line and joins the lines with no separator. On any
	 * exception it logs and returns what was read so far, which may be an empty string. The reader
	 * is closed in finally on both paths.
	 */
	public String downloadJson(String url)
	{
		StringBuffer sb = new StringBuffer();
		BufferedReader bufferedReader = null;
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();

			bufferedReader = new BufferedReader(new InputStreamReader(in));
			Log.i("http", "buffer:  " + bufferedReader.toString());

			String line = "";
			while ((line = bufferedReader.readLine()) != null)
			{
				sb.append(line);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Each case calls onLoadComplete so the list leaves its loading state, whatever the outcome.
	 */
	@Override
	/**
	 * 由Activity调用，根据msg 中的what处理信息
	 */
	public void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case CUR_DEV_NULL: // 未设置当前设备
			MyAppContext.makeToast(R.string.no_device);
			lv_info.onLoadComplete();
			break;
		case DOWNLOAD_FAIL:
			MyAppContext.makeToast(R.string.fail);

			lv_info.onLoadComplete();
			// A failed download reports PAGE_SIZE as the result size, the same value a full page
			// would give.
			lv_info.setResultSize(PAGE_SIZE);
			break;
		case DOWNLOAD_OK:
			MyAppContext.makeToast(R.string.ok);

			// The new page goes after the rows already shown; onRefresh is what empties the list
			// first.
			m_data.addAll(m_tmpdata);
			adapter.notifyDataSetChanged();

			lv_info.onLoadComplete();
			lv_info.setResultSize(m_resultSize);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoad()
	{
		// The offset is the number of rows already held, e.g. 20 after two full pages of 10.
		m_startIndex = m_data.size();
		requestDataInfo();

	}

	@Override
	public void onRefresh()
	{
		// Clears the rows and redraws before resetting the offset, so a refresh starts again from
		// row 0.
		m_data.clear();
		adapter.notifyDataSetChanged();
		m_startIndex = 0;
		requestDataInfo();
	}

	@Override
	public void onClick(View v)
	{
		int resid = v.getId();

		if (resid == R.id.backtolast)
		{
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

	}

	@Override
	public void onSendCmdAnswer(int result, String guid, String answer, short cmd, short cmdIndex)
	{

	}
}

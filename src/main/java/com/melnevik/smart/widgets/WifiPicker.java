/*
 * Shows a list dialog of Wi-Fi networks that closes on an outside touch. Each TsvWifiInfo becomes
 * a StringImageHolder holding its SSID and a signal icon chosen by strength, stored in strImvList,
 * which backs the adapter. setData rebuilds that same list and notifies the adapter. Tapping a row
 * reports the SSID and position to the listener, if one is set, and then dismisses the dialog.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnevik.smart.adapters.ListViewStringImageAdapter;
import com.melnevik.smart.data.StringImageHolder;
import com.melnevik.smart.data.TsvWifiInfo;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义WifiPicker
 */
public class WifiPicker extends Dialog implements AdapterView.OnItemClickListener {

    ListViewStringImageAdapter adapter;

    /**
     * setData clears and refills this list in place before calling notifyDataSetChanged, so the
     * list object handed to the adapter never changes.
     */
    List<StringImageHolder> strImvList = new ArrayList<StringImageHolder>();
    IOnItemChoose listener = null;

    public interface IOnItemChoose {
        public void onPickerItemChoose(String name, int position);
    }

    public WifiPicker(Context context, List<TsvWifiInfo> wifiList) {
        super(context, R.style.spinnerdialog);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.formcustomspinner, null);
        ListView list = (ListView) view.findViewById(R.id.formcustomspinner_list);
        for (TsvWifiInfo wifi : wifiList) {
            StringImageHolder h = new StringImageHolder();
            h.name = wifi.ssid;
            h.resId = getImvResByStrength(wifi.strength);
            strImvList.add(h);
        }
        adapter = new ListViewStringImageAdapter(context, strImvList, true);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The content is 650 pixels wide and as tall as its parent.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(650, ViewGroup.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(true);
        addContentView(view, params);
    }

    public void setData(List<TsvWifiInfo> wifiList) {
        strImvList.clear();
        for (TsvWifiInfo wifi : wifiList) {
            StringImageHolder h = new StringImageHolder();
            h.name = wifi.ssid;
            h.resId = getImvResByStrength(wifi.strength);
            strImvList.add(h);
        }
        adapter.notifyDataSetChanged();
    }

    public void setIOnItemChooseListener(IOnItemChoose listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes strImvList directly, because the adapter's rows are built from that
        // list in the same order.
        String name = strImvList.get(position).name;
        if (listener != null) {
            listener.onPickerItemChoose(name, position);
        }
        dismiss();
    }

    /**
     * Buckets strength into icons by strength / 33 + 1. For example, 20 gives 1 and signal1, 50
     * gives 2 and signal2, and 100 gives 4 and signal3. Any result outside 0 to 4 keeps the
     * initial wifi_signal1.
     */
    private int getImvResByStrength(int strength) {
        int result = R.drawable.wifi_signal1;
        int signal = strength / 33 + 1;
        switch (signal) {
            case 0:
            case 1:
                result = R.drawable.wifi_signal1;
                break;
            case 2:
                result = R.drawable.wifi_signal2;
                break;
            case 3:
            case 4:
                result = R.drawable.wifi_signal3;
                break;
        }
        return result;
    }
}

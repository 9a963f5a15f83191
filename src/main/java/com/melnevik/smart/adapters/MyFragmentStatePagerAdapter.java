/*
 * Pages through a fixed list of fragments supplied by the caller and returns them by position;
 * getCount follows the size of that list.
 */
package com.melnevik.smart.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	ArrayList<Fragment> FList = new ArrayList<Fragment>();

	public MyFragmentStatePagerAdapter(FragmentManager fm,ArrayList<Fragment> list){
		super(fm);
		FList = list;
	}
	@Override
	public int getCount() {
		return FList.size();
	}

	@Override
	public Fragment getItem(int position) {
		Log.i("trace", "==============================="+position);
		return FList.get(position);
	}
	@Override  
    public int getItemPosition(Object object) {  
		// Defers to the base class, which reports POSITION_UNCHANGED, so existing pages are kept
		// when notifyDataSetChanged is called.
		return super.getItemPosition(object); 
    }  	
}

/*
 * Shows the TV remote screen by inflating the sm_tv_remote_activity layout on creation; it keeps
 * no state.
 */
package com.melnevik.smart.remotes;

import android.app.Activity;
import android.os.Bundle;

import com.melnevik.smarthome1.R;

public class TvRemoteActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sm_tv_remote_activity);
    }
}

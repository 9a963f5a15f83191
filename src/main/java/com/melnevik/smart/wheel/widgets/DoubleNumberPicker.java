/*
 * Dialog anchored to the bottom of the screen with two cyclic number wheels; it returns a pair of
 * values together with an id chosen by the caller. The constructors only store each wheel's start,
 * item count, step and preselected item. onCreate builds the views from them when the dialog is
 * first shown, so the wheels do not exist before then. OK converts each selected item index back
 * into a value, passes both to the listener set with setNumberPickerListener and closes the
 * dialog. Cancel closes it without a callback.
 */
package com.melnevik.smart.wheel.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnevik.smart.adapters.DateNumericAdapter;
import com.melnevik.smarthome1.R;

public class DoubleNumberPicker extends AlertDialog implements android.view.View.OnClickListener
{
    private WheelView picker1;
    private WheelView picker2;

    private int start1; 
    private int count1;
    private int interval1 = 1;
    private int current1;
    private int start2; 
    private int count2;
    private int interval2 = 1;
    private int current2;
    /**
     * This id is passed back to the listener so that one listener can tell several pickers apart.
     */
    private int identifyId;

    private TextView tv_ok;
    private TextView tv_cancel;
    
    IDoubleNumberPickerListener listener;
    
    /**
     * cu1 and cu2 are item indexes on the wheels, not values: with start 0 and step 5, a cu1 of 3
     * preselects 15.
     */
    public DoubleNumberPicker(Context context, int id, int s1, int c1,int i1, int cu1,int s2,int c2,int i2,int cu2)
    {
        super(context);
        this.start1 = s1;
        this.count1 = c1;
        this.interval1 = i1;
        this.current1 = cu1;
        this.start2 = s2;
        this.count2 = c2;
        this.interval2 = i2;
        this.current2 = cu2;
        this.identifyId = id;  
    }
    
    /**
     * This constructor takes inclusive end values and derives the item count, so 0 to 23 gives 24
     * items. The steps keep their default of 1.
     */
    public DoubleNumberPicker(Context context, int id, int s1, int e1,int cu1,int s2,int e2,int cu2)
    {
        super(context);
        this.start1 = s1;
        this.count1 = e1-s1+1;
        this.current1 = cu1;
        this.start2 = s2;
        this.count2 = e2-s2+1;
        this.current2 = cu2;
        this.identifyId = id;  
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.double_picker_layout);
        
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The dialog fills the screen width, sits at the bottom and is only as tall as its
        // content.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        
        tv_ok = (TextView) findViewById(R.id.bt_ok);
        tv_cancel = (TextView) findViewById(R.id.bt_cancel);
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);   
        
        picker1 = (WheelView) findViewById(R.id.numberPicker1);
        picker1.setViewAdapter(new DateNumericAdapter(getContext(), start1, count1, interval1));
        picker1.setCurrentItem(current1);
        // A cyclic wheel wraps from its last item back to the first.
        picker1.setCyclic(true);
        picker2 = (WheelView) findViewById(R.id.numberPicker2);
        picker2.setViewAdapter(new DateNumericAdapter(getContext(), start2, count2, interval2));
        picker2.setCurrentItem(current2);
        picker2.setCyclic(true);
    }

    public void setNumberPickerListener(IDoubleNumberPickerListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.bt_cancel:
                this.dismiss();
                break;
            case R.id.bt_ok:
                int curItem1 = picker1.getCurrentItem();
                int curItem2 = picker2.getCurrentItem();
                if(listener != null)
                    listener.onDoubleNumberSet(this.identifyId,curItem1 * interval1 + start1,curItem2 * interval2 + start2);
                this.dismiss();
                break;
        }
    }
    
    public interface IDoubleNumberPickerListener{
        public void onDoubleNumberSet(int id,int value1,int value2);
    }

}

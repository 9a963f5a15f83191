/*
 * Dialog anchored to the bottom of the screen with one cyclic wheel covering the whole numbers
 * from start to end, labelled with a unit and a title. The constructor stores the range, the
 * preselected item and an id chosen by the caller. onCreate builds the wheel from these when the
 * dialog is shown. OK reports the selected number with that id to the listener set with
 * setNumberPickerListener, and Cancel closes the dialog without a callback.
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

public class NumberPickerDialog extends AlertDialog implements android.view.View.OnClickListener
{
    private WheelView picker;

    private int start; 
    private int end; 
    private int current;
    private String unitText;
    private String title;
    private int identifyId;

    private TextView tv_ok;
    private TextView tv_cancel;
    
    INumberPickerListener listener = null;
    
    /**
     * cu is an item index, not a value, and is passed straight to the wheel.
     */
    public NumberPickerDialog(Context context, String unit,String title,int id, int s, int e,int cu)
    {
        // This dialog uses the pickerdialog style, whereas DoubleNumberPicker keeps the default
        // theme.
        super(context,R.style.pickerdialog);
        this.start = s;
        this.end = e;
        this.current = cu;
        this.identifyId = id;
        this.unitText = unit;
        this.title = title;
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.numberpicker_dialog);
        
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        
        tv_ok = (TextView) findViewById(R.id.bt_ok);
        tv_cancel = (TextView) findViewById(R.id.bt_cancel);
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);   
        
        picker = (WheelView) findViewById(R.id.numberPicker);
        // The adapter is given the start and end values directly, so the wheel steps by one.
        picker.setViewAdapter(new DateNumericAdapter(getContext(), start, end));
        picker.setCurrentItem(current);
        picker.setUnit(unitText);
        picker.setTitle(title);
        picker.setCyclic(true); 
    }

    public void setNumberPickerListener(INumberPickerListener listener)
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
                int curItem = picker.getCurrentItem();
                if(listener != null)
                    listener.onNumberSet(this.identifyId,curItem + start);
                this.dismiss();
                break;
        }
    }
    
    public interface INumberPickerListener{
        public void onNumberSet(int id,int number);
    }

}

/*
 * Dialog anchored to the bottom of the screen that lets the user pick one string from a list on a
 * non-cyclic wheel and reports the choice. The public constructor stores the list, the preselected
 * index and an id chosen by the caller. onCreate feeds the list to a TextPickerAdapter when the
 * dialog is shown. OK passes the id, the selected string and its index to the listener set with
 * setTextSetListener, and Cancel only closes the dialog.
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

import com.melnevik.smart.adapters.TextPickerAdapter;
import com.melnevik.smarthome1.R;

import java.util.List;

public class TextPickerDialog extends AlertDialog implements android.view.View.OnClickListener
{
    private WheelView picker;

    private int current;
    private int identifyId;

    private TextView tv_ok;
    private TextView tv_cancel;
    
    ITextSetListener listener = null;
    List<String> strlist = null;
    
    /**
     * This constructor sets only the style: the list stays null and the id and position stay 0
     * unless they are set some other way.
     */
    protected TextPickerDialog(Context context)
    {
        super(context,R.style.pickerdialog);
    }
    
    public TextPickerDialog(Context context,int id, List<String> strlist,int current)
    {
        super(context,R.style.pickerdialog);
        identifyId = id;
        // The list reference itself is kept, so the same list is read both when the wheel is built
        // and when OK is pressed.
        this.strlist = strlist;
        this.current = current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The number picker layout and its numberPicker wheel are reused here to show text.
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
        TextPickerAdapter adapter = new TextPickerAdapter(getContext());
        adapter.setData(strlist);
        picker.setViewAdapter(adapter);
        picker.setCurrentItem(current);
        // Because the wheel is not cyclic, it stops at the first and last strings instead of
        // wrapping.
        picker.setCyclic(false);
    }

    public void setTextSetListener(ITextSetListener listener)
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
                    listener.onTextSet(this.identifyId,strlist.get(curItem),curItem);
                this.dismiss();
                break;
        }
    }
    
    public interface ITextSetListener{
        public void onTextSet(int id,String text,int pos);
    }

}

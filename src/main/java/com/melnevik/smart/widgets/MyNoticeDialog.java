/*
 * Builds a non-cancelable notice dialog from the notice_dialog layout, with a title, a body text
 * and up to three text buttons: ok, cancel and middle. Callers set the texts and choose a button
 * layout with setOnlyOkButton, setThreeButtons or setNoButton before showing it, and may register
 * an IOnResultListener. Each button click first dismisses the dialog and then reports which button
 * was pressed, if a listener is set. Of the shown calls, only setThreeButtons makes the middle
 * button visible.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.smarthome1.R;

/***
 * 这是Tsv通用的Dialog
 *
 */
public class MyNoticeDialog extends Dialog implements View.OnClickListener {
    private TextView tv_ok;
    private TextView tv_cancel;
    private LinearLayout ll_buttons;
    private TextView tv_middle;
    private TextView tv_title;
    private TextView tv_content;

    /**
     * May stay null; the buttons still dismiss the dialog without any callback.
     */
    private IOnResultListener _Listener;

    public static interface IOnResultListener {
        public void onOkClicked();

        public void onCancelClicked();

        public void onMiddleClicked();
    }

    public MyNoticeDialog(Context context) {

        super(context, R.style.pickerdialog);

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.notice_dialog, null);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_ok = (TextView) view.findViewById(R.id.tv_ok);
        tv_middle = (TextView) view.findViewById(R.id.tv_middle);
        tv_title = (TextView) view.findViewById(R.id.noticedlg_title);
        tv_content = (TextView) view.findViewById(R.id.noticedlg_content);

        tv_cancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_middle.setOnClickListener(this);

        ll_buttons = (LinearLayout) view.findViewById(R.id.ll_buttons);

        setContentView(view);
        // The back key and outside touches do not close the dialog, so it closes only through a
        // button or a dismiss() call from code.
        setCancelable(false);
    }

    /**
     * Writes to the layout's own title view rather than the window title, which the custom content
     * view does not show.
     */
    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setContent(String content) {
        tv_content.setText(content);
    }

    public void setButtonText(String okText, String cancelText) {
        tv_ok.setText(okText);
        tv_cancel.setText(cancelText);
    }

    public void setOnResultGet(IOnResultListener listener) {
        _Listener = listener;
    }

    /**
     * Hides only cancel; the middle button keeps whatever visibility it already had.
     */
    public void setOnlyOkButton() {
        tv_cancel.setVisibility(View.GONE);

    }


    public void setThreeButtons(String okText, String middleText, String cancelText) {

        tv_ok.setText(okText);
        tv_cancel.setText(cancelText);
        tv_middle.setVisibility(View.VISIBLE);
        tv_middle.setText(middleText);
    }

    /**
     * 设置无上下确定取消键
     */
    public void setNoButton() {
        // Hides the whole button row, so no listener callback can fire and the caller must dismiss
        // the dialog itself.
        ll_buttons.setVisibility(View.GONE);

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:

                // The dialog is dismissed before the listener runs, so the callback sees it
                // already closed.
                dismiss();
                if (_Listener != null)
                    _Listener.onOkClicked();
                break;
            case R.id.tv_cancel:
                dismiss();
                if (_Listener != null)
                    _Listener.onCancelClicked();
                break;
            case R.id.tv_middle:

                dismiss();
                if (_Listener != null)
                    _Listener.onMiddleClicked();
                break;
        }

    }
}

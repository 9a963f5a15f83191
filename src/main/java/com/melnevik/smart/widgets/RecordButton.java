/*
 * Hold-to-record button: a touch down checks the microphone permission and starts a MediaRecorder
 * writing an AMR-NB file, a touch up stops it and reports the file and whole seconds, and a cancel
 * stops it and deletes the file. startRecord and stopRecord share recorder, audioPath and
 * startTime. recorder is null whenever no recording runs, so stopRecord does nothing after a
 * refused, skipped or failed start.
 */
package com.melnevik.smart.widgets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;

/**
 * 按住录音, 松开结束: 录音文件存到savePath下, 结束后回调onFinishedRecord(文件路径, 秒数).
 * 没有录音权限时回调onPermissionDenied.
 */
public class RecordButton extends ImageView
{
	public interface OnRecordStatusListener
	{
		void onPermissionDenied();

		void onFinishedRecord(String audioPath, int recordTime);
	}

	private String savePath = null;
	private OnRecordStatusListener listener = null;
	private MediaRecorder recorder = null;
	private String audioPath = null;
	private long startTime;

	public RecordButton(Context context)
	{
		super(context);
	}

	public RecordButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSavePath(String path)
	{
		savePath = path;
	}

	public void setOnRecordStatusListener(OnRecordStatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A refused permission consumes the gesture without the pressed state; the later touch
			// up then finds recorder null and does nothing.
			if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				if (listener != null)
					listener.onPermissionDenied();
				return true;
			}
			setPressed(true);
			startRecord();
			return true;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			stopRecord(true);
			return true;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			stopRecord(false);
			return true;
		}
		// Every event is consumed, so this view keeps receiving the rest of the gesture up to its
		// up or cancel.
		return true;
	}

	private void startRecord()
	{
		// Without setSavePath nothing records and recorder stays null.
		if (savePath == null)
			return;
		File dir = new File(savePath);
		if (!dir.exists())
			dir.mkdirs();
		// The file name is the current time in milliseconds plus ".amr", so each press gets its
		// own file.
		audioPath = new File(dir, System.currentTimeMillis() + ".amr").getPath();
		recorder = new MediaRecorder();
		try
		{
			// MediaRecorder needs source, format, encoder and output file set in this order before
			// prepare() and start().
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(audioPath);
			recorder.prepare();
			recorder.start();
			// Taken only once start() has succeeded, so the reported duration covers actual
			// recording.
			startTime = System.currentTimeMillis();
		} catch (Exception e)
		{
			Log.e("RecordButton", "start record fail", e);
			// The recorder is released and set to null so stopRecord skips it, and the partly
			// written file is removed.
			recorder.release();
			recorder = null;
			new File(audioPath).delete();
		}
	}

	/**
	 * finished: 松开手指为true, 取消为false(删除文件).
	 */
	private void stopRecord(boolean finished)
	{
		if (recorder == null)
			return;
		boolean ok = true;
		try
		{
			recorder.stop();
		} catch (RuntimeException e)
		{
			// 录音太短时stop会失败
			ok = false;
		}
		recorder.release();
		recorder = null;
		// Integer division truncates: a press held for 2.9 s reports 2.
		int recordTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
		// Only a normal release with a successful stop() reaches the listener; a cancel or a
		// failed stop deletes the file instead.
		if (finished && ok)
		{
			if (listener != null)
				listener.onFinishedRecord(audioPath, recordTime);
		} else
		{
			new File(audioPath).delete();
		}
	}
}

/*
 * Collects feedback text and sends it with FeedBackTask. The confirm button rejects empty input,
 * otherwise confirmFeedBack cancels any earlier send still running, shows a long "sending" toast
 * and starts a new task. The task's listener hides that toast, then on success shows a
 * confirmation and closes the screen, and on failure shows an error and leaves the text in place
 * for a retry.
 */
package com.peldevo.doudou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.teltenex.android.R;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.base.BaseActivity;
import com.peldevo.doudou.task.FeedBackTask;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.util.CompatUtils;

public class FeedbackActivity extends BaseActivity {
    private EditText feedbackEditText;
    private FeedBackTask feedBackTask = null;
    
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart("FeedbackActivity"); // 统计页面
	}

	public void onPause() {
	    MobclickAgent.onPageEnd("FeedbackActivity");
	    super.onPause();
	}    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setupTopBannerTitle("意见反馈");
		initBackButton();
		sm = getSlidingMenuForFling();
		feedbackEditText = (EditText)findViewById(R.id.feedback_input_edit);		
        ImageButton confirmButton = (ImageButton)findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only the exact empty string is rejected; text of spaces alone still gets sent.
				if (!feedbackEditText.getText().toString().equals("")) {
					confirmFeedBack();
				} else {
					Toast toast = Toast.makeText(FeedbackActivity.this, "反馈不能为空！", Toast.LENGTH_SHORT);
					toast.show();					
				}
			}
		});
	}
	
	private void confirmFeedBack() {
		// An earlier send still running is cancelled and dropped before the new task replaces it.
		if (feedBackTask != null) {
            feedBackTask.cancel(true);
            feedBackTask = null;
        }
		
		// Final so both callbacks can hide it once the result arrives.
		final Toast toast = Toast.makeText(this, "正在发送...", Toast.LENGTH_LONG);
		toast.show();
		
        feedBackTask = new FeedBackTask(feedbackEditText.getText().toString(), new LoadFinishListener() {				
			@Override
			public void onSuccess() {
				toast.cancel();
				// This local toast shadows the "sending" toast hidden just above.
				Toast toast = Toast.makeText(FeedbackActivity.this, "发送反馈成功", Toast.LENGTH_SHORT);
				toast.show();
				// The screen closes only on success.
				FeedbackActivity.this.finish();
			}
			
			@Override
			public void onFail() {
				toast.cancel();
				Toast toast = Toast.makeText(FeedbackActivity.this, "发送失败，请重试", Toast.LENGTH_SHORT);
				toast.show();
			}
		});
        
        CompatUtils.executeAsyncTask(feedBackTask);
	}
}

/*
 * Wraps a PopupWindow that holds a comment editor for one item shown on a DetailActivity.
 * showAtLocation reveals a dark mask, shows the popup and then raises the soft keyboard. Every way
 * of closing the popup hides the mask again through the dismiss listener. Confirm sends non-empty
 * text through an asynchronous PostCommentTask; on success it clears the editor and asks the
 * activity to reload its comments.
 */
package com.peldevo.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.teltenex.android.R;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.PostCommentTask;
import com.peldevo.doudou.ui.DetailActivity;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;

public class InputPopWindow {

	private PopupWindow popWindow;
	private DetailActivity mActivity;
	private Item mItem;
	private PostCommentTask postCommentTask;
	private EditText inputCommentEditText;
	private View darkMask;
	private View contentView;

	/**
	 * Bound to the thread that builds this object, so the keyboard Runnable runs on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();

	public InputPopWindow(int width, int height, DetailActivity context, Item item) {
		View inputView = context.getLayoutInflater().inflate(R.layout.input_pop, null);
		popWindow = new PopupWindow(inputView, width, height);
		mActivity = context;
		mItem = item;
		init();
	}
	
	public void init(){
		contentView = popWindow.getContentView();
		darkMask = contentView.findViewById(R.id.dark_mask);
		View inputPopBg = contentView.findViewById(R.id.comment_pop_background);
		// Taps on the background area close the popup; the isShowing check skips a popup that is
		// already closed.
		inputPopBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popWindow.isShowing()){
					popWindow.dismiss();
				}
			}
		});
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				darkMask.setVisibility(View.INVISIBLE);
			}
		});
		inputCommentEditText = (EditText) contentView.findViewById(R.id.comment_input_edit);
		ImageButton cancelButton = (ImageButton) contentView.findViewById(R.id.input_cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		ImageButton confirmButton = (ImageButton) contentView.findViewById(R.id.input_confirm_button);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only exactly empty text is rejected; text made of spaces alone still posts.
				if (!inputCommentEditText.getText().toString().equals("")) {
					postComment();
				} else {
					Toast toast=Toast.makeText(mActivity, "评论不能为空！", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	public void postComment() {
		MobclickAgent.onEvent(mActivity, "comment");
		// At most one send runs: an earlier task still in flight is cancelled before the new one
		// starts.
		if (postCommentTask != null) {
			postCommentTask.cancel(true);
			postCommentTask = null;
		}
		final Toast toast=Toast.makeText(mActivity, "正在发送...", Toast.LENGTH_LONG);
		toast.show();
		// The popup closes before the task starts, but the editor keeps its text until success, so
		// a failed send can be retried with the same words.
		popWindow.dismiss();
		postCommentTask = new PostCommentTask(mItem, inputCommentEditText.getText().toString(),new LoadFinishListener() {
			@Override
			public void onSuccess() {
				toast.cancel();
				Toast toast=Toast.makeText(mActivity, "发送评论成功", Toast.LENGTH_SHORT);
				toast.show();
				inputCommentEditText.setText("");
				// Asks the activity to reload its comments in refresh mode.
				mActivity.loadComment(Constants.MODE_REFRESH);
			}

			@Override
			public void onFail() {
				toast.cancel();
				Toast toast=Toast.makeText(mActivity, "发送失败，请重试", Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		CompatUtils.executeAsyncTask(postCommentTask);
	}

	public void showAtLocation(View parent,int gravity, int x, int y) {
		darkMask.setVisibility(View.VISIBLE);
		popWindow.showAtLocation(parent, gravity, x, y);
		popupInputMethodWindow();
	}
	
	private void popupInputMethodWindow() {
		// A zero delay still defers the toggle until the current message finishes, which is after
		// the popup has been shown.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard state, so if the keyboard is already open
				// this call closes it.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 0);
	}
}

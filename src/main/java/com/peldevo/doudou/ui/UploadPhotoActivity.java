/*
 * Lets the user pick or shoot a picture, give it a title and an optional tag, and publish it
 * through a background upload task. A picture arrives as a content or file URI, from the launching
 * intent or from the gallery or camera result, and loadImageFromUri turns it into either raw GIF
 * bytes or a subsampled bitmap, then sizes the preview to match. On publish, the title and picture
 * are checked and upload() sends either the GIF bytes unchanged or the bitmap re-encoded as JPEG.
 * Recommended tags come from the app-wide section list and are shown as a grid of toggle buttons
 * that fill the tag field.
 */
package com.peldevo.doudou.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.Toast;

import com.teltenex.android.R;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.BaseActivity;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.UploadImageTask;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.FileUtils;
import com.peldevo.widgets.XGGIFView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UploadPhotoActivity extends BaseActivity {
	private EditText titleEditText;
	private EditText tagEditText;
	private UploadImageTask uploadImageTask;
	private LinearLayout tagButtonGroupsLayout;
	/**
	 * Holds the tag buttons built by initRecommandTags; cleared on each rebuild.
	 */
	private ArrayList<Button> buttonList;
	private ArrayList<Section> recommandTag;
	/**
	 * After loadImageFromUri, at most one of uploadBitmap and gifData is non-null, and upload()
	 * uses whichever is set.
	 */
	private Bitmap uploadBitmap;
	/**
	 * Raw file bytes are kept for a GIF, so the animation is uploaded and previewed without
	 * decoding to a bitmap.
	 */
	private byte[] gifData;
	private XGGIFView uploadImageView;
	private ProgressDialog uploadProgress;

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end calls pair up across onResume and onPause for the analytics agent.
		MobclickAgent.onPageStart("UploadPhotoActivity");
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("UploadPhotoActivity");
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_activity);

		MobclickAgent.onEvent(this, "prepareUploadPhoto");

		initView();
		// initData needs the views from initView, because it fills the preview and the tag field.
		initData();
		initRecommandTags();
	}

	private void showLoading() {
		// Dismisses any earlier dialog so only the new one is visible.
		if (uploadProgress != null) {
			uploadProgress.dismiss();
		}
		uploadProgress = ProgressDialog.show(this, " ", " 正在上传，请稍候... ", true);
	}

	private void initView() {
		sm = getSlidingMenuForFling();

		uploadImageView = (XGGIFView) findViewById(R.id.upload_image);
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);

		tagButtonGroupsLayout = (LinearLayout) findViewById(R.id.tag_buttons);
		titleEditText = (EditText) findViewById(R.id.title_input_edit);
		tagEditText = (EditText) findViewById(R.id.tag_input_edit);

		ViewGroup.LayoutParams params = scrollView.getLayoutParams();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		float magin = getResources().getDimension(R.dimen.kaka_13_dip);
		// Sets the scroll area to the screen width minus a margin on each side, at a 2:1 ratio;
		// for example, a 1080 px screen with a 39 px margin gives 1002 x 501.
		params.width = (int) (wm.getDefaultDisplay().getWidth() - 2 * magin);
		params.height = Math.round(0.5f * params.width);

		ImageButton backButton = (ImageButton) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button publishButton = (Button) findViewById(R.id.publish);
		publishButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onPublishButtonPressed();
			}
		});
		ImageButton choosebutton = (ImageButton) findViewById(R.id.choosePicButton);
		choosebutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPicker();
			}
		});
		buttonList = new ArrayList<Button>();
	}

	@Override
	public void onBackPressed() {
		// With no sliding menu, back closes the activity; otherwise it opens the menu. A
		// successful upload also leaves the screen this way.
		if (sm == null) {
			finish();
		} else {
			sm.showMenu();
		}
	}

	public void onPublishButtonPressed() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hides the keyboard first, so the toasts and progress dialog aren't covered.
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
		// The title and a picture are required; an empty tag is allowed.
		if (titleEditText.getText() == null
				|| titleEditText.getText().toString().equals("")) {
			Toast toast = Toast.makeText(this, "标题不能为空！", Toast.LENGTH_SHORT);
			toast.show();
		} else if (gifData == null && uploadBitmap == null) {
			Toast.makeText(this, "请先选择图片！", Toast.LENGTH_SHORT).show();
		} else {
			MobclickAgent.onEvent(this, "UploadPhoto");
			upload();
		}
	}

	public void upload() {
		showLoading();
		// Cancels any earlier upload still running, so only one request per press is in flight.
		if (uploadImageTask != null) {
			uploadImageTask.cancel(true);
			uploadImageTask = null;
		}
		
		byte[] imageData;
		
		// With no GIF bytes held, uploadBitmap is the decoded picture (onPublishButtonPressed
		// checks that one is held); a still image is only sent after re-encoding as JPEG at
		// quality 80.
		if (gifData == null) {
			int width = uploadBitmap.getWidth();
			int height = uploadBitmap.getHeight();
			if (width > 1024) {
				// Only images wider than 1024 px are scaled, keeping the aspect ratio; for
				// example, 2048 x 1536 gives scale 0.5 and a 1024 x 768 result. The scaled bitmap
				// replaces uploadBitmap.
				int newWidth = 1024;
			    float scale = newWidth / (float) width;
			    Matrix matrix = new Matrix();
			    matrix.postScale(scale, scale);
			    uploadBitmap = Bitmap.createBitmap(uploadBitmap, 0, 0, width, height, matrix, true);
			}	
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			imageData = baos.toByteArray();
		} else {
			imageData = gifData;
		}
		uploadImageTask  = new UploadImageTask(
				titleEditText.getText().toString(), 
				imageData,
				tagEditText.getText().toString(), 
				new LoadFinishListener() {

					@Override
					public void onSuccess() {
						// Success clears the dialog field, so a later showLoading has nothing to
						// dismiss.
						if (uploadProgress != null) {
							uploadProgress.hide();
							uploadProgress.cancel();
							uploadProgress = null;
						}
						Toast toast = Toast.makeText(UploadPhotoActivity.this,
								"发布成功！", Toast.LENGTH_LONG);
						toast.show();
						onBackPressed();
					}

					@Override
					public void onFail() {
						if (uploadProgress != null) {
							uploadProgress.dismiss();
						}
						Toast toast = Toast.makeText(UploadPhotoActivity.this,
								"发布失败！", Toast.LENGTH_LONG);
						toast.show();
					}

				});
		// The task runs in the background; the listener's callbacks drive the dialog and the
		// toasts.
		CompatUtils.executeAsyncTask(uploadImageTask);
	}

	private void initData() {
		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		try {
			// A failure to load the URI is only logged, so the screen still opens with an empty
			// preview.
			loadImageFromUri(uri);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle bundle = intent.getExtras();
		if (!TextUtils.isEmpty(bundle.getString("upload_tag"))) {
			tagEditText.setText(bundle.getString("upload_tag"));
		}
	}

	private void loadImageFromUri(Uri uri) {
		if (uploadBitmap != null) {
			// The view is cleared before recycle(), so it never draws a recycled bitmap.
			uploadImageView.setImageDrawable(null);
			uploadBitmap.recycle();
			uploadBitmap = null;
		}
		
		if (gifData != null) {
			gifData = null;
		}
		
		boolean isGIF = false;
		File file = null;
		
		try {
			// Resolves the URI to a file path through the media DATA column, so the header can be
			// read straight from the file. If the query or header read throws, isGIF stays false
			// and the image is decoded as a still.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor actualimagecursor = managedQuery(uri, proj, null,
					null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			String img_path = actualimagecursor
					.getString(actual_image_column_index);
			file = new File(img_path);

			byte[] headerData = FileUtils.readFileHeader(file);
			isGIF = isGifFile(headerData);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (isGIF) {
			gifData = FileUtils.readFile(file);
			
		} else {
			ContentResolver cr = getContentResolver();
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();

				
				// Files over 1.5 MB (1,572,864 bytes) are decoded at a quarter of each dimension
				// and smaller ones at half, to limit memory; a 2 MB photo of 4000 x 3000 gives a
				// 1000 x 750 bitmap. With no file resolved, the sample size is 2.
				if (file != null && file.length()> 1024 * 1024 * 1.5) {
					opt.inSampleSize = 4;
				} else {
					opt.inSampleSize = 2;
				}	
				
				// Decoding goes through the content resolver rather than the file path, so it also
				// works when the path lookup failed.
				InputStream in = cr.openInputStream(uri);
				try {
					uploadBitmap = BitmapFactory.decodeStream(in, null, opt);
				} finally {
					in.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (gifData != null) {
			uploadImageView.setGifImage(gifData);
		} else if (uploadBitmap != null) {
			uploadImageView.setImageBitmap(uploadBitmap);
		}

		// The preview height is fixed to the picture's shape each time a new picture is loaded.
		layoutPhotoView();
	}

	private void layoutPhotoView() {
		ViewGroup.LayoutParams params = uploadImageView.getLayoutParams();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		float magin = getResources().getDimension(R.dimen.kaka_13_dip);
		params.width = (int) (wm.getDefaultDisplay().getWidth() - 2 * magin);
	
		if (uploadBitmap != null) {
			// Keeps the bitmap's aspect ratio at the fixed width; for example, 800 x 600 at width
			// 1002 gives round(751.5) = 752.
			params.height = Math.round((float) uploadBitmap.getHeight()
					/ uploadBitmap.getWidth() * params.width);
		} else if (uploadImageView.getDrawable() != null) {
			// For a GIF there is no bitmap, so the drawable's intrinsic size is used; density
			// scales both sides and cancels in the ratio. A zero height leaves the earlier height.
			float desity =  getResources().getDisplayMetrics().density;
			int width = (int) (uploadImageView.getDrawable().getIntrinsicWidth() * desity);
			int height = (int) (uploadImageView.getDrawable().getIntrinsicHeight() * desity);
			
			if (height != 0) {
				params.height = Math.round((float) height
						/ width * params.width);
			}
		}
		uploadImageView.setLayoutParams(params);
	}

	private void initRecommandTags() {
		tagButtonGroupsLayout.removeAllViews();
		buttonList.clear();
		// Rebuilt from scratch each call, keeping only sections flagged as recommended, in list
		// order.
		recommandTag = new ArrayList<Section>();
		
		if (App.getInstance().getSectionList() != null) {
			for (int i = 0; i < App.getInstance().getSectionList().size(); i++) {
				Section section = App.getInstance().getSectionList().get(i);
				if (section.isRecommand()) {
					recommandTag.add(section);
				}
			}
		}

		LinearLayout tableRow = null;
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Resources r = getResources();
		float magin = r.getDimension(R.dimen.kaka_13_dip);
		float middleMagin = r.getDimension(R.dimen.kaka_8_dip);
		float topMagin = r.getDimension(R.dimen.kaka_10_dip);
		float buttonHeight = dip2px(this, 35);
		// Four buttons and three gaps fill the width; for example, (1080 - 78 - 72) / 4 = 232 px
		// each.
		int buttonWidth = (int) ((wm.getDefaultDisplay().getWidth() - 2 * magin - 3 * middleMagin) / 4);
		
		// Four tag buttons per row
		for (int i = 0; i < recommandTag.size(); i++) {
			// Every fourth button starts a new row, with a fixed height and a bottom gap.
			if (i % 4 == 0) {
				tableRow = new LinearLayout(this);
				LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, (int) buttonHeight);
				tableRow.setOrientation(LinearLayout.HORIZONTAL);
				lineParams.setMargins(0, 0, 0, (int) topMagin);
				tableRow.setLayoutParams(lineParams);
			}
			final Section section = recommandTag.get(i);
			Button button = new Button(this);
			button.setBackgroundResource(R.drawable.tag_button_selector);
			button.setText("#" + section.getTagTitle());
			// The index stored as the view tag tells the shared click logic which section was
			// pressed.
			button.setTag(i);
			button.setTextSize(13);
			button.setTextColor(Color.parseColor("#363636"));
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					
					if (index < recommandTag.size()) { 
						// Pressing a tag that already fills the field clears it; any other tag
						// replaces the text.
						if (tagEditText.getText().toString().equals(recommandTag.get(index).getTagTitle())) {
							tagEditText.setText("");
						} else {
							tagEditText.setText(recommandTag.get(index).getTagTitle());
						}
					}
				}

			});

			TableRow.LayoutParams params = new TableRow.LayoutParams(buttonWidth, (int) buttonHeight);
			// The first button in a row has no left margin, so the row keeps the total width
			// worked out above.
			if (i % 4 == 0) {
				params.setMargins(0, 0, 0, 0);
			} else {
				params.setMargins((int) middleMagin, 0, 0, 0);
			}
			params.gravity = Gravity.CENTER;
			button.setLayoutParams(params);
			tableRow.addView(button);

			// The row is added when its first button is, and later buttons join it through the
			// shared tableRow reference.
			if (i % 4 == 0) {
				tagButtonGroupsLayout.addView(tableRow);
			}
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; 35 dp at density 3 gives
		// 105.5, so 105.
		return (int) (dpValue * scale + 0.5f);
	}
	
	private void showPicker() {
		CharSequence[] items = { "相册", "相机" };
		new AlertDialog.Builder(this).setTitle("选择图片来源").setItems(items,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens a gallery chooser; item 1 starts the camera.
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							startActivityForResult(Intent.createChooser(intent,
									"选择图片"), Constants.SELECT_PICTURE);
						}else{
							// The camera writes to a fixed cache path that onActivityResult reads
							// back.
							String out_file_path = FileCache.getUploadImageFile();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(out_file_path)));  
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							startActivityForResult(intent, Constants.SELECT_CAMER);  
						}
					}
				}).create().show();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.SELECT_PICTURE || requestCode == Constants.SELECT_CAMER) {
			if (resultCode == RESULT_OK) {
				Uri uri;
				// A camera result may carry no data URI, so the known output file is used in its
				// place.
				if (data != null && data.getData() != null) {
					uri = data.getData();
				} else {
					String out_file_path = FileCache.getUploadImageFile();
					uri = Uri.fromFile(new File(out_file_path));
				}
				loadImageFromUri(uri);
			}
		}
	}
	
	// Checks the header bytes: PNG, GIF, JPEG (JFIF)
	public boolean isGifFile(byte[] data) {
		// The checks run in order and only the GIF match returns true; when the first two checks
		// fail, the array must hold at least ten bytes.
		if (data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47) {
			return false;
		}else if (data[0] == 0x47 && data[1] == 0x49 && data[2] == 0x46) {
			return true;
		}else if (data[6] == 0x4A && data[7] == 0x46 && data[8] == 0x49 && data[9] == 0x46) {
			return false;
		}else{
			return false;
		}
	}
}

/*
 * Binds the Items of one Section to article rows: title, like and comment counts, an optional
 * image that may be a GIF, a share button and, only for PUBLISH sections, a delete button that
 * asks for confirmation before starting a DeleteTask. Every image view that gets bound is kept in
 * gifList. Starting one GIF by tap or by auto-play stops all the others in that list. The adapter
 * is also the list's scroll listener: while a scroll is in progress it reports reaching the end to
 * the ScrollToEndListener, and when scrolling stops on Wi-Fi it auto-plays the GIF nearest the
 * vertical middle of the screen. update() must be called after the section's items change.
 */
package com.peldevo.doudou.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltenex.android.R;
import com.peldevo.doudou.base.ImageListLoader;
import com.peldevo.doudou.imageloader.ListImageViewLoaderHandler;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.model.SectionType;
import com.peldevo.doudou.task.DeleteTask;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.ScrollToEndListener;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.CommonUtils;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.widgets.LikeButton;
import com.peldevo.widgets.SharePopWindow;
import com.peldevo.widgets.XGGIFView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter for article list
 */
public class ItemListAdapter extends DoudouAdapter implements AbsListView.OnScrollListener {

	private ImageListLoader imageListLoader;
	private Activity mContext;

	private Section currentSection;
	private ArrayList<Item> itemList;
	private LayoutInflater layoutInflater;
	/**
	 * Holds each distinct image view bound so far, checked by identity; entries are never removed,
	 * so the size tracks the number of row views ever created.
	 */
	private ArrayList<XGGIFView> gifList;

	/**
	 * The visible range from the last onScroll() call; playAutoFitGif() only plays a GIF whose row
	 * lies in this range.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;

	/**
	 * The last state given to onScrollStateChanged(); onScroll() only checks for the end while
	 * this is not idle.
	 */
	private int  scrollState;
	private ScrollToEndListener scrollToEndListener;

	private MainTabActivity mainActivity;

	/**
	 * Null when the two-argument constructor is used; it is handed to every DeleteTask as it
	 * stands.
	 */
	private LoadFinishListener delFinishListener;
	private DeleteTask delTask;

	/**
	 * Created once in init() and reused; each share click sets its item before showing it.
	 */
	private SharePopWindow sharePopupWindow;

	public ItemListAdapter(Activity activity, Section currentSection) {
		this.itemList = currentSection.getItemList();
		this.currentSection = currentSection;
		this.mContext = activity;
		init();
	}

	/**
	 * Same as the other constructor, but also keeps the callback that each delete task reports to.
	 */
	public ItemListAdapter(Activity activity, Section currentSection, LoadFinishListener delCallback) {
		this.itemList = currentSection.getItemList();
		this.currentSection = currentSection;
		this.mContext = activity;
		this.delFinishListener = delCallback;
		init();
	}

	private void init() {
		imageListLoader = ImageListLoader.getInstance();
		layoutInflater = LayoutInflater.from(mContext);
		gifList = new ArrayList<XGGIFView>();

		sharePopupWindow = new SharePopWindow(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, mContext, null);
	}

	@Override
	public int getCount() {
		return itemList == null ? 0 : itemList.size();
	}

	@Override
	public Object getItem(int position) {

		if (position < 0) {
			position = 0;
		}

		// With 5 items, position 7 becomes index 4 and -2 becomes index 0.
		if (position >= itemList.size()) {
			position = itemList.size() - 1;
		}

		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Item item = itemList.get(position);

		View view = getArticleView(position, item, convertView);
		return view;
	}

	private View getArticleView(int position, Item item, View convertView) {
		View view = convertView;

		ArticleViewHolder viewHolder;
		// A null convertView, or one whose tag is not an ArticleViewHolder, gets a freshly
		// inflated row so the cast below cannot fail.
		if (view == null || !(view.getTag() instanceof  ArticleViewHolder)) {
			viewHolder = new ArticleViewHolder();
			view = layoutInflater.inflate(R.layout.list_item_row, null);
			viewHolder.articleTitleTextView = (TextView) view
					.findViewById(R.id.article_title);

			viewHolder.articleImageView = (XGGIFView) view.findViewById(R.id.article_image);
			viewHolder.articleImageViewLayout = (FrameLayout) view.findViewById(R.id.article_image_layout);
			viewHolder.articleLayout = (LinearLayout) view.findViewById(R.id.article_layout);
			
			viewHolder.moreLayout = (FrameLayout) view.findViewById(R.id.more_layout);


			viewHolder.likeButton = (LikeButton) view.findViewById(R.id.like_button);

			viewHolder.commentButton = (Button) view.findViewById(R.id.comment_button);
			viewHolder.deleteButton = (ImageButton) view.findViewById(R.id.deletePicButton);
			viewHolder.shareButton = (ImageButton) view.findViewById(R.id.share_button);
			view.setTag(viewHolder);
		}else{
			viewHolder = (ArticleViewHolder) view.getTag();
		}

		// The comment button only shows a count here; this adapter never gives it a click
		// listener.
		viewHolder.commentButton.setClickable(false);
		ViewGroup.LayoutParams params = viewHolder.articleImageViewLayout.getLayoutParams();

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		float magin          =   mContext.getResources().getDimension(R.dimen.kaka_13_dip);
		// The image area spans the screen minus a margin on each side, e.g. a 1080 px wide screen
		// with a 39 px margin gives 1002 px.
		params.width = (int) (wm.getDefaultDisplay().getWidth() - 2 * magin);

		// Reset on every bind, before either branch runs.
		viewHolder.articleImageView.clearGIF();
		// Only the image bindings depend on the item having an image; title, counts and buttons
		// are bound for every row.
		if(item.getImage() == null){
			viewHolder.articleImageViewLayout.setVisibility(View.GONE);
			params.height = 0;
			// A recycled view must not keep an earlier row's GIF.
			viewHolder.articleImageView.previewUrl = null;
			viewHolder.articleImageView.setOriginalUrl(null);
		}else{
			viewHolder.articleImageViewLayout.setVisibility(View.VISIBLE);
			params.height = item.getImage().getFitHeight(params.width);
			// Still images taller than 16:9 are cut to a 9:16 height and show the "more" overlay:
			// width 1000 with fit height 2000 gives ratio 2.0 > 1.78, so the height becomes 562.
			// GIFs keep their full fit height.
			if(!item.getImage().isGIF() && ((float) params.height / params.width) > 16 / 9f){
				params.height =(int)(params.width * 0.5625f);
				viewHolder.moreLayout.setVisibility(View.VISIBLE);
			}else{
				viewHolder.moreLayout.setVisibility(View.INVISIBLE);
			}
			viewHolder.articleImageViewLayout.setLayoutParams(params);

			// Drops the earlier item's picture so the row shows nothing old while the new preview
			// loads.
			viewHolder.articleImageView.setImageDrawable(null);
			// These helper views live in the row, not the holder, so they are looked up and handed
			// to the image view on every bind.
			viewHolder.articleImageView.gifLogo = (ImageView) view.findViewById(R.id.gif_flag);
			viewHolder.articleImageView.gifLoading = (ImageView) view.findViewById(R.id.gif_loading);
			viewHolder.articleImageView.setProgressBar((ProgressBar) view.findViewById(R.id.progressbar));
			viewHolder.articleImageView.showLoading(false);

			// playAutoFitGif() uses this position to check whether the view's row is in the
			// visible range.
			viewHolder.articleImageView.setPosition(position);
			// Adds the view only if it is not yet listed, so a recycled view is stored once.
			addGifView(viewHolder.articleImageView);


			if(item.getImage().isGIF()){
				viewHolder.articleImageView.setClickable(true);
				viewHolder.articleImageView.previewUrl = item.getImage().getPreviewUrl();
				viewHolder.articleImageView.setOriginalUrl(item.getImage().getOriginalUrl());
				// A tap stops every other GIF first, then plays this one only if it has an
				// original URL, which only this branch sets.
				viewHolder.articleImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View imageView) {

						XGGIFView gifView = (XGGIFView) imageView;
						cancelAllGifExceptCurrent(gifView);
						if(gifView.getOriginalUrl() != null){
							gifView.onClickGif();
						}
					}
				});
			}else{
				viewHolder.articleImageView.setClickable(false);
				viewHolder.articleImageView.previewUrl = null;
				viewHolder.articleImageView.setOriginalUrl(null);
			}
			viewHolder.articleImageView.showPreviewLogo(false);

			ListImageViewLoaderHandler loaderHandler = new ListImageViewLoaderHandler(
					viewHolder.articleImageView, item.getImage().getPreviewUrl(), item.getImage().isGIF(), mContext);
			// Loads the preview at the size just computed, so the decoded image fits the laid-out
			// area.
			imageListLoader.loadListImageWithProgress(viewHolder.articleImageView ,
					item.getImage().getPreviewUrl(), loaderHandler, false , params.width, params.height, 0);
		}

		// The item is put in the tag only when the button is shown; the confirm handler reads the
		// item from that tag.
		if(currentSection.getSectionType() == SectionType.PUBLISH){
			viewHolder.deleteButton.setTag(item);
			viewHolder.deleteButton.setVisibility(View.VISIBLE);
		}else{
			viewHolder.deleteButton.setVisibility(View.GONE);
		}
		viewHolder.shareButton.setTag(item);

		viewHolder.articleTitleTextView.setText(item.getTitle());
		viewHolder.likeButton.setText(String.valueOf(item.getLikeNum()));
		viewHolder.commentButton.setText(String.valueOf(item.getCommentNum()));

		viewHolder.likeButton.setLikeState(item.isHasLiked());
		viewHolder.likeButton.setLikeNum(item.getLikeNum());
		viewHolder.likeButton.setTag(item);

		// As with the delete and share buttons, the item comes from the tag when clicked, so a
		// recycled row acts on the item it shows now.
		viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Item item = (Item) v.getTag();
				LikeButton likeButton = (LikeButton) v;
				item.changeLikeState();
				likeButton.likeClicked();
			}
		});
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View deleteButton) {

				// The item is read from the button's tag only after the user confirms; cancelling
				// does nothing.
				new AlertDialog.Builder(mContext)
						.setTitle("确认删除吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Item item = (Item) deleteButton.getTag();
								delButtonPressed(item);
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();

			}
		});

		viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View shareButton) {
				Item item = (Item) shareButton.getTag();
				sharePopupWindow.setShareItem(item);
				// The popup is shown at the top of the activity's window with no offset.
				sharePopupWindow.showAtLocation(mContext,
						Gravity.TOP, 0,0);
			}
		});

		return view;
	}

	private void addGifView(XGGIFView gifView) {

		boolean hasExisted = false;
		Iterator<XGGIFView> itr = gifList.iterator();
		while(itr.hasNext()){
			XGGIFView nextObj = itr.next();
			if(nextObj == gifView){
				hasExisted = true;
			}
		}

		if(hasExisted == false){
			gifList.add(gifView);
		}
	}

	private void cancelAllGifExceptCurrent(XGGIFView currentView){

		Iterator<XGGIFView> itr = gifList.iterator();
		while(itr.hasNext()){
			XGGIFView gifView = itr.next();
			if( gifView != currentView){
				gifView.stopGIF();
			}
		}
	}

	public void cancelAllGif(){
		Iterator<XGGIFView> itr = gifList.iterator();
		while(itr.hasNext()){
			XGGIFView gifView = itr.next();
			if(gifView != null){
				gifView.stopGIF();
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void update() {
		itemList = currentSection.getItemList();
		notifyDataSetChanged();
	}

	private void delButtonPressed(Item item) {
		// An earlier delete still in flight runs on to its end: the user confirmed it too.
		delTask = new DeleteTask(item.getItemId(), delFinishListener);
		CompatUtils.executeAsyncTask(delTask);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Fires only during a scroll, with rows visible and the first row scrolled off. Example:
		// first 15, visible 5, total 20 gives 20 >= 20, so the end is reported.
		if(scrollState != SCROLL_STATE_IDLE){
			if(visibleItemCount != 0 && firstVisibleItem != 0){
				if((firstVisibleItem + visibleItemCount) >= totalItemCount){
					onScrollEnd();
				}
			}
		}
		// Stored on every call so playAutoFitGif() sees the latest visible range.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}

	public void onScrollEnd(){
		if(scrollToEndListener != null){
			scrollToEndListener.onScrollToEnd();
		}
	}

	/**
	 * Screen height in pixels, read once on the first auto-play and cached.
	 */
	int screenHeight = 0;
	private int lastPostion = 0;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Auto-play runs when the list stops scrolling; the new state is stored only after that.
		if(scrollState == SCROLL_STATE_IDLE){
			playAutoFitGif();
		}
		this.scrollState = scrollState;
	}

	/**
	 * Does nothing unless Wi-Fi is connected. Otherwise it picks one GIF view from gifList and
	 * plays it if its row is still on screen.
	 */
	public void playAutoFitGif(){
		if(CommonUtils.isWifiConnected()){

			if(screenHeight == 0){
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				screenHeight = wm.getDefaultDisplay().getHeight();
			}

			XGGIFView AutoFitGif = null;
			int[] autofitLocation = null;

			// Pick the GIF whose center is closest to the vertical center of the screen
			Iterator<XGGIFView> itr = gifList.iterator();
			while(itr.hasNext()){
				XGGIFView nextObj = itr.next();
				int [] location = new int[2];
				nextObj.getLocationOnScreen(location);
				// Distance is measured from each view's vertical center to the screen's. On a 1920
				// px screen the center is 960, and a view at y 700 with height 400 has its center
				// at 900, a distance of 60. Because of the strict '<', the first view checked wins
				// a tie.
				if (AutoFitGif == null || (Math.abs(location[1]+(nextObj.getHeight()/2) - screenHeight/2)
						< Math.abs(autofitLocation[1]+(AutoFitGif.getHeight()/2) - screenHeight/2))) {
					AutoFitGif = nextObj;
					autofitLocation = location;
				}
			}

			if(AutoFitGif != null){
				int position = AutoFitGif.getPosition();
				// Accepts one row before the first visible one up to first + visible: first 10 and
				// visible 4 accept positions 9 to 14.
				if(position >= (firstVisibleItem - 1) && position <= firstVisibleItem + visibleItemCount){
					cancelAllGifExceptCurrent(AutoFitGif);
					// Only views bound from GIF items have an original URL, so still images are
					// never auto-played.
					if(AutoFitGif.getOriginalUrl() != null){
						AutoFitGif.autoPlay();
					}
				}
			}
		}
	}

	/**
	 * Caches a row's child views; it is stored as the row's tag so getArticleView() can tell a
	 * reusable row from any other view.
	 */
	static class ArticleViewHolder {

		//article list view
		TextView articleAuthorTextView;
		TextView articleTimeTextView;
		TextView articleTypeView;
		TextView articleTitleTextView;
		LinearLayout articleLayout;
		XGGIFView articleImageView;
		FrameLayout articleImageViewLayout;

		FrameLayout moreLayout;

		TextView commentNumView;
		Button   commentButton;
		LikeButton likeButton;

		ImageButton deleteButton;
		ImageButton shareButton;
	}

	public MainTabActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainTabActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public ScrollToEndListener getScrollToEndListener() {
		return scrollToEndListener;
	}

	public void setScrollToEndListener(ScrollToEndListener scrollToEndListener) {
		this.scrollToEndListener = scrollToEndListener;
	}

}

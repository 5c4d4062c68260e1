/*
 * Shows one item's detail page: a header with the author, title, image and like and comment
 * counts, above a pull-to-refresh list of the item's comments. onCreate first resolves the item
 * from the intent, either passed whole as the "item" extra or looked up by position in the hot or
 * current section. It builds the views only if an item was found. Pulling down reloads the
 * comments and pulling up loads more through LoadCommentListTask, which fills the item that the
 * adapter also holds. Each successful load refreshes the list and the comment counts. A GIF image
 * stops in onPause and resumes in onResume.
 */
package com.peldevo.doudou.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltenex.android.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.adapter.CommentListAdapter;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.BaseActivity;
import com.peldevo.doudou.base.ImageListLoader;
import com.peldevo.doudou.imageloader.ListImageViewLoaderHandler;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.task.LoadCommentListTask;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.ImageUtils;
import com.peldevo.doudou.util.TimeUtils;
import com.peldevo.widgets.BottomCommentButton;
import com.peldevo.widgets.InputPopWindow;
import com.peldevo.widgets.LikeButton;
import com.peldevo.widgets.SharePopWindow;
import com.peldevo.widgets.XGGIFView;

public class DetailActivity extends BaseActivity implements OnItemClickListener{

    private Item item;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private CommentListAdapter listAdapter;
    private LoadCommentListTask loadCommentDataAsyncTask;
    private Section curSection;
    private View itemView;
    /**
     * Read from the "from_source" extra only when no whole item was passed. "from_hot" selects the
     * hot section.
     */
    protected String source;

    private ImageView userIcon;
    private TextView userName;
    private TextView commentListTitle;
    private TextView time;
    private TextView articleTitleTextView;
    private XGGIFView articleImageView;
    private FrameLayout articleImageViewLayout;
    private Button commentButton;
    private LikeButton likeButton;
    private EditText inputCommentEditText;

    private View contentView;


    private InputPopWindow inputPopupWindow;
    private SharePopWindow sharePopupWindow;

    /**
     * Both directions are live because the mode is set to BOTH in initViews. Each pull cancels any
     * load that is still running.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        	loadComment(Constants.MODE_REFRESH);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        	loadComment(Constants.MODE_MORE);
        }
    };


    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DetailActivity");
	    // ArticleImageView is null when no item was found, because initItemView never ran. Only a
	    // GIF has anything to resume.
	    if (articleImageView != null && articleImageView.isGif())
	    	articleImageView.resume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("DetailActivity");
		super.onPause();
	    // Unlike onResume, this stops the image whether or not it is a GIF.
	    if (articleImageView != null)
	    	articleImageView.stopGIF();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);
        MobclickAgent.onEvent(this, "detailPage");
        // initData must run first because initViews reads item. When initData calls finish, item
        // stays null and initViews sets nothing up.
        initData();
        initViews();
    }

    private void initData() {

        Intent intent = getIntent();
        // A whole item in the extras takes priority over the positional lookup.
        if (intent.getSerializableExtra("item") != null) {
            item = (Item)intent.getSerializableExtra("item");
        }
        else {
            source = intent.getStringExtra("from_source");
            // Without the extra, position defaults to 0, that is, the section's first item.
            int position = intent.getIntExtra("item_position", 0);
            if (source.equals("from_hot"))
            {
                curSection = App.getInstance().getHotSection();
            }
            else
            {
                curSection = App.getInstance().getCurrentSection();
            }
			// A position past the end, for example 5 in a list of 5, finishes the activity
			// instead. finish() does not stop onCreate, so initViews still runs and relies on its
			// null check.
			if (curSection != null && curSection.getItemList() != null
					&& position < curSection.getItemList().size()) {
				item = curSection.getItemList().get(position);
			} else {
				finish();
			}
        }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position,
            long id) {

    }

    private void initViews() {
        // With no item, every view field stays null, which is why onResume and onPause check
        // articleImageView.
        if (item != null) {
            setupTopBannerTitle(item.getTitle());
            initBackButton();

            sm = getSlidingMenuForFling();
            refreshListView = (PullToRefreshListView) findViewById(R.id.comment_listView);
            contentView = findViewById(R.id.detail_container);

            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            refreshListView.setOnRefreshListener(refreshlistener);
            listView = refreshListView.getRefreshableView();
            listView.setFadingEdgeLength(0);
            listView.setCacheColorHint(0);
            listView.setOnItemClickListener(this);

            refreshListView.getLoadingLayoutProxy();

            initItemView();
            // The header is added before setAdapter, as ListView requires on older Android
            // versions.
            listView.addHeaderView(itemView);

            // The adapter gets the item itself, so comments that LoadCommentListTask puts into the
            // item appear after update().
            listAdapter = new CommentListAdapter(this, item);
            listView.setAdapter(listAdapter);

            BottomCommentButton gotoCommentButton = (BottomCommentButton) findViewById(R.id.goto_comment_button);
            // This count is set once from the server number and is not refreshed by setCommentNum.
            gotoCommentButton.setText(String.valueOf(item.getCommentNum()));
            gotoCommentButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Focus is taken first so that the selection also applies in touch mode.
                    // Position 0 is the header, so this scrolls back to the top of the page.
                    listView.requestFocusFromTouch();
                    listView.setSelection(0);
                }

            });

            // The first comment load runs in refresh mode, the same as a pull down.
            loadComment(Constants.MODE_REFRESH);
            initPopUpWindow();

        }
    }

    private void initPopUpWindow() {
        // Both popups fill the screen and are shown from the top of the detail container.
        inputPopupWindow = new InputPopWindow(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,this,item);
        sharePopupWindow = new SharePopWindow(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,this,item);


        ImageButton inputCommentButton = (ImageButton) findViewById(R.id.comment_bottom_button);
        inputCommentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                inputPopupWindow.showAtLocation(contentView, Gravity.TOP, 0, 0);
            }

        });

        ImageButton shareButton = (ImageButton) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                sharePopupWindow.showAtLocation(contentView, Gravity.TOP, 0, 0);
            }

        });

    }

    private void initItemView() {
        // The null check builds the header only once, so a repeated call changes nothing.
        if (itemView == null) {
            itemView = getLayoutInflater().inflate(
                    R.layout.detail_item, null);

            userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
            userName = (TextView) itemView.findViewById(R.id.username);
            time = (TextView) itemView.findViewById(R.id.Time);
            articleTitleTextView = (TextView) itemView
                    .findViewById(R.id.article_title);

            commentListTitle = (TextView) itemView.findViewById(R.id.commentListTitle);

            articleImageView = (XGGIFView) itemView.findViewById(R.id.article_image);
            articleImageViewLayout = (FrameLayout) itemView.findViewById(R.id.article_image_layout);

            likeButton = (LikeButton) itemView
                    .findViewById(R.id.like_button);

            commentButton = (Button) itemView.findViewById(R.id.comment_button);

            // size the image area to the screen width minus margins on both sides
            final ViewGroup.LayoutParams params = articleImageViewLayout.getLayoutParams();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Resources r = getResources();
			float magin = r.getDimension(R.dimen.kaka_13_dip);
			params.width = (int)(wm.getDefaultDisplay().getWidth() - 2*magin);
			// For example, a 720 px wide display with a 20 px margin gives a width of 680, and the
			// height is the image's fit height for 680.
			params.height = item.getImage().getFitHeight(params.width);
			articleImageViewLayout.setLayoutParams(params);

            // The old drawable and any GIF state are cleared before choosing between the GIF path
            // and the still-image path.
            articleImageView.setImageDrawable(null);
            articleImageView.gifLogo = (ImageView) itemView.findViewById(R.id.gif_flag);
            articleImageView.gifLoading = (ImageView) itemView.findViewById(R.id.gif_loading);
            articleImageView.setProgressBar((ProgressBar) itemView.findViewById(R.id.progressbar));
            articleImageView.showLoading(false);

            articleImageView.clearGIF();
            // A GIF only records its preview and original URLs, and resume() starts it. A still
            // image is loaded from its preview URL at the computed layout size.
            if (item.getImage().isGIF()) {
            	articleImageView.previewUrl = item.getImage().getPreviewUrl();
            	articleImageView.setOriginalUrl(item.getImage().getOriginalUrl());
	            articleImageView.resume();
	        } else {
	            articleImageView.setOnClickListener(null);
	            articleImageView.previewUrl = null;
	            articleImageView.setOriginalUrl(null);

	            ListImageViewLoaderHandler loaderHandler = new ListImageViewLoaderHandler(articleImageView, item.getImage().getPreviewUrl(), item.getImage().isGIF(), this);
				ImageListLoader.getInstance().loadListImageWithProgress(articleImageView, item.getImage().getPreviewUrl(), loaderHandler, false, params.width, params.height, 0);
	        }


			// Tapping the image opens DisplayActivity with the serialized item, whichever path was
			// taken above.
			articleImageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View imageView) {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putSerializable("item", DetailActivity.this.item);
                    intent.putExtras(b);
                    intent.setClass(DetailActivity.this, DisplayActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in_highspeed, R.anim.stay);
                }

            });
			
			float avatarWidth = r.getDimension(R.dimen.kaka_50_dip);
			
			// The avatar is drawn round at the size of the 50 dip dimension, converted to pixels.
			ImageUtils.setRoundImageViewBitmap(item.getUser().getAvatar(), userIcon, 0, (int)avatarWidth);

            articleTitleTextView.setText(item.getTitle());

            likeButton.setText(String.valueOf(item.getLikeNum()));
            userName.setText(item.getUser().getUsername());
            time.setText(TimeUtils.getTimeDisplay(item.getCreateDate()));


            // This must follow the lookups of commentButton and commentListTitle, because
            // setCommentNum writes to both.
            setCommentNum();

            likeButton.setLikeState(item.isHasLiked());
            likeButton.setLikeNum(item.getLikeNum());
            likeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DETAILPAGE_NEEDREFRESH tells the caller the like state may have changed. The
                    // item state flips before the button updates.
                    DetailActivity.this.setResult(Constants.DETAILPAGE_NEEDREFRESH);
                    // setResult runs before the state flips, so the caller is told to refresh even
                    // if the user toggles back.
                    DetailActivity.this.item.changeLikeState();
                    DetailActivity.this.likeButton.likeClicked();
                }
            });
        }

    }

    /**
     * Shows the larger of the server comment count and the loaded list size. For example, a count
     * of 3 with 5 loaded comments shows 5. The list title is the empty-list prompt when no
     * comments are loaded and the all-comments title otherwise.
     */
    private void setCommentNum() {
    	
        int commentNum = item.getCommentNum();
        if(item.getCommentList() != null && item.getCommentList().size() > commentNum) {
            commentNum = item.getCommentList().size();
        }
        
		commentButton.setText(String.valueOf(commentNum));
		if(item.getCommentList() == null || item.getCommentList().size() == 0) {
			commentListTitle.setText("暂无评论，快来抢沙发");
		}else {
			commentListTitle.setText("全部评论");
		}
		
    }

    /**
     * Cancels any earlier load before starting a new one. A cancelled AsyncTask does not run
     * onPostExecute, so only the newest load's listener reacts.
     */
    public void loadComment(int mode) {
        
        if (loadCommentDataAsyncTask != null) {
            loadCommentDataAsyncTask.cancel(true);
            loadCommentDataAsyncTask = null;
        }
        
        loadCommentDataAsyncTask = new LoadCommentListTask(item,mode,new LoadFinishListener(){

            @Override
            public void onSuccess() {
                // The list is updated before the pull indicator stops, and the counts are then
                // recomputed from the newly loaded comments.
                listAdapter.update();
                refreshListView.onRefreshComplete();
                setCommentNum();
            }

            @Override
            public void onFail() {
                // A failed load only stops the pull indicator and leaves the list and the counts
                // as they were.
                refreshListView.onRefreshComplete();
            }  
        });
        
        CompatUtils.executeAsyncTask(loadCommentDataAsyncTask);
    }
}

/*
 * Builds the settings screen as an ordered list of integer row ids and turns each id into a row
 * view. initSetting fills the list, adding a spacer and a login/logout row only when App has an
 * account; update() rebuilds it and redraws. getSettingView inflates the spacer, header and login
 * layouts anew on each call. All other ids share one item layout with a cached holder, and each id
 * sets its own title, icon, subtitle and arrow.
 */
package com.peldevo.doudou.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.util.FileUtils;

import java.util.ArrayList;

/**
 * 设置adapter
 * 
 */
public class SettingAdapter extends DoudouAdapter {

    /**
     * Row identifiers stored in settingList; screen order comes from initSetting, not from these
     * values, and SETTING_BLANK can appear more than once.
     */
    public static final int SETTING_HEADER = 0;
    public static final int SETTING_BLANK = 1;
    public static final int SETTING_CHECKUPDATE = 2;
    public static final int SETTING_CLEAR_CACHE = 3;
    public static final int SETTING_SHARE_TO_FRIEND = 4;

    public static final int SETTING_FEED_BACK = 5;
    public static final int SETTING_ABOUT = 6;
    public static final int SETTING_LOGIN = 7;
    public static final int SETTING_SCORE = 8;

    private Context mContext;
    private LayoutInflater layoutInflater;

    /**
     * Null only until the constructor calls initSetting.
     */
    private ArrayList<Integer> settingList = null;

    public SettingAdapter(Context context) {
        this.mContext = context;
        layoutInflater = LayoutInflater.from(mContext);

        initSetting();
    }

    /** 初始化设定 SettingList **/
    public void initSetting() {
        // The same list instance is refilled, so update() keeps the reference and only changes
        // contents.
        if (settingList != null) {
            settingList.clear();
        } else {
            settingList = new ArrayList<Integer>();
        }

        settingList.add(SETTING_HEADER); // 头部
        settingList.add(SETTING_CHECKUPDATE); // 检查升级
        settingList.add(SETTING_CLEAR_CACHE); // 清除缓存
        settingList.add(SETTING_BLANK);
        settingList.add(SETTING_SCORE); // 给个评分
        settingList.add(SETTING_SHARE_TO_FRIEND); // 邀请朋友
        settingList.add(SETTING_FEED_BACK); // 意见反馈
        settingList.add(SETTING_ABOUT); // 关于豆豆
        // With an account the list has 10 rows (8 fixed plus spacer and logout); without one it
        // has 8.
        if (App.getInstance().getAccount() != null) { // 注销
            settingList.add(SETTING_BLANK);
            settingList.add(SETTING_LOGIN);
        }
    }

    @Override
    public int getCount() {
        return settingList != null ? settingList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Clamps to the nearest valid index: with 8 rows, position 9 returns index 7 and -1
        // returns index 0.
        if (position < 0) {
            position = 0;
        }
        if (position >= settingList.size()) {
            position = settingList.size() - 1;
        }
        return settingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions; because rows are added or removed when the account changes,
        // hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The boxed Integer is compared with the int constants in getSettingView through equals
        // (autoboxing) and a switch (unboxing).
        Integer setting = settingList.get(position);
        View rv = getSettingView(setting, convertView);
        return rv;
    }

    private View getSettingView(Integer settingID, View convertView) {
        View rv = convertView;

        // These three layouts are inflated on every call and ignore convertView; since they get no
        // SettingViewHolder tag, passing them back later fails the instanceof check below and a
        // new item row is inflated.
        if (settingID.equals(SETTING_BLANK)) { // BLANK
            rv = layoutInflater.inflate(R.layout.setting_blank_item,
                    null);
        } else if (settingID.equals(SETTING_HEADER)) { // 顶部头部
            rv = layoutInflater.inflate(R.layout.setting_header, null);

        } else if (settingID.equals(SETTING_LOGIN)) { // 登录
            rv = layoutInflater.inflate(R.layout.setting_login, null);
            TextView label = (TextView) rv.findViewById(R.id.mainTitle);
            // The label follows the account state at bind time, not at the time initSetting ran.
            if (App.getInstance().getAccount() != null) {
                label.setText("注销");
            } else {
                label.setText("登陆");
            }
        } else {
            SettingViewHolder holder;

            if (rv != null && rv.getTag() instanceof SettingViewHolder) {
                holder = (SettingViewHolder) rv.getTag();
            } else {
                holder = new SettingViewHolder();
                rv = layoutInflater.inflate(R.layout.setting_item, null);
                holder.titleLabel = (TextView) rv
                        .findViewById(R.id.mainTitle);
                holder.subLabel = (TextView) rv
                        .findViewById(R.id.subTitle);
                holder.settingIcon = (ImageView) rv
                        .findViewById(R.id.settingIcon);
                holder.arrowImageView = (ImageView) rv
                        .findViewById(R.id.arrow);
                rv.setTag(holder);
            }

            // Only ids other than header, blank and login reach here; each case sets title, icon,
            // subtitle and arrow visibility so a recycled row keeps nothing from its previous
            // setting.
            switch (settingID) {
            case SETTING_CHECKUPDATE: { // 检查更新
                holder.titleLabel.setText("检查更新");
                PackageManager manager = mContext.getPackageManager();
                PackageInfo info = null;
                try {
                    // Reads this app's own package info for its versionName; on
                    // NameNotFoundException info stays null and the subtitle is hidden.
                    info = manager.getPackageInfo(
                            mContext.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                holder.settingIcon
                        .setImageResource(R.drawable.setting_update_selector);
                if (info != null) {
                    holder.subLabel.setVisibility(View.VISIBLE);
                    holder.subLabel.setText("当前版本v" + info.versionName);
                } else {
                    holder.subLabel.setVisibility(View.INVISIBLE);
                }
                // Rows that show a subtitle hide the arrow, while the share, feedback, about and
                // score rows show the arrow and hide the subtitle.
                holder.arrowImageView.setVisibility(View.INVISIBLE);
                break;
            }

            case SETTING_CLEAR_CACHE: { // 清除缓存
                holder.titleLabel.setText("清除缓存");
                PackageManager manager = mContext.getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(
                            mContext.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                holder.settingIcon
                        .setImageResource(R.drawable.setting_cache_selector);

                holder.subLabel.setVisibility(View.VISIBLE);
                // The cache size is read again on every bind, so update() after clearing the cache
                // shows the new size.
                holder.subLabel
                        .setText("当前缓存" + FileUtils.getAutoCacheSize());
                holder.arrowImageView.setVisibility(View.INVISIBLE);
                break;
            }

            case SETTING_SHARE_TO_FRIEND: { // 邀请朋友
                holder.titleLabel.setText("邀请好友");
                holder.settingIcon
                        .setImageResource(R.drawable.setting_share_selector);
                holder.subLabel.setVisibility(View.INVISIBLE);
                holder.arrowImageView.setVisibility(View.VISIBLE);
                break;
            }

            case SETTING_FEED_BACK: { // 意见反馈
                holder.titleLabel.setText("意见反馈");
                holder.settingIcon
                        .setImageResource(R.drawable.setting_feedback_selector);
                holder.subLabel.setVisibility(View.INVISIBLE);
                holder.arrowImageView.setVisibility(View.VISIBLE);
                break;
            }

            case SETTING_ABOUT: { // 关于豆豆
                holder.titleLabel.setText("关于豆豆");
                holder.settingIcon
                        .setImageResource(R.drawable.setting_about_selector);
                holder.subLabel.setVisibility(View.INVISIBLE);
                holder.arrowImageView.setVisibility(View.VISIBLE);
                break;
            }
            case SETTING_SCORE: { // 给个评分
                holder.titleLabel.setText("给个评分");
                holder.settingIcon
                        .setImageResource(R.drawable.setting_score_selector);
                holder.subLabel.setVisibility(View.INVISIBLE);
                holder.arrowImageView.setVisibility(View.VISIBLE);
                break;
            }
            }
        }

        return rv;
    }

    @Override
    public void update() {
        // The list is rebuilt first so that the notified list view reads the new row count and
        // ids.
        initSetting();
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one setting_item row; it is attached as that row's tag and found again
     * when the row is recycled.
     */
    static class SettingViewHolder {
        TextView titleLabel;
        TextView subLabel;
        ImageView settingIcon;
        ImageView arrowImageView;
    }

    @Override
    public int getItemViewType(int position) {
        // With one reported type, the list view may hand any recycled row back as convertView; the
        // tag check in getSettingView decides whether it can be reused.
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

}

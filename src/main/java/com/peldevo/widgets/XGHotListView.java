/*
 * A ListView that hides the host MainTabActivity's bottom bar when the finger drags up and shows
 * it when the finger drags down, once setAutoHideBottomMenu(true) and setMainActivity() have both
 * been called. onInterceptTouchEvent and onTouchEvent run the same check against a shared startY.
 * Both hand every event on to ListView, so scrolling and clicks work unchanged.
 */
package com.peldevo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

import com.peldevo.doudou.ui.MainTabActivity;

public class XGHotListView extends ListView {


    private boolean autoHideBottomMenu = false;

    /**
     * Y of the last ACTION_DOWN seen by either handler; every later event is measured against it.
     */
    private float startY;
    private MainTabActivity mainActivity;

    public XGHotListView(Context context) {
        super(context);
    }

    public XGHotListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (isAutoHideBottomMenu() && mainActivity != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("xglistview", "action_down");
                    startY = ev.getY();

                    break;
                default:
                    // Any non-down action, UP and CANCEL included, is tested against a 15-pixel
                    // dead zone. For example, a down at y=300 followed by y=280 gives 20 and hides
                    // the bar, while y=310 gives 10 and does nothing. The call repeats on each
                    // event past the threshold.
                    if (Math.abs(ev.getY() - startY) > 15) {
                        Log.d("xglistview", "action_move");
                        if (ev.getY() < startY) {
                            Log.d("xglistview", "hide_menu");
                            mainActivity.hideBottomBar();
                        } else {
                            Log.d("xglistview", "show_menu");
                            mainActivity.showBottomBar(true);
                        }
                    }
                    break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAutoHideBottomMenu() && mainActivity != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("xglistview", "action_down");
                    startY = ev.getY();

                    break;
                default:
                    if (Math.abs(ev.getY() - startY) > 15) {
                        Log.d("xglistview", "action_move");
                        if (ev.getY() < startY) {
                            Log.d("xglistview", "hide_menu");
                            mainActivity.hideBottomBar();
                        } else {
                            Log.d("xglistview", "show_menu");
                            mainActivity.showBottomBar(true);
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    public boolean isAutoHideBottomMenu() {
        return autoHideBottomMenu;
    }

    public void setAutoHideBottomMenu(boolean bAutoHide) {
        autoHideBottomMenu = bAutoHide;
    }

    public MainTabActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainTabActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}

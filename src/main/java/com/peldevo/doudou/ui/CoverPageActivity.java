/*
 * Shows the cover layout for 1500 ms, then opens MainTabActivity with a slide-in-from-right
 * transition and finishes itself, so that Back does not return to the cover.
 */
package com.peldevo.doudou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.teltenex.android.R;
import com.peldevo.doudou.base.BaseActivity;

public class CoverPageActivity extends BaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover);
        
        new Handler().postDelayed(new Runnable() {
            public void run() {
                    Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.common_in_from_right, R.anim.common_out_to_left);
                    finish();
            }
        }, 1500);
    }
}

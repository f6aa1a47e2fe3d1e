/*
 * Shows the keyboard test layout with the immersion bar set to non-fullscreen, fitting system
 * windows, and with its keyboard handling off.
 */
package com.jalvifen.zenvafen3.ui;

import android.os.Bundle;

import com.jalvifen.zenvafen3.R;

public class KeyboardTestActivity extends BaseActivity {

    @Override
    protected void loadViewAndDataAfterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_keyboard_test);
        getImmersionBar().reset().fullScreen(false).fitsSystemWindows(true).keyboardEnable(false);
    }
}

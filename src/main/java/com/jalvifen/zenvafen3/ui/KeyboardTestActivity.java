package com.jalvifen.zenvafen3.ui;

import android.os.Bundle;

public class KeyboardTestActivity extends BaseActivity {

    @Override
    protected void loadViewAndDataAfterOnCreate(Bundle savedInstanceState) {
        setContentView(2131492920);
        getImmersionBar().reset().fullScreen(false).fitsSystemWindows(true).keyboardEnable(false);
    }
}

/*
 * Applies a configuration override from MatisseUi.configuration and a theme from MatisseUi.themeId to every activity that
 * extends this class, by wrapping its base context.
 */
package com.zhihu.matisse;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context context) {
        if (Build.VERSION.SDK_INT >= 24 && context != null && MatisseUi.configuration != null) {
            // createConfigurationContext is gated to API 24 and up.
            context = context.createConfigurationContext(MatisseUi.configuration);
        }
        if (context != null && MatisseUi.oemHandler != null) {
            context = MatisseUi.oemHandler.wrapContext(context);
        }
        super.attachBaseContext(new ContextThemeWrapper(context, MatisseUi.themeId) {
            @Override
            public void applyOverrideConfiguration(Configuration overrideConfiguration) {
                if (overrideConfiguration != null && MatisseUi.configuration != null) {
                    int uiMode = overrideConfiguration.uiMode;
                    // Everything is copied from MatisseUi.configuration except uiMode, which is kept from the
                    // incoming override so the day or night mode that AppCompat chose survives.
                    overrideConfiguration.setTo(MatisseUi.configuration);
                    overrideConfiguration.uiMode = uiMode;
                }
                super.applyOverrideConfiguration(overrideConfiguration);
            }
        });
    }
}

/*
 * Applies a configuration override from a_2.a and a theme from a_2.f to every activity that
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
        if (Build.VERSION.SDK_INT >= 24 && context != null && a_2.a != null) {
            // createConfigurationContext is gated to API 24 and up.
            context = context.createConfigurationContext(a_2.a);
        }
        if (context != null && a_2.e != null) {
            context = a_2.e.f(context);
        }
        super.attachBaseContext(new ContextThemeWrapper(context, a_2.f) {
            @Override
            public void applyOverrideConfiguration(Configuration overrideConfiguration) {
                if (overrideConfiguration != null && a_2.a != null) {
                    int uiMode = overrideConfiguration.uiMode;
                    // Everything is copied from a_2.a except uiMode, which is kept from the
                    // incoming override so the day or night mode that AppCompat chose survives.
                    overrideConfiguration.setTo(a_2.a);
                    overrideConfiguration.uiMode = uiMode;
                }
                super.applyOverrideConfiguration(overrideConfiguration);
            }
        });
    }
}

package com.example.relay_apk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout is set first. UiActionRunnable then runs with mode 24 on the main thread 600 ms
        // later.
        setContentView(2131427383);
        (new Handler(Looper.getMainLooper())).postDelayed(new UiActionRunnable(24, this), 600L);
    }
}

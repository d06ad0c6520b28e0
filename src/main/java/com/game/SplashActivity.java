/*
 * Shows the "launcher" layout, then starts MainActivity after 3000 ms and finishes itself.
 */
package com.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.core.ResourceUtils;

public class SplashActivity extends AppCompatActivity {
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this,"launcher"));
        // Created on the main thread with no arguments, so it posts to the UI looper; onDestroy
        // clears its pending runnable.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onSplashStop();
            }
        },3000);
    }

    @Override
    protected void onDestroy() {
        // A splash left before its 3 s are up does not start the game later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void onSplashStop(){
        Intent intent = new Intent(SplashActivity.this,MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so leaving the game does not return
        // here.
        finish();
    }
}

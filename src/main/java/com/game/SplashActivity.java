package com.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.core.ResourceUtils;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this,"launcher"));
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onSplashStop();
            }
        },3000);
    }

    public void onSplashStop(){
        Intent intent = new Intent(SplashActivity.this,MainActivity.class);
        startActivity(intent);
        // Finishing means the back key cannot return to the splash.
        finish();
    }
}

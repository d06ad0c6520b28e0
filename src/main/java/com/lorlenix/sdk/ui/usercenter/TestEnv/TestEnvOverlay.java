package com.lorlenix.sdk.ui.usercenter.TestEnv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * 覆盖在 Activity 内容区上的测试环境视图
 */
public class TestEnvOverlay {
    /**
     * Lazily created shared instance. It is volatile so that, with the double-checked lock in
     * getInstance(), no thread sees a partly built object.
     */
    private static volatile TestEnvOverlay instance = null;

    private FrameLayout container;
    private TestFrameLy overlay;

    private TestEnvOverlay(){ }

    public static TestEnvOverlay getInstance(){
        if (instance==null){
            synchronized (TestEnvOverlay.class){
                if (instance==null){
                    instance = new TestEnvOverlay();
                }
            }
        }
        return instance;
    }

    private FrameLayout.LayoutParams createLayoutParams(){
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * This only sets the overlay to GONE and keeps it attached. show() returns early while an
     * overlay exists, so it does not make it visible again.
     */
    public TestEnvOverlay hide(){
        if(overlay!=null){
            overlay.setVisibility(View.GONE);
        }
        return this;
    }

    private FrameLayout findContentView(Activity activity){
        if(activity==null)return null;
        try {
            return activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public TestEnvOverlay attachToActivity(Activity activity){
        attachToContainer(findContentView(activity));
        return this;
    }

    /**
     * A view can have one parent. An attached overlay is removed from its current parent before it
     * is added to the new one. With no overlay yet, only the container is stored, so a later
     * show() adds into it. Passing null clears the container.
     */
    public TestEnvOverlay attachToContainer(FrameLayout fly){
        if(fly!=null&&overlay!=null) {
            if(overlay.getParent()==fly){
                return this;
            }
            if(overlay.getParent()!=null){
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            container = fly;
            container.addView(overlay);
        }else{
            container = fly;
        }
        return this;
    }

    public TestEnvOverlay remove(){
         // The overlay reference is cleared at once, so a show() that follows builds a new one.
         // Taking the old one out of its parent is posted to the main looper because view-tree
         // changes must run on the UI thread.
         final TestFrameLy old = overlay;
         overlay = null;
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(old ==null)return;
                if(old.getParent()!=null){
                    old.release();
                    ((ViewGroup) old.getParent()).removeView(old);
                }
            }
        });
        return this;
    }

    public TestEnvOverlay show(){
        createOverlay(ResourceUtils.getContext());
        return this;
    }

    /**
     * Synchronized so that concurrent show() calls create at most one overlay. If no container is
     * stored yet, the overlay is created but not added until attachToContainer() runs.
     */
    private void createOverlay(Context context){
        synchronized (this) {
            if (overlay != null) {
                return;
            }
            overlay = new TestFrameLy(context.getApplicationContext());
            overlay.setLayoutParams(createLayoutParams());
            overlay.setBackgroundColor(Color.TRANSPARENT);
            addOverlayView(overlay);
        }
    }

    private void addOverlayView(TestFrameLy v){
        if(container==null)return;
        container.addView(v);
    }

}

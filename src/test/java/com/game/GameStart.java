/*
 * Walks the app's real start under Robolectric and prints what happens, instead of asserting
 * anything. It starts SdkServer, builds SplashActivity, advances the main looper clock 3 s so the
 * splash's delayed start fires, and prints the intent it sent. It then launches MainActivity
 * through AppTestSupport, since Robolectric records started activities but does not run them.
 * Finally it prints Engine's received messages and walks the visible view tree.
 */
package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: the host's part under Robolectric and no more. Starts the SDK server stand-in,
 * launches SplashActivity, follows its intent to MainActivity after the 3 s, lets SDK init finish
 * and prints what the game received and what is on screen. Not part of the test run (README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() {
        System.out.println("SDK server stand-in at " + AppTestSupport.server().baseUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor advances Robolectric's clock, so delayed tasks due within 3 s run without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only the recorded intent is read here; a splash that started nothing would leave next
        // null and throw at the next line.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started " + next.getComponent().getClassName());
        MainActivity game = AppTestSupport.launchGame();
        // One more flush of the main looper, so messages posted right after init show up in the
        // list below.
        AppTestSupport.idleUntil(() -> true, 0);
        System.out.println("The game received:");
        for (String message : AppTestSupport.received()) {
            System.out.println("  " + message);
        }
        System.out.println("On screen:");
        print(game.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A GONE or INVISIBLE view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews, and subclasses such as Button and EditText, print their text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Gives the Robolectric tests one shared SdkServer per JVM and a way to launch MainActivity fresh
 * each time. A fresh launch means clearing MainActivity's statics by reflection and Engine's
 * message log, so every test sees only its own launch. idleUntil is the one waiting tool: it runs
 * the main looper's due tasks, checks a condition, and sleeps briefly, so work finished on
 * background threads and posted back to the main thread gets to run. received and awaitMessage
 * read Engine's log of "key=value" messages.
 */
package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.core.GameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.engine.Engine;
import stubs.server.SdkServer;

/**
 * Shared by the tests: the SDK server stand-in, the game activity as the app starts it, and a
 * wait that keeps the main looper running while the SDK's background requests complete.
 */
public final class AppTestSupport {
    /**
     * Created by the first call to server() and kept for the rest of the JVM.
     */
    private static SdkServer server;

    private AppTestSupport() {
    }

    /** The SDK server stand-in, started once per JVM on a free loopback port. */
    public static synchronized SdkServer server() {
        if (server == null) {
            server = SdkServer.start(0);
            // Set before any activity starts, so every launch in this JVM sees the server's
            // address under wy.base.url.
            System.setProperty("wy.base.url", server.baseUrl());
        }
        return server;
    }

    /**
     * Starts MainActivity as the launcher's intent does and waits until SDK init has built the
     * game layout. MainActivity keeps its first instance in a static field that only a process
     * exit clears (so does the AudioManager it keeps), so both are cleared here for every test.
     */
    public static MainActivity launchGame() {
        MainActivity activity = startGame();
        // Done once the first child of the content frame is a GameLayout; a failed init never gets
        // there and the wait fails after 10 s.
        idleUntil(() -> GameLayout.class.isInstance(contentOf(activity)), 10000);
        return activity;
    }

    /** Starts MainActivity without waiting for SDK init (for the init-failure path). */
    public static MainActivity startGame() {
        server();
        // Clears Engine's messages, which is why received() only reports messages since the last
        // launch.
        Engine.clear();
        try {
            // Both fields are static, so null is passed as the target; a renamed field throws
            // NoSuchFieldException and fails the test at once.
            for (String name : new String[] {"mActivity", "audioMgr"}) {
                Field field = MainActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() runs create, start, postCreate, resume and visible; the controller is dropped,
        // so the activity is never destroyed by this helper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The first child of the activity's content frame. */
    public static Object contentOf(android.app.Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // Null both before a content view is set and while the frame is still empty.
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // In Robolectric's paused looper mode, posted tasks only run during calls like idle;
            // without it, results posted from background threads would never be handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The check follows an idle and a condition test, so a timeout of 0 still runs the
            // looper once. idleUntil(() -> true, 0) is therefore a single flush of the main
            // looper.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                // Sleeping on the test thread gives background threads real time to finish their
                // work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every "key=value" message the engine stand-in has received since the last launch. */
    public static List<String> received() {
        String[] messages = Engine.received();
        // Arrays.asList gives a fixed-size view, so callers can read the list but not add to it.
        return messages == null ? new ArrayList<>() : Arrays.asList(messages);
    }

    /** Waits until the engine has received this exact "key=value" message. */
    public static void awaitMessage(String keyValue) {
        idleUntil(() -> received().contains(keyValue), 10000);
    }
}

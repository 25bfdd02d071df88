/*
 * Static helpers shared by the screen tests: reading what the shadow TextToSpeech spoke, draining
 * the main looper, and synthesising touch gestures and key presses. Every gesture takes its start
 * time from one static clock, so each gesture begins 1000 ms after the previous one and is never
 * read as a continuation of it. Each gesture and key helper drains the looper afterwards, so work
 * posted by the handlers has run before the test asserts.
 */
package com.elvator.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.robolectric.shadows.ShadowTextToSpeech;

/** What the screen tests share: the words said, the main looper, gestures and keys. */
public final class Screens {
    /** The gesture clock: each gesture starts a second after the last one. */
    private static long t = 10000;

    /**
     * This runs only the tasks that are due now; it does not advance the clock, so delayed work
     * stays pending.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list belongs to the most recently created engine, so speech sent through an older
     * TextToSpeech instance does not appear here.
     */
    public static List<String> said() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * If nothing has been said, get(-1) throws IndexOutOfBoundsException.
     */
    public static String last() {
        List<String> s = said();
        return s.get(s.size() - 1);
    }

    /**
     * down is the gesture's start time, shared by all of its events, and at is this event's own
     * time. Each event is recycled after dispatch to return it to the pool.
     */
    private static void touch(View v, int action, long down, long at, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The gesture moves from (150,150) through the halfway point to the end over 40 ms. For
     * example, swipe(v, 0, 200) moves to (150,250) at d+20 and lifts at (150,350) at d+40.
     */
    public static void swipe(View v, float dx, float dy) {
        long d = t += 1000;
        touch(v, MotionEvent.ACTION_DOWN, d, d, 150, 150);
        touch(v, MotionEvent.ACTION_MOVE, d, d + 20, 150 + dx / 2, 150 + dy / 2);
        touch(v, MotionEvent.ACTION_UP, d, d + 40, 150 + dx, 150 + dy);
        idle();
    }

    /** Two fingers down together and moved dx sideways. */
    public static void swipe2(View v, float dx) {
        // The second pointer sits 100 px below the first at the same x, so both fingers move in
        // step.
        long d = t += 1000;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = 150;
            c[i].y = 150 + 100 * i;
        }
        touch(v, MotionEvent.ACTION_DOWN, d, d, 150, 150);
        // The pointer index 1 is encoded above ACTION_POINTER_INDEX_SHIFT, so it is the second
        // finger that goes down and later lifts.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        for (int i = 0; i < 3; i++) {
            // Both fingers share x: 150, then 150+dx/2, then 150+dx. With dx 200 that is 150, 250
            // and 350.
            c[0].x = c[1].x = 150 + dx * i / 2;
            // The events are timed d+10, d+20 and d+30 with two pointers. The trailing arguments
            // are metaState, buttonState, x and y precision 1, device, edge flags, source and
            // flags, all 0.
            MotionEvent e = MotionEvent.obtain(d, d + 10 * i + 10, actions[i], 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // The first finger lifts last, at d+40, where the two-finger events left it.
        touch(v, MotionEvent.ACTION_UP, d, d + 40, 150 + dx, 150);
        idle();
    }

    public static void tap(View v, boolean twice) {
        tap(v, twice ? 2 : 1);
    }

    /** A tap (1), a double tap (2) or a long press (3). */
    public static void tap(View v, int kind) {
        // A long press holds for 800 ms before lifting; other taps lift after 50 ms.
        long d = t += 1000;
        touch(v, MotionEvent.ACTION_DOWN, d, d, 150, 150);
        touch(v, MotionEvent.ACTION_UP, d, d + (kind == 3 ? 800 : 50), 150, 150);
        if (kind == 2) {
            // The second tap of a double tap comes 150 ms after the first and 2 px to the right.
            touch(v, MotionEvent.ACTION_DOWN, d + 150, d + 150, 152, 150);
            touch(v, MotionEvent.ACTION_UP, d + 150, d + 200, 152, 150);
        }
        // Advancing the clock 400 ms lets work the view posted with a delay run before the test
        // checks what was said.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    public static void key(Activity a, int code) {
        key(a, code, 1);
    }

    /**
     * Each press is a down and then an up, followed by an idle. With times 0 nothing is sent.
     */
    public static void key(Activity a, int code, int times) {
        for (int i = 0; i < times; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle();
        }
    }
}

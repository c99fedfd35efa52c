package com.dorroto.kpop01;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the host's part of running the app, with Robolectric in the launcher's place. It opens
 * MainActivity, prints the screen, then makes the taps given in -Dtaps, in order and comma-separated
 * (melon, bugs, mnet, row N, video N, photo N, N counting rows from 1), printing the screen after each
 * and the address of any search the app opened. README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws InterruptedException {
        MainActivity app = open();
        System.out.println(String.join("\n", screen(app)));
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isBlank()) continue;
            System.out.println("> " + tap.trim());
            try {
                tap(app, tap.trim());
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
                continue;
            }
            settle();
            Intent search = shadowOf(app).getNextStartedActivity();
            if (search != null) System.out.println("opened " + search.getData());
            System.out.println(String.join("\n", screen(app)));
        }
    }

    /** Opens MainActivity as the launcher does and waits for its first chart. */
    static MainActivity open() throws InterruptedException {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return app;
    }

    /** Presses the button or row that a tap names, as the user's finger would. */
    static void tap(MainActivity app, String tap) {
        String[] words = tap.split(" ");
        ListView list = app.findViewById(R.id.chart_listview);
        switch (words[0]) {
            case "melon": app.findViewById(R.id.chart_melon).performClick(); return;
            case "bugs": app.findViewById(R.id.chart_bugs).performClick(); return;
            case "mnet": app.findViewById(R.id.chart_mnet).performClick(); return;
        }
        int position = words.length == 2 && words[1].matches("\\d+") ? Integer.parseInt(words[1]) - 1 : -1;
        if (position < 0 || position >= list.getCount()) {
            throw new IllegalArgumentException("no such tap: " + tap);
        }
        View row = list.getAdapter().getView(position, null, list);
        switch (words[0]) {
            case "row": list.performItemClick(row, position, position); return;
            case "video": row.findViewById(R.id.btn_movie).performClick(); return;
            case "photo": row.findViewById(R.id.btn_photo).performClick(); return;
            default: throw new IllegalArgumentException("no such tap: " + tap);
        }
    }

    /** Lets the app's chart load end (its dialog closes) and the photos that Picasso fetches arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 1500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** The screen as the user reads it: the info line, then each row shown, title and singer lines and photo. */
    static List<String> screen(MainActivity app) {
        List<String> lines = new ArrayList<>();
        lines.add(((TextView) app.findViewById(R.id.chart_info_text)).getText().toString());
        ListView list = app.findViewById(R.id.chart_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Drawable photo = ((ImageView) row.findViewById(R.id.chart_photo)).getDrawable();
            lines.add(((TextView) row.findViewById(R.id.chart_title)).getText() + "\n"
                    + ((TextView) row.findViewById(R.id.chart_singer)).getText() + "\n    photo: "
                    + (photo == null ? "none" : shadowOf(photo).getCreatedFromResId() == R.drawable.ic_menu_noprofile
                            ? "ic_menu_noprofile" : "loaded"));
        }
        return lines;
    }
}

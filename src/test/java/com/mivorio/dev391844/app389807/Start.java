/*
 * Prints the state of one launcher screen to standard output for a person to read, without
 * asserting anything. It lists each launcher screen Host resolves, starts the one named by the
 * screen property or else the first one listed, and prints its rows, the now-playing line and the
 * player state. With the tap property set, it clicks that row, waits for the player to leave
 * Preparing and prints everything again. texts() flattens each row's view tree into one line.
 */
package com.mivorio.dev391844.app389807;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not part of `mvn test`):
 *   mvn -q test -Dtest=Start [-Dscreen=Audio47053] [-Dtap=ROW]
 * starts the server stand-in, resolves the manifest's launcher screens, starts the one named
 * (default: the first) and prints what it shows; -Dtap taps a row and prints it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.setUp();
        // With the empty default, the first launcher entry is chosen inside the loop, and later
        // entries are only printed.
        String name = System.getProperty("screen", "");
        for (ResolveInfo info : Host.launcherScreens()) {
            // Keeps what follows the last dot; a name with no dot is kept whole, since lastIndexOf
            // gives -1 and -1 + 1 = 0.
            String simpleName = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
            System.out.println("launcher: " + simpleName + " (" + info.loadLabel(Host.app().getPackageManager()) + ")");
            if (name.isEmpty())
                name = simpleName;
        }
        Activity screen = Host.startScreen(name).get();
        print(screen);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            System.out.println("tap: row " + tap);
            // A tap value that is not a number makes Integer.parseInt throw and ends the run.
            Host.row(screen, Integer.parseInt(tap)).performClick();
            AudioService service = Host.service(AudioService.class);
            // The wait ends as soon as the state is anything other than Preparing, so the second
            // print shows whichever state came next.
            Host.runUntil(() -> service.getPlayerState() != AudioService.PlayerState.Preparing);
            print(screen);
        }
    }

    private static void print(Activity screen) {
        System.out.println("screen: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            System.out.println("  " + i + ": " + texts(Host.row(screen, i)));
        System.out.println("now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        System.out.println("player: " + Host.service(AudioService.class).getPlayerState());
    }

    private static String texts(View view) {
        // Flattens a view tree depth first: a TextView gives its text, a group joins its
        // children's non-empty texts with " | ", and any other view gives "". For example,
        // children reading "A", "" and "B" give "A | B".
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty())
                    text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}

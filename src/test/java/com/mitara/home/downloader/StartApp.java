/*
 * Prints the visible view tree under android.R.id.content after openApp. It prints one line per
 * view, indented two more spaces per level. TextViews also show their text and a disabled mark.
 */
package com.mitara.home.downloader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An example, not a test: starts the app in Robolectric as a phone's launcher would, on a phone
 * that passes the check (AppHost does the host's part), and prints what its screen shows.
 * Run it with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = AppHost.openApp(true, true);
        System.out.println("Screen of " + activity.getComponentName().flattenToShortString() + ":");
        print(activity.findViewById(android.R.id.content), "  ");
        // Shows the update URL property when set, otherwise a fixed fallback text.
        System.out.println("Update info from " + System.getProperty(BackgroundThread.UPDATE_URL_PROPERTY, "the built-in server"));
        AppHost.close();
    }

    private static void print(View view, String indent) {
        // A view that isn't shown is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof TextView) {
            // Buttons extend TextView, so they print with their text as well.
            line += " \"" + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

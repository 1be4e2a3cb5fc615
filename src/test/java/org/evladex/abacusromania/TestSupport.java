package org.evladex.abacusromania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.RestServer;

/** Shared by the tests: the stub server on the port the app's rest_url names, and screen look-ups. */
public class TestSupport {
    private static RestServer server;

    /** The stub server, started once, with no calls, tokens or clicks recorded yet. */
    public static RestServer server() throws Exception {
        if (server == null)
            server = new RestServer(8089);
        server.calls.clear();
        server.tokens.clear();
        server.clicks.clear();
        return server;
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (a server answer has come). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The title views of the menu items on the screen, in order. */
    public static List<TextView> menuItems(Activity activity) {
        List<TextView> items = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), items);
        return items;
    }

    public static List<String> menuTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (TextView item : menuItems(activity))
            titles.add(item.getText().toString());
        return titles;
    }

    /** Taps the item: its title at either end of the menu, its row in between. */
    public static void tapMenuItem(Activity activity, String title) {
        for (TextView item : menuItems(activity))
            if (item.getText().toString().equals(title))
                (item.hasOnClickListeners() ? item : (View) item.getParent()).performClick();
    }

    private static void collect(View view, List<TextView> items) {
        if (view.getId() == R.id.tvTitle && view.isShown())
            items.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), items);
    }
}

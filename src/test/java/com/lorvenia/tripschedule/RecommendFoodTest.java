/*
 * Tests the restaurant list that RecommendFoodActivity loads for a city. The screen shows its
 * loading state while TripServer is held, then fills page by page as the list is scrolled to its
 * end, and adds no more rows once a page comes back empty. A second local server that answers 503
 * to every request takes TripServer's place as proxy for one screen, which must then show its
 * network error. Tapping that error reloads through TripServer again.
 */
package com.lorvenia.tripschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RecommendFoodTest extends AppTest {

    @Test
    public void listsTheCitysRestaurantsPageByPageUntilAnEmptyPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendFoodActivity.class).putExtra("city", "上海");
        RecommendFoodActivity activity;
        synchronized (server) { // TripServer answers once the screen's loading state was seen
            activity = Robolectric.buildActivity(RecommendFoodActivity.class, intent).setup().get();
            assertEquals("上海美食", text(activity, R.id.left_title));
            assertTrue(activity.findViewById(R.id.status_loading).isShown());
        }
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The first page holds ten restaurants.
        waitFor(() -> list.getCount() == 10);
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.restaurant_name);
        assertEquals("本帮红烧肉", first.getText().toString());

        // Scrolling to the last row loads the next page, which brings the list to twelve rows.
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() == 12);
        list.setSelection(11);
        // Reaching the end again loads an empty page, after which the loading footer is removed.
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getLastVisiblePosition() == list.getCount() - 1);
        // A further scroll to the end brings no new rows.
        list.setSelection(11);
        waitFor(() -> list.getLastVisiblePosition() == 11);
        assertEquals(12, list.getCount());
        assertEquals(0, list.getFooterViewsCount());

        // A failed load shows the network error, whose tap loads again.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        String port = System.getProperty("http.proxyPort");
        // Routes the app's requests to the failing server. The finally block restores TripServer's
        // port and stops this server even if the wait times out.
        System.setProperty("http.proxyPort", String.valueOf(down.getAddress().getPort()));
        RecommendFoodActivity failed;
        try {
            failed = Robolectric.buildActivity(RecommendFoodActivity.class, intent).setup().get();
            waitFor(() -> failed.findViewById(R.id.status_network_error).isShown());
        } finally {
            System.setProperty("http.proxyPort", port);
            down.stop(0);
        }
        // The proxy points at TripServer again, so the tap's reload fills the first page.
        failed.findViewById(R.id.status_network_error).performClick();
        waitFor(() -> ((ListView) failed.findViewById(R.id.list_view)).getCount() == 10);
    }
}

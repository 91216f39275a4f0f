package com.drarilio;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.drarilio.blazeandroidlib.networking.ServerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Starts the app: DrariLioActivity under Robolectric, against the stubs server that the setting
 * "drarilio.server" names (start it first), then prints the texts its first screen shows.
 * Run it with: mvn -q test -Dtest=AppStart -Ddrarilio.server=http://127.0.0.1:8086/
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Server: " + ServerSettings.serverAddress);
        AppTestSupport.bindPodcastService();
        final DrariLioActivity activity = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        AppTestSupport.waitUntil("the news from " + ServerSettings.serverAddress, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0;
            }
        });
        for (String text : AppTestSupport.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        // The bottom bar shows only the selected item's label; its items are these.
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu();
        StringBuilder items = new StringBuilder("Bottom bar:");
        for (int i = 0; i < menu.size(); i++) {
            items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        System.out.println(items);
    }
}

/*
 * Finds the activity that answers the launcher intent for this package, builds it, and waits for
 * the host to settle. It then lays out the episode list at a phone-sized frame, prints the title
 * and date of each row that was bound, and prints the adapter's total count.
 */
package com.mivorio.dev476632.app481809;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher would, under Robolectric, and prints what its screen shows.
 * Run with: mvn -q test -Dtest=StartApp (with the feed stand-in served, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // Takes the first launcher activity; if there is none, get(0) throws.
        ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass throws if the launcher activity is not an AppCompatActivity, which the
        // support action bar call below needs.
        Class<? extends AppCompatActivity> start = Class.forName(launcher.activityInfo.name).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(start).setup().get();
        host.settle();
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates rows only on layout, so only the rows that fit in 1080 by 1920 are
        // printed, while the count covers every item.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            TextView date = list.getChildAt(i).findViewById(R.id.date_text);
            System.out.println("  " + title.getText() + "  (" + date.getText() + ")");
        }
        System.out.println(list.getAdapter().getItemCount() + " episodes");
    }
}

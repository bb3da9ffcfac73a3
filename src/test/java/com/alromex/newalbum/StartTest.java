package com.alromex.newalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchedScreenListsTheShippedTracksWithNoTrackPlaying() throws Exception {
        Activity activity = new Host().launch().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio548685_track_titles);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(row, i);
            assertEquals(titles[i], Start.text(row.itemView, R.id.track_row_title));
        }
        assertEquals(activity.getString(R.string.no_track), Start.text(activity, R.id.track_title));
    }
}

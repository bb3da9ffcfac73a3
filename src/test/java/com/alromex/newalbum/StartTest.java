/*
 * These checks cover the launched screen and AspectRatioImageView. The first compares the
 * adapter's rows with the track titles in resources and checks the placeholder shown for the
 * current track. The second builds an art view whose size is tied to a view outside its parents,
 * measures it, and checks that it falls back to the width from the spec.
 */
package com.alromex.newalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
            // Each row is created and bound by hand with view type 0, so rows that would be off
            // screen are checked too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(row, i);
            assertEquals(titles[i], Start.text(row.itemView, R.id.track_row_title));
        }
        // With nothing selected yet, the controls show the no_track string rather than a title.
        assertEquals(activity.getString(R.string.no_track), Start.text(activity, R.id.track_title));
    }

    /** An art view limited by a view that is none of its ancestors keeps the spec's width, with no limit. */
    @Test
    public void artRelativeToAViewOutsideItsAncestorsMeasures() throws Exception {
        Activity activity = new Host().launch().get();
        // The attributes fix the width, tie it to the recycler, and set a width ratio of 0.5.
        AspectRatioImageView art = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimension, "width").addAttribute(R.attr.relativeToView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        art.setImageResource(R.drawable.album_art);
        ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).addView(art);
        art.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width stays at the exact 400 from the spec instead of taking half of another view's
        // width.
        assertEquals(400, art.getMeasuredWidth());
        Drawable d = art.getDrawable();
        // The height follows the drawable's aspect ratio; for example, a 200 × 100 drawable gives
        // round(400 × 100 / 200) = 200.
        assertEquals(Math.round(400.0 * d.getIntrinsicHeight() / d.getIntrinsicWidth()), art.getMeasuredHeight());
    }
}

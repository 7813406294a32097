/*
 * Builds an ItemAdapter over a plain ThumbnailItem and two ThumbnailRatingItems, then calls
 * getView in list order. Each call passes the previous row as the view to reuse. The assertions
 * check which child views of the rating row are shown, and the text and rating they hold.
 */
package com.cyvelor.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.widget.adapter.ItemAdapter;
import com.cyvelor.widget.greendroid.ThumbnailItem;
import com.cyvelor.widget.greendroid.ThumbnailRatingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** Thumbnail rows made by ItemAdapter as a list makes them, a recycled row of the other kind included. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailItemsTest {

    @Test
    public void ratingRowShowsTextSubtitleAndRating() {
        Context context = RuntimeEnvironment.getApplication();
        // Only serves as the parent argument of getView.
        FrameLayout list = new FrameLayout(context);
        ItemAdapter adapter = new ItemAdapter(context);
        adapter.add(new ThumbnailItem("Hotel", "Old town", R.drawable.icon));
        adapter.add(new ThumbnailRatingItem("Duck House", "Roast duck", null, 1, 4, true));

        View plainRow = adapter.getView(0, null, list);
        View row = adapter.getView(1, plainRow, list);
        // A plain row handed in for a rating item must not be reused, so the adapter has to
        // inflate a fresh rating row.
        assertNotSame(plainRow, row);
        assertEquals("Duck House", ((TextView) row.findViewById(R.id.gd_text)).getText().toString());
        assertEquals("Roast duck", ((TextView) row.findViewById(R.id.gd_subtitle)).getText().toString());
        RatingBar rating = (RatingBar) row.findViewById(R.id.gd_rating_bar);
        assertEquals(View.VISIBLE, rating.getVisibility());
        // The rating bar holds exactly the 4 given to the item's constructor.
        assertEquals(4f, rating.getRating(), 0f);
        assertEquals(View.VISIBLE, row.findViewById(R.id.extend).getVisibility());
        // no image yet: the progress bar stands in for it
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.gd_thumbnail).getVisibility());

        // the row recycled for an item without a rating shows none
        adapter.add(new ThumbnailRatingItem("Tea Room", "Green tea", null, 2, 0, false));
        // The recycled Duck House row had its rating bar visible, so this passes only if binding
        // resets that visibility for an item given 0 and false.
        assertEquals(View.GONE, adapter.getView(2, row, list).findViewById(R.id.gd_rating_bar).getVisibility());
    }
}

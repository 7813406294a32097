/*
 * Checks the paging arithmetic of PageModel, the null handling of ParcelUtils, and that
 * ModelCacheManager hands back one cache for each name.
 */
package com.cyvelor.utils;

import android.os.Parcel;

import com.github.droidfu.cachefu.ModelCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void pageModelCountsPagesAndResults() {
        PageModel page = PageModel.commonValueMethodByString("3", 10);
        // Page 3 at 10 per page starts at result (3 − 1) × 10 = 20.
        assertEquals(20, page.getFirstResult());
        page.setTotalAccount(25);
        // 25 results at 10 per page round up to 3 pages, and the last page ends at result 25.
        assertEquals(3, page.getTotalPages());
        assertEquals(3, page.getLastPage());
        assertEquals(25, page.getLastResultNumber());
        assertFalse(page.hasNextPage());
        page.setTotalAccount(20);
        // 20 results fill exactly 2 pages, so no third page is counted.
        assertEquals(2, page.getLastPage());
        // a model of another page size leaves this one's alone
        PageModel.commonValueMethodByString("1", 20);
        assertEquals(2, page.getLastPage());
        assertEquals(1, PageModel.commonValueMethodByString("", 10).getGoPage());
        // An empty or negative page string falls back to page 1.
        assertEquals(1, PageModel.commonValueMethodByString("-2", 10).getGoPage());
    }

    @Test
    public void parcelUtilsReadBackWhatWasWrittenWithNullMarkers() {
        Parcel parcel = Parcel.obtain();
        ParcelUtils.writeStringToParcel(parcel, null);
        ParcelUtils.writeStringToParcel(parcel, "Louvre");
        ParcelUtils.writeByteArrayToParcel(parcel, new byte[0]);
        ParcelUtils.writeByteArrayToParcel(parcel, new byte[] {1, 2});
        // Rewinds to the start so the reads follow the writes in order.
        parcel.setDataPosition(0);
        assertNull(ParcelUtils.readStringFromParcel(parcel));
        assertEquals("Louvre", ParcelUtils.readStringFromParcel(parcel));
        // An empty byte array reads back as null, just like the null string before it.
        assertNull(ParcelUtils.readByteArraysFromParcel(parcel));
        assertArrayEquals(new byte[] {1, 2}, ParcelUtils.readByteArraysFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void modelCacheManagerKeepsOneCacheEachName() {
        assertSame(ModelCacheManager.getCache("guides"), ModelCacheManager.getCache("guides"));
        assertNotSame(ModelCacheManager.getCache("guides"), ModelCacheManager.getCache("images"));
    }
}

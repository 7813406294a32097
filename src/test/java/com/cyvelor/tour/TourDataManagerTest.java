/*
 * Writes a folder guide, a zip guide and a guide with a non-numeric id into storage, rescans them
 * through the TourDataManager singleton and checks what it loaded. content() builds a guide with
 * one sight holding one text item, and tower() walks back to that item. The folder guide's text is
 * read directly, while the zip guide's text is decoded from its path. The zip's audio is copied
 * out and compared byte for byte.
 */
package com.cyvelor.tour;

import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataGuide;

import com.cyvelor.TestGuides;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TourDataManagerTest {

    private static String content(String name, int id) {
        // Only the display name and the guide id vary, and the section path "sight" is where
        // tower.txt and tower.mp3 are placed.
        return "<GUIDE display_value=\"" + name + "\" guide_type=\"main\" guide_id=\"" + id + "\">"
                + "<SECTION display_value=\"Sights\" section_type=\"sight\" path=\"sight\">"
                + "<ITEM_LIST display_value=\"All\" category=\"information\">"
                + "<COMBINED_ITEM display_value=\"Tower\"><ITEM item_type=\"text\" path=\"tower.txt\"/>"
                + "</COMBINED_ITEM></ITEM_LIST></SECTION></GUIDE>";
    }

    private static TourDataCombinedItem tower(TourDataGuide guide) {
        // Takes the first combined item of the first item list, which is the only one content()
        // writes.
        return guide.getSection(BaseTourData.ST_SIGHT).mItemListList.get(0).mCombinedItemList.get(0);
    }

    @After
    public void removeGuides() throws Exception {
        // Removes the written guides so they do not show up in later rescans.
        TestGuides.clear();
    }

    @Test
    public void loadsFolderAndZipGuidesFromStorage() throws Exception {
        byte[] audio = {1, 2, 3, 4};
        TestGuides.folder("folderguide", Map.of("content.xml", content("Folder City", 2), "sight/tower.txt", "Folder tower"));
        TestGuides.zip("zipguide", Map.of("content.xml", content("Zip City", 1), "sight/tower.txt", "Zip tower",
                "sight/tower.mp3", audio));
        // a guide whose id is no number is left out; the others load
        TestGuides.folder("badguide", Map.of("content.xml", content("Bad City", 3).replace("\"3\"", "\"3a\"")));

        // as the home screen does: a rescan of the storage (TestGuides does it after each guide)
        TourDataManager manager = TourDataManager.getInstance();
        manager.refreshAllTourSite(null);

        assertEquals(2, manager.getTourGuideList().size());
        // Zip City, with guide id 1, is expected ahead of Folder City, with id 2, although it was
        // written second.
        assertEquals("Zip City", manager.getTourGuideList().get(0).mDisplayValue);
        assertTrue(manager.getTourMainDisplayNameList().contains("Folder City"));
        assertTrue(manager.getTourMainDisplayNameList().contains("Zip City"));

        TourDataGuide folderGuide = manager.getTourGuideByDisplayName("Folder City");
        assertEquals("Folder tower", tower(folderGuide).getText());
        TourDataGuide zipGuide = manager.getTourGuideByDisplayName("Zip City");
        // The zip guide's item path goes through TourUtils.decodePlainText to get its text.
        assertEquals("Zip tower", TourUtils.decodePlainText(tower(zipGuide).mItemList.get(0).mFullPath));

        // a zip guide's audio is copied out to a file that can be played
        String audioPath = manager.getAudioFilePath(zipGuide.mFullPath + "sight/tower.mp3");
        assertNotNull(audioPath);
        assertArrayEquals(audio, Files.readAllBytes(new File(audioPath).toPath()));
    }
}

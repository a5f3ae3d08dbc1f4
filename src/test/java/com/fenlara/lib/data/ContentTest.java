/*
 * Checks the SQLite content that DataAdapter serves after Host starts the app: which language the
 * database is built in, when a later start keeps it or rebuilds it, and what its queries return.
 * DataAdapter is a singleton, and clearing its private static instance by reflection makes the
 * next getInstance act as a fresh start.
 */
package com.fenlara.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import com.fenlara.host.Host;
import com.fenlara.lib.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Keys in list order joined by single spaces and trimmed, so an empty list gives "" and a list
     * of o1 and o2 gives "o1 o2".
     */
    private static String keys(BaseItemList list) {
        StringBuilder keys = new StringBuilder();
        for (BaseItem item : list) {
            keys.append(item.key).append(' ');
        }
        return keys.toString().trim();
    }

    @Test
    public void startBuildsTheContentInTheDeviceLanguage() {
        MainActivity main = Host.startApp();
        assertNotNull(main.findViewById(com.map2app.NubesITA.R.id.tabbar));
        DataAdapter data = DataAdapter.getInstance(main);
        Item museum = data.getItem("o1");
        assertEquals("Castle Museum", museum.title);
        assertEquals("20121", museum.zip);
        assertEquals("Milan", museum.city);
        assertEquals(2, museum.nimages);
        assertEquals(45.4705f, museum.latitude, 1e-6);
        assertEquals("The museums not to miss.", data.getCategory("c1").description);
        assertEquals("o1 o2 o4", keys(data.getList("c1")));
        Item festival = data.getItem("o4");
        // o4 is not a POI but carries a start date; parsing the expected text with the same
        // parseDate keeps the check independent of how dates are stored.
        assertFalse(festival.isPoi());
        assertEquals(BaseItem.parseDate("2026-12-20 18:00"), festival.startDate);
        assertEquals("c1 c2", keys(data.getList("root")));
    }

    @Test
    @Config(qualifiers = "fr")
    public void anUnsupportedDeviceLanguageGetsTheDefault() {
        Host.startApp();
        // The default content has Italian titles, so a French device must fall back to it rather
        // than to English.
        assertEquals("Museo del Castello", DataAdapter.getInstance(RuntimeEnvironment.getApplication()).getItem("o1").title);
    }

    @Test
    public void aSecondStartKeepsTheDatabaseAndANewerBuildRebuildsIt() {
        Host.startApp();
        Context context = RuntimeEnvironment.getApplication();
        DataAdapter.getInstance(context).getWritableDatabase().execSQL("DELETE FROM item WHERE key='o3'");
        // Without clearing the singleton, getInstance would return the adapter that is already
        // open and skip the start-up check; o3 still missing then shows the database was kept.
        ReflectionHelpers.setStaticField(DataAdapter.class, "instance", null);
        assertNull(DataAdapter.getInstance(context).getItem("o3"));
        // The stored build is older than R.integer.tsamp_build, as after an app update.
        DataAdapter.getInstance(context).getWritableDatabase().execSQL("UPDATE prefs SET txtValue='0' WHERE name='buildtstamp'");
        ReflectionHelpers.setStaticField(DataAdapter.class, "instance", null);
        // The deleted row is back, so the older stored build forced a rebuild from the content.
        assertEquals("Sempione Park", DataAdapter.getInstance(context).getItem("o3").title);
    }

    @Test
    public void aLanguageMissingFromTheContentWritesNoRows() throws Exception {
        Host.startApp();
        Context context = RuntimeEnvironment.getApplication();
        DataAdapter data = DataAdapter.getInstance(context);
        data.getWritableDatabase().execSQL("DELETE FROM lookuptable");
        try {
            DbGenerator.generate(context, "de", data.getWritableDatabase());
            // Reached only if generate accepts "de".
            fail();
        } catch (DbGenerator.UnsupportedLanguageException e) {
            // The table was emptied first, so any row found by the always-true 1=1 query could
            // only have come from this failed run.
            assertEquals(0, data.getListByQuery("1=1").size());
        }
    }

    @Test
    public void queriesAnswerWhatTheContentHolds() {
        Host.startApp();
        DataAdapter data = DataAdapter.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("o1 o2", keys(data.search("castle")));
        // Categories match as well as items: "park" gives the category c2 along with o3.
        assertEquals("c2 o3", keys(data.search("park")));
        assertEquals("o2 o3", keys(data.getListByQuery("parentkey = 'c2'")));
        Cursor base = data.getBaseItem("o3");
        assertEquals("Sempione Park", new BaseItem(base).title);
        base.close();
        Cursor picker = data.getCatPickerList("l.key = 'c1'");
        // getString is read without moving the cursor, so these methods must hand back cursors
        // already on their first row; an empty result would fail here.
        assertEquals("The museums not to miss.", picker.getString(0));
        picker.close();

        data.setFave("o3", true);
        assertEquals("o3", keys(data.getFaves()));
        data.setFave("o3", false);
        assertEquals(0, data.getFaves().size());

        assertEquals(2, data.getMedia("o1", "image").size());
        assertEquals("The tower", data.getMedia("o1", "image").get(1).caption);
        assertEquals(0, data.getMedia("o1", "video").size());

        // Points are whole microdegrees: 45470000 is 45.47°.
        data.insertPoint("walk", 45470000, 9170000);
        data.insertPoint("walk", 45480000, 9180000);
        assertEquals(2, data.getItineraryPoints("walk").size());

        Itinerary walk = new Itinerary();
        walk.key = "walk";
        walk.parent = "c2";
        walk.color = 0xFF0000;
        walk.alpha = 128;
        walk.thickness = 4;
        // Written straight to the database, then read back by category to check that colour and
        // thickness survive.
        walk.insert(data.getWritableDatabase());
        Itinerary stored = data.getItinerariesOfCategory("c2").get(0);
        assertEquals(0xFF0000, stored.color);
        assertEquals(4, stored.thickness);

        Cursor images = data.getAllImages();
        boolean photo = false;
        for (; !images.isAfterLast(); images.moveToNext()) {
            photo |= "http://localhost:8765/images/photo2.png".equals(images.getString(0));
        }
        images.close();
        assertTrue(photo);

        // The projection uses the search-suggestion column names; "sfor" must match Sforza Castle,
        // and column 1 gives its key.
        Cursor matches = data.getItemMatches("sfor", new String[] { "suggest_text_1", "suggest_intent_data_id" });
        assertEquals("Sforza Castle", matches.getString(0));
        assertEquals("o2", matches.getString(1));
        matches.close();
    }
}

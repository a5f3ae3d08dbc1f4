/*
 * Tests search end to end through MainActivity. A query lists its matches in an embedded
 * GenericListActivity, a row tap opens the item, and the images button opens its grid. Other tests
 * cover an empty result, a category's children, and the content provider's suggestion, item, type
 * and delete answers. The helpers read the embedded activity, wait for its background list, and
 * look for exact text in a view tree.
 */
package com.fenlara.lib.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlara.host.Host;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.MainProvider;
import com.fenlara.lib.widget.GenericListActivity;
import com.fenlara.stub.StubServer;
import com.map2app.NubesITA.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    // the shown activity (Robolectric's ShadowActivityGroup answers null to getCurrentActivity)
    private static Activity current(MainActivity main) {
        return main.getLocalActivityManager().getCurrentActivity();
    }

    private static GenericListActivity loaded(MainActivity main) {
        GenericListActivity list = (GenericListActivity) current(main);
        // The list is set in onPostExecute on the main looper, so waiting means pumping that
        // looper until getList stops returning null.
        Host.waitFor(() -> list.getList() != null);
        return list;
    }

    private static List<String> keys(BaseItemList list) {
        // Keys in list order, so the assertions also check the order.
        return list.stream().map(item -> item.key).toList();
    }

    private static boolean shows(View view, String text) {
        // Matches whole text only; a TextView holding castle inside a longer string does not
        // count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Depth-first through ViewGroup children, stopping at the first match; for a view that is
        // not a group, the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    // as the system delivers it to the singleTop MainActivity
    private static MainActivity deliver(MainActivity main, Intent intent) {
        main.onNewIntent(intent);
        return main;
    }

    private static MainActivity search(MainActivity main, String word) {
        return deliver(main, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word));
    }

    @Test
    public void searchListsMatchesOpensItemAndItsImages() {
        StubServer.start();
        MainActivity main = Host.startApp();
        GenericListActivity search = loaded(search(main, "castle"));
        BaseItemList found = search.getList();
        assertEquals(List.of("o1", "o2"), keys(found));
        // The screen shows the prefix resource followed directly by the raw query word.
        assertTrue(shows(search.getWindow().getDecorView(), main.getString(R.string.search_title_prefix) + "castle"));

        ((ListView) search.findViewById(R.id.list)).performItemClick(null, 0, 0);
        ItemTabActivity item = (ItemTabActivity) current(main);
        assertEquals("o1", item.getItem().key);
        assertTrue(shows(item.getWindow().getDecorView(), "Castle Museum"));
        String contact = ((TextView) item.findViewById(R.id.contact)).getText().toString();
        // The message is the contact text, so a failure shows what was displayed.
        assertTrue(contact, contact.contains(item.getItem().telephone) && contact.contains(item.getItem().email));

        item.findViewById(R.id.images).performClick();
        ImageGrid grid = (ImageGrid) current(main);
        GridView gridView = (GridView) grid.findViewById(R.id.grid);
        assertEquals(2, gridView.getAdapter().getCount());
        ImageView thumb = (ImageView) gridView.getAdapter().getView(0, null, gridView);
        // The thumbnail loads on another thread; getting a drawable within waitFor's limit is
        // itself the assertion.
        Host.waitFor(() -> thumb.getDrawable() != null);
    }

    @Test
    public void emptySearchAndCategoryChildren() {
        MainActivity main = Host.startApp();
        // An unmatched query must still give an empty list rather than null, or loaded would time
        // out.
        assertTrue(loaded(search(main, "zzzz")).getList().isEmpty());

        // Showing a category opens a plain GenericListActivity of its children, which the exact
        // class check below confirms.
        main.showItem(DataAdapter.getInstance(main).getCategory("c2"));
        GenericListActivity list = loaded(main);
        assertEquals(GenericListActivity.class, list.getClass());
        assertEquals(List.of("o2", "o3"), keys(list.getList()));
        assertTrue(shows(list.getWindow().getDecorView(), "Parks"));
    }

    @Test
    public void providerSuggestsAndViewOpensItem() {
        MainActivity main = Host.startApp();
        ContentResolver resolver = main.getContentResolver();
        String base = "content://" + main.getString(R.string.provider_name) + "/";
        // Suggestions for the prefix cas; the cursor is read without a move, so the provider must
        // return it already on its first row.
        Cursor c = resolver.query(Uri.parse(base + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {"cas"}, null);
        assertArrayEquals(new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID}, c.getColumnNames());
        // Intent data plus a slash and the data id rebuilds the item URI that choosing the first
        // suggestion would open.
        String data = c.getString(3) + "/" + c.getString(4);
        String key = c.getString(4);
        List<String> titles = new ArrayList<String>();
        // A do-while, because the cursor already sits on the first row.
        do {
            titles.add(c.getString(1));
        } while (c.moveToNext());
        assertTrue(titles.toString(), titles.contains("Castle Museum") && titles.contains("Sforza Castle"));

        Cursor row = resolver.query(Uri.parse(base + "item/o3"), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Sempione Park", new BaseItem(row).title);

        deliver(main, new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        assertEquals(key, ((ItemTabActivity) current(main)).getItem().key);

        // An item URI reports LIST_MIME_TYPE, and the suggestion and shortcut paths report the
        // search framework's types.
        assertEquals(MainProvider.LIST_MIME_TYPE, resolver.getType(Uri.parse(base + "item/o1")));
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(Uri.parse(base + SearchManager.SUGGEST_URI_PATH_QUERY)));
        assertEquals(SearchManager.SHORTCUT_MIME_TYPE, resolver.getType(Uri.parse(base + SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/x")));
        try {
            // Deletes must throw; fail() runs only if delete returns.
            resolver.delete(Uri.parse(base + "item/o1"), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}

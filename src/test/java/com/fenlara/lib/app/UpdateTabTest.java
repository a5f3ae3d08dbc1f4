/*
 * Tests the update tab that MainActivity shows at index 2 under the id tab2. A newer build on
 * StubServer marks updates available and shows the update text and the tab badge; a second tap
 * then reports a store error. A same build, an unreachable server, or an activity started without
 * options all report no update. The last test checks that a check started before MainActivity is
 * recreated reports to the new UpdateActivity.
 */
package com.fenlara.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.fenlara.host.Host;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.ConfigManager;
import com.fenlara.lib.util.UpdateCheckTask;
import com.fenlara.stub.StubServer;
import com.map2app.NubesITA.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTabTest {

    private static UpdateActivity showTab(MainActivity main) {
        main.showTab(2);
        // Read back by id, so after a tab is reopened this returns whichever activity holds tab2
        // now.
        return (UpdateActivity) main.getLocalActivityManager().getActivity("tab2");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int badge(Activity update) {
        // badge2 is TabBar's tag for the third tab's badge, which lives in the parent
        // MainActivity's views, not the tab's.
        return update.getParent().findViewById(R.id.tabbar).findViewWithTag("badge2").getVisibility();
    }

    private static void assertUpdateShown(UpdateActivity update) {
        assertEquals(update.getString(R.string.update_available), text(update, R.id.update_text));
        assertEquals(update.getString(R.string.update_now), text(update, R.id.checknow));
        assertEquals(View.VISIBLE, badge(update));
    }

    private static String dialogAfter(AlertDialog previous) {
        // Dialogs are told apart only by identity, so callers pass the last dialog seen and this
        // waits for a newer one; passing null accepts the first.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void newerBuildShowsUpdateBadgeAndStoreError() {
        StubServer.start().setNewestBuild(2);
        MainActivity main = Host.startApp();
        UpdateActivity update = showTab(main);
        update.findViewById(R.id.checknow).performClick();
        Host.waitFor(() -> ConfigManager.getInstance().updatesAvailable);
        assertUpdateShown(update);

        UpdateActivity reopened = showTab(main);
        assertUpdateShown(reopened);
        // With activity checking on, an intent nothing can handle makes startActivity throw, and
        // the tap must then end in the update_error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        reopened.findViewById(R.id.checknow).performClick();
        assertEquals(main.getString(R.string.update_error), dialogAfter(null));
    }

    @Test
    public void sameBuildOrNoServerSaysNotAvailable() {
        StubServer server = StubServer.start();
        server.setNewestBuild(1);
        UpdateActivity update = showTab(Host.startApp());
        update.findViewById(R.id.checknow).performClick();
        assertEquals(update.getString(R.string.update_not_available), dialogAfter(null));
        assertEquals(View.GONE, badge(update));

        // With the server stopped, the check must read as no update rather than an error, and must
        // leave updatesAvailable false.
        server.stop();
        update.findViewById(R.id.checknow).performClick();
        assertEquals(update.getString(R.string.update_not_available), dialogAfter(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(ConfigManager.getInstance().updatesAvailable);
        StubServer.start();

        // without options there is no service to ask
        MainActivity main = (MainActivity) update.getParent();
        main.showActivity("tab2", new Intent(main, UpdateActivity.class));
        UpdateActivity bare = (UpdateActivity) main.getLocalActivityManager().getActivity("tab2");
        bare.findViewById(R.id.checknow).performClick();
        assertEquals(bare.getString(R.string.update_not_available), dialogAfter(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void runningCheckReportsToRecreatedActivity() {
        StubServer.start().setNewestBuild(2);
        MainActivity main = Host.startApp();
        UpdateActivity old = showTab(main);
        // posted now, so the group is recreated before the check's answer arrives
        main.recreate();
        old.findViewById(R.id.checknow).performClick();
        // The task is read from the old activity right after the tap. Once it finishes, its
        // context must be the recreated activity, which must hold the same task.
        UpdateCheckTask<UpdateActivity> task = old.checkUpdateTask;
        Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNotSame(old, task.getContext());
        assertSame(task, task.getContext().checkUpdateTask);
        assertUpdateShown(task.getContext());
    }
}

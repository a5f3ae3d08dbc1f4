/*
 * Lets the user check for a newer app version and open the app store when one exists. onCreate
 * picks the starting state from ConfigManager's updatesAvailable flag and reads the JSON options
 * that configure the check. A CheckUpdate task runs the check. When it ends, it either switches
 * the button to the store action or reports that no update exists, and it updates the badge on the
 * parent's tab bar either way. A task still running during a configuration change is passed on
 * through onRetainNonConfigurationInstance and reattached to the new instance in onCreate.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.map2app.NubesITA.R;
import com.fenlara.lib.data.ConfigManager;
import com.fenlara.lib.util.UpdateCheckTask;
import com.fenlara.lib.widget.TabBar;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {
    
    private final String TAG = "Updates";
    /**
     * Starts empty and is replaced by the parsed options; each new CheckUpdate receives this
     * object.
     */
    private JSONObject json = new JSONObject();
    /**
     * At most one check runs at a time; this is null until the first click or until a retained
     * task is reattached.
     */
    protected CheckUpdate checkUpdateTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		
		// Check if a previous task was retained
		Object retained = getLastNonConfigurationInstance();
        // A task is retained only while unfinished; see onRetainNonConfigurationInstance.
        if (retained != null && retained instanceof CheckUpdate) {
            CheckUpdate task = (CheckUpdate) retained;
            // Inform the task on which context it will work
            task.setContext(this);
            checkUpdateTask = task;
        }
        
        // json stays empty when the options are absent or malformed; the check then has no update
        // service to ask and reports no update.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.fenlara.extra.options")) {
            try {
                json = new JSONObject(extras.getString("com.fenlara.extra.options"));
                Log.d(TAG, "Got options: " + json);
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        TextView updateText = (TextView) findViewById(R.id.update_text);
        Button button = (Button) findViewById(R.id.checknow);
        // When the flag is already set, the store button is shown without checking again.
        if (ConfigManager.getInstance().updatesAvailable) {
            updateText.setText(R.string.update_available);
            button.setText(R.string.update_now);
            button.setOnClickListener(onClickGotoStoreListener);
        } else {
            updateText.setText(R.string.update_text);
            button.setText(R.string.update_check);
            button.setOnClickListener(onClickCheckForUpdateListener);
        }
	}
	
    // This OnClickListener launches the update check task
    private final View.OnClickListener onClickCheckForUpdateListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Ignores clicks while a check is pending or running; a finished task is replaced by a
            // new one, since an AsyncTask can execute only once.
            if (checkUpdateTask == null || checkUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
                CheckUpdate task = new CheckUpdate(json, UpdateActivity.this);
                task.execute();
                checkUpdateTask = task;
            }
        }
    };

    private final View.OnClickListener onClickGotoStoreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Searches the store app for this package's own name.
            Uri marketUri = Uri.parse("market://search?q=pname:" + getPackageName());

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
            } catch (ActivityNotFoundException ae) {
                // Reached when no installed app handles the market scheme; an error dialog is
                // shown instead.
                AlertDialog dialog = new AlertDialog.Builder(UpdateActivity.this)
                        .setTitle(R.string.tab_update).setMessage(R.string.update_error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        }

    };

	// Retain the running task across configuration changes
    @Override
	public Object onRetainNonConfigurationInstance() {
    	// The next instance picks up an unfinished task; a finished or absent task yields null,
    	// and the new instance then starts with none.
    	if(checkUpdateTask != null && checkUpdateTask.getStatus() != AsyncTask.Status.FINISHED){
    		return checkUpdateTask;
    	}else{
    		return null;
    	}
	}
            
    /**
     * Static, so it holds no hidden reference to an activity; the activity it updates is
     * getContext(), which onCreate repoints after recreation.
     */
    private static class CheckUpdate extends UpdateCheckTask<UpdateActivity> {
    
        public CheckUpdate(JSONObject json, UpdateActivity context) {
            super(json, context);
        }

        @Override
        protected void onUpdate() {
            TabBar tabBar = ((TabBar) getContext().getParent().findViewById(
                    R.id.tabbar));
            // optInt gives -1 when the options have no view key, and that value is passed to
            // showBadge unchanged.
            tabBar.showBadge(getJson().optInt("view", -1));
            TextView updateText = (TextView) getContext().findViewById(R.id.update_text);
            Button button = (Button) getContext().findViewById(R.id.checknow);
            updateText.setText(R.string.update_available);
            button.setText(R.string.update_now);
            // From now on the button opens the store instead of checking again.
            button.setOnClickListener(getContext().onClickGotoStoreListener);
        }

        @Override
        protected void onNoUpdate() {
            TabBar tabBar = ((TabBar) getContext().getParent().findViewById(
                    R.id.tabbar));
            // Clears the badge at the same view index that onUpdate uses.
            tabBar.hideBadge(getJson().optInt("view", -1));
            AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(R.string.tab_update).setMessage(
                    R.string.update_not_available).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            dialog.show();
        }

    }
}

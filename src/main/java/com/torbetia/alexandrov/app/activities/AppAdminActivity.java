/*
 * Adapts the shared admin screen for this app. It reads the package name to restore from resources
 * and starts a download by sending DataService a DownloadAppInfo task. Settings pass through
 * migration unchanged.
 */
package com.torbetia.alexandrov.app.activities;

import android.content.Intent;

import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

public class AppAdminActivity extends AdminActivity {
    @Override
    public String getRestoreAppPackageName() {
        return getString(R.string.restore_package_name);
    }

    @Override
    protected void startDownloadService() {
        final Intent operationIntent = new Intent(this, DataService.class);
        final DataTaskData dataTaskData = new DataTaskData(DataTaskData.TaskType.DownloadAppInfo);
        // The task travels as an intent extra under the service's key, and DataService reads it
        // from there to know what to do.
        operationIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, dataTaskData);
        startService(operationIntent);
    }

    @Override
    public Object migrateSetting(String key, Object value) {
        return value;
    }
}

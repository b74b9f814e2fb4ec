/*
 * Library offline ad channel that also starts an ad download through DataService as soon as it is
 * constructed, using the context it is given.
 */
package com.torbetia.alexandrov.app.ad;

import android.content.Context;
import android.content.Intent;

import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

public class OfflineAdChannel extends com.torbetia.alexandrov.library.ad.OfflineAdChannel {
    public OfflineAdChannel(Context context) {
        Intent intent = new Intent(context, DataService.class);
        intent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadAds));
        context.startService(intent);
    }
}

/*
 * Downloads the app info text over HTTP, has a subclass parse it, and lets loadNewAppInfo replace
 * the result. A non-null result is stored in settings under "app_info"; a null result removes that
 * entry. The task data sent with the returned event records Success, Fail or Unnecessary.
 */
package com.torbetia.alexandrov.library.tasks.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.utils.HttpUtils;

public abstract class AppInfoDownloadTask extends DataTask {
	public AppInfoDownloadTask(@NonNull DataService i_service, @NonNull DataTaskData i_data) {
		super(i_service, i_data);
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	/**
	 * Returning false means this task never holds back any other task.
	 */
	@Override
	public boolean isBlockingTask(DataTask i_task) {
		return false;
	}

	@Override
	protected boolean isDownloadNecessary() {
		return DataService.isAppInfoDownloadNecessary();
	}

	@Override
	protected Event doInBackground(Void... params) {
		if (isDownloadNecessary()) {
            final String text = HttpUtils.readHttp(m_service.getString(R.string.uri_app_info));
            // When the response text is null or empty, parsing is skipped and the task treats it
            // as having no app info.
            AppInfo appInfo = !TextUtils.isEmpty(text) ? parseAppInfo(text) : null;
			appInfo = loadNewAppInfo(appInfo);
            final LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
            if (appInfo != null) {
                settingsManager.setObject("app_info", appInfo);
                m_data.setTaskResult(DataTaskData.TaskResult.Success);
            } else {
                // A null result also removes any app info stored earlier, so code reading
                // "app_info" falls back to its missing-entry default.
                settingsManager.remove("app_info");
                m_data.setTaskResult(DataTaskData.TaskResult.Fail);
            }
		}
		else
			m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);
		return new Event(m_data);
	}

	protected abstract AppInfo parseAppInfo(String i_text);

	/**
	 * Hook that receives the parsed value, null included; the default returns it unchanged.
	 */
	protected AppInfo loadNewAppInfo(AppInfo i_appInfo) {
		return i_appInfo;
	}
}

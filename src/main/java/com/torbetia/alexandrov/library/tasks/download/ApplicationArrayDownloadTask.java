/*
 * Supplies the application-catalog hooks of DbObjectArrayDownloadTask. Applications come from the
 * "apps" Firebase node as FirebaseApplication snapshots and become Application records, which
 * ApplicationDbHelper stores and deletes. Before saving, each record is checked against the
 * packages installed on the device. The resulting event reports whether any stored application is
 * neither viewed nor installed.
 */
package com.torbetia.alexandrov.library.tasks.download;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.events.ApplicationEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.model.data.FirebaseApplication;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.utils.SoftUtils;

public abstract class ApplicationArrayDownloadTask extends DbObjectArrayDownloadTask<Application, ApplicationArray> {
	protected ApplicationDbHelper m_appDbHelper;

	public ApplicationArrayDownloadTask(DataService i_service, DataTaskData i_data) {
		super(i_service, i_data);
		m_appDbHelper = new ApplicationDbHelper();
	}

	@Override
	protected ContentType getContentType() {
		return ContentType.Application;
	}

	@Override
	protected DatabaseReference getFirebaseReference() {
		return FirebaseDatabase.getInstance().getReference("apps");
	}

	/**
	 * Returns the moreApps version from the app info stored under "app_info", or -1 when no app
	 * info is stored.
	 */
	@Override
	protected int getLoadingDbVersion() {
		final AppInfo info = LibraryApplication.getInstance().getSettingsManager().getObject(
				"app_info",
				AppInfo.class);
		if (info != null)
			return info.dbVersion.moreApps;
		return -1;
	}

	/**
	 * The loaded version goes under "db_version_apps", a key separate from the app info it was
	 * read from.
	 */
	@Override
	protected void saveLoadedDbVersion(int i_version) {
		LibraryApplication.getInstance().getSettingsManager().set("db_version_apps", i_version);
	}

	/**
	 * An application counts as new when it is neither viewed nor installed. The scan stops at the
	 * first such entry, and an empty array gives false.
	 */
	@Override
	protected Event createEvent(final ApplicationArray i_array) {
		boolean isNewApp = false;
		for (Application application : i_array) {
			if (!application.isViewed() && !application.isInstalled()) {
				isNewApp = true;
				break;
			}
		}
		return new ApplicationEvent(m_data, isNewApp);
	}

	@Override
	protected ApplicationArray getAll() {
		return m_appDbHelper.getAll();
	}

	@Override
	protected Application createObject(DataSnapshot i_dataSnapshot) {
		FirebaseApplication app = i_dataSnapshot.getValue(FirebaseApplication.class);
		return createApplication(app);
	}

	/**
	 * Every application may be removed; books, by contrast, are kept when they are downloaded or
	 * read.
	 */
	@Override
	protected boolean isObjectDeletable(Application i_object) {
		return true;
	}

	@Override
	protected void deleteObject(Application i_object) {
		m_appDbHelper.delete(i_object);
	}

	/**
	 * The url field is used as the package name to look up. When that package is installed, the
	 * record is marked with setInstalled before it is written.
	 */
	@Override
	protected void saveObject(Application i_object) {
		if (SoftUtils.isPackageInstalled(m_service, i_object.url))
			i_object.setInstalled();
		m_appDbHelper.set(i_object);
	}

	/**
	 * Copies url, name, cover and desc from the snapshot; flags start at none.
	 */
	protected Application createApplication(FirebaseApplication i_firebaseApplication) {
		final Application application = new Application();
		application.url = i_firebaseApplication.url;
		application.name = i_firebaseApplication.name;
		application.cover = i_firebaseApplication.cover;
		application.desc = i_firebaseApplication.desc;

		application.flags = Application.Flags.none.toInt();
		return application;
	}
}

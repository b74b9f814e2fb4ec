/*
 * Shows a list of questions and answers supplied by a subclass, and sends taps on tagged text
 * links to the contact helpers. onCreate builds the adapter from getFaqs once, so the list stays
 * fixed while the activity lives.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.FaqAdapter;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

import java.util.List;

public abstract class FaqActivity extends SidePanelTitlebarWallpaperActivity implements WidgetUtils.ITextLinkListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_faq);
		setTitlebarTitle(R.string.title_faq);

		FaqAdapter adapter = new FaqAdapter(this, getFaqs());
		ListView listView = (ListView) findViewById(R.id.lv_faq);
		listView.setAdapter(adapter);
	}

	/**
	 * Called once from onCreate after the layout is set; the returned list goes straight into the
	 * adapter.
	 */
	protected abstract List<FaqAdapter.FaqItem> getFaqs();

	@Override
	public void onClickTextLink(View view, String tag) {
		// Tags other than "email" and "uri" match no case and do nothing.
		switch (tag) {
			case "email":
				ContactUtils.writeEmail(this, getString(R.string.email_contact));
				break;
			case "uri":
				ContactUtils.contactSocial(this, getString(R.string.uri_contact));
				break;
		}
	}
}

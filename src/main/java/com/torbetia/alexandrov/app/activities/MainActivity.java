/*
 * Main menu screen. It styles and wires six menu entries and starts background downloads of the
 * application, book and fanfic lists as soon as it is created. Each list gets a "new" marker when
 * a matching download event reports new items. A click flashes the entry's label and opens a
 * screen, and the three online sections check the network first. A command passed in the intent
 * picks a screen through the inherited m_startIntent field, and the last command is saved in
 * settings.
 */
package com.torbetia.alexandrov.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.activities.ApplicationsListActivity;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.activities.MainMenuActivity;
import com.torbetia.alexandrov.library.activities.SettingsActivity;
import com.torbetia.alexandrov.library.events.ApplicationEvent;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

public class MainActivity extends MainMenuActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The same form-field typeface from StyleManager is applied to all six labels below.
        Typeface typeface = StyleManager.getInstance(this).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        TextView tvBookApps = (TextView) findViewById(R.id.tv_book_apps);
        tvBookApps.setTypeface(typeface);
        TextView tvLibrary = (TextView) findViewById(R.id.tv_library);
        tvLibrary.setTypeface(typeface);
        TextView tvFanfics = (TextView) findViewById(R.id.tv_fanfics);
        tvFanfics.setTypeface(typeface);
        TextView tvBookshelf = (TextView) findViewById(R.id.tv_bookshelf);
        tvBookshelf.setTypeface(typeface);
        TextView tvBookmarks = (TextView) findViewById(R.id.tv_bookmarks);
        tvBookmarks.setTypeface(typeface);
        TextView tvSettings = (TextView) findViewById(R.id.tv_settings);
        tvSettings.setTypeface(typeface);

        ((LinearLayout) findViewById(R.id.ll_book_apps)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener passes the clicked view, so the handler flashes the label; calling
                // a handler with null opens the screen without the flash.
                onAppsClick(v);
            }
        });
        ((LinearLayout) findViewById(R.id.ll_library)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLibraryClick(v);
            }
        });
        ((LinearLayout) findViewById(R.id.ll_fanfics)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFanficsClick(v);
            }
        });
        ((LinearLayout) findViewById(R.id.ll_bookshelf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookshelfClick(v);
            }
        });
        ((LinearLayout) findViewById(R.id.ll_bookmarks)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookmarksClick(v);
            }
        });
        ((LinearLayout) findViewById(R.id.ll_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClick(v);
            }
        });

        // Three separate startService calls each queue one DataService request, and the task type
        // inside DataTaskData picks which list is downloaded; onEvent handles events that carry
        // the same three task types.
        Intent applicationsIntent = new Intent(this, DataService.class);
        applicationsIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadApplications));
        startService(applicationsIntent);

        Intent booksIntent = new Intent(this, DataService.class);
        booksIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadBooks));
        startService(booksIntent);

        Intent fanficsIntent = new Intent(this, DataService.class);
        fanficsIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadFanfics));
        startService(fanficsIntent);
    }

    @Override
    public void onEvent(Event event) {
        // The base handling runs first, then the event's task type picks which marker to show or
        // hide.
        super.onEvent(event);

        // Applications events are cast to ApplicationEvent, and book and fanfic events to
        // BookInfoEvent; any other task type changes no view here.
        switch (event.getTaskType()) {
            case DownloadApplications:
                findViewById(R.id.iv_new_apps).setVisibility(((ApplicationEvent)event).newApps ?
                        View.VISIBLE : View.GONE);
                break;
            case DownloadBooks:
                findViewById(R.id.iv_new_books).setVisibility(((BookInfoEvent)event).newBooks ?
                        View.VISIBLE : View.GONE);
                break;
            case DownloadFanfics:
                findViewById(R.id.iv_new_fanfics).setVisibility(((BookInfoEvent)event).newBooks ?
                        View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    protected void parseIntent(Intent intent) {
        // A missing command extra yields COMMAND_NO, which reaches the default branch and the base
        // class.
        int command = intent.getIntExtra(INTENT_EXTRA_COMMAND, LibraryDefines.COMMAND_NO);

        switch (command) {
            case LibraryDefines.COMMAND_LIBRARY:
                // This method only stores the intent in the inherited m_startIntent field; nothing
                // here starts it.
                m_startIntent = new Intent(this, LibraryActivity.class);
                break;
            case LibraryDefines.COMMAND_FANFICS:
                m_startIntent = new Intent(this, FanficsActivity.class);
                break;
            case LibraryDefines.COMMAND_BOOKSHELF:
                m_startIntent = new Intent(this, BookshelfActivity.class);
                break;
            case LibraryDefines.COMMAND_FAQ:
                m_startIntent = new Intent(this, FaqActivity.class);
                break;
            default:
                super.parseIntent(intent);
                break;
        }

        // This runs for every command, including COMMAND_NO and ones handled by the base class, so
        // "previous_command" holds the last value parsed.
        SettingsManager.getInstance(this).set("previous_command", command);
    }

    public void onAppsClick(View v) {
        if (v != null) {
            push((TextView) findViewById(R.id.tv_book_apps));
        }

        // When offline, checkInternetConnected shows a dialog and returns false, so the screen is
        // not opened.
        if (checkInternetConnected()) {
            Intent intent = new Intent(this, ApplicationsListActivity.class);
            // All menu entries use request code 0, so the code does not tell their results apart.
            startActivityForResult(intent, 0);
        }
    }

    public void onLibraryClick(View v) {
        if (v != null) {
            push((TextView) findViewById(R.id.tv_library));
        }

        if (checkInternetConnected()) {
            Intent intent = new Intent(this, LibraryActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void onFanficsClick(View v) {
        if (v != null) {
            push((TextView)findViewById(R.id.tv_fanfics));
        }

        if (checkInternetConnected()) {
            Intent intent = new Intent(this, FanficsActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void onBookshelfClick(View v) {
        if (v != null) {
            push((TextView)findViewById(R.id.tv_bookshelf));
        }

        // Bookshelf, bookmarks and settings open without the network check, unlike apps, library
        // and fanfics.
        Intent intent = new Intent(this, BookshelfActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onBookmarksClick(View v) {
        if (v != null) {
            push((TextView)findViewById(R.id.tv_bookmarks));
        }

        Intent intent = new Intent(this, BookmarksListActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onSettingsClick(View v) {
        if (v != null) {
            push((TextView)findViewById(R.id.tv_settings));
        }

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Flashes a label: it switches to the selected menu colour at once and switches back to the
     * normal colour after TIME_PUSH_DISPLAY_MS.
     */
    protected void push(final TextView textView) {
        textView.setTextColor(getResources().getColor(R.color.menuMainSelectedText));

        // Handler() binds to the calling thread's looper; the colour is restored inside
        // runOnUiThread, so the TextView is changed on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTextColor(getResources().getColor(R.color.menuMainText));
                    }
                });
            }
        }, LibraryDefines.TIME_PUSH_DISPLAY_MS);
    }

    /**
     * Returns true when NetworkManager reports a connection; otherwise it shows an error dialog
     * and returns false, and the caller then skips navigation.
     */
    protected boolean checkInternetConnected() {
        if (!NetworkManager.getInstance().isNetworkConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.message_internet_error);
            // Because the dialog is cancelable, back or a cancel also closes it, through the
            // cancel listener below.
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            builder.show();

            return false;
        }

        return true;
    }

    /**
     * Builds an intent back to this menu: FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
     * existing MainActivity in the task, and the command extra is the one parseIntent reads, e.g.
     * COMMAND_FAQ leads to FaqActivity.
     */
    public static Intent getStartIntent(Context context, int command) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_EXTRA_COMMAND, command);

        return intent;
    }
}

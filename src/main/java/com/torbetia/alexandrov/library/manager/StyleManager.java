/*
 * Maps font names and fixed font IDs to Typeface objects. A name is first compared with the two
 * system family names held in string resources; otherwise it is looked up in two parallel string
 * arrays that pair display names with asset paths. An ID maps either to a fixed asset path or, for
 * the book font setting, to the saved font name, which is then resolved by name. Asset loading
 * returns sans serif when any exception is thrown, and the lazily created singleton keeps only the
 * application context.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.graphics.Typeface;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

public class StyleManager {

    public final static int FONT_ID_SETTINGS_BOOK_FONT = 1;
    public final static int FONT_ID_FORM_FIELD = 10;

    public final static int FONT_ID_PREVIEW_SEARCH = 20;
    public final static int FONT_ID_PREVIEW_DESCRIPTION = 21;

    public final static int FONT_ID_BOOKMARK_TITLE = 30;
    public final static int FONT_ID_BOOKMARK_TEXT = 31;

    public final static int FONT_ID_BOOK_TITLE = 40;
    public final static int FONT_ID_BOOK_AUTHOR = 41;

    public final static int FONT_ID_BOOK_PAGE_INFO = 50;
    public final static int FONT_ID_BOOK_PROGRESS = 51;

    public final static int FONT_ID_AUTHOR_TITLE = 60;
    public final static int FONT_ID_CYCLE_TITLE = 61;

    public final static int FONT_ID_POPUP_MENU = 70;
    public final static int FONT_ID_CONTROL = 71;

    public final static int FONT_ID_FAQ_QUESTION = 90;
    public final static int FONT_ID_FAQ_ANSWER = 91;

    public final static int FONT_ID_BOOK_APP_TITLE = 80;

    // =================================================================================================================

    private static StyleManager m_instance;

    /**
     * Application context, so the singleton does not hold on to an Activity.
     */
    private Context m_context;

    // =================================================================================================================

    public static StyleManager getInstance(Context context) {
        // Double-checked creation; the context passed on any later call is ignored.
        if (m_instance == null) {
            synchronized (StyleManager.class) {
                if (m_instance == null) {
                    m_instance = new StyleManager(context);
                }
            }
        }
        return m_instance;
    }

    protected StyleManager(Context context) {
        m_context = context.getApplicationContext();
    }

    // =================================================================================================================

    public Typeface getTypeface(String fontName) {
        Typeface result = null;

        // equals is called on fontName, so a null name throws NullPointerException.
        if (fontName.equals(m_context.getResources().getString(R.string.font_name_droid_sans))) {
            result = Typeface.SANS_SERIF;
        } else if (fontName.equals(m_context.getResources().getString(R.string.font_name_droid_serif))) {
            result = Typeface.SERIF;
        } else {
            // An unknown name leaves the file name empty, and the asset load then falls back to
            // sans serif.
            String fontFileName = "";

            // The arrays are parallel: entry i of font_names pairs with entry i of font_files, so
            // font_files needs an entry at every matched index.
            String[] fontNames = m_context.getResources().getStringArray(R.array.font_names);
            String[] fontFileNames = m_context.getResources().getStringArray(R.array.font_files);

            for (int i = 0; i < fontNames.length; i++) {
                if (fontName.equals(fontNames[i])) {
                    fontFileName = fontFileNames[i];
                    break;
                }
            }

            result = createTypefaceFromAsset(fontFileName);
        }

        return result;
    }

    /**
     * IDs not listed in the switch return null rather than a default font.
     */
    public Typeface getTypeface(int fontId) {
        Typeface result = null;

        switch (fontId) {
            case FONT_ID_SETTINGS_BOOK_FONT: {
                // The saved book font name is read from settings on each call, so a changed
                // setting takes effect on the next lookup.
                String fontName = LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME);
                result = getTypeface(fontName);
                break;
            }
            case FONT_ID_PREVIEW_SEARCH: {
                // Asset paths are relative to the app's assets folder; FiraSans Light, Book and
                // Regular are chosen per ID.
                result = createTypefaceFromAsset("Fonts/FiraSans-Light.ttf");
                break;
            }
            case FONT_ID_PREVIEW_DESCRIPTION: {
                result = createTypefaceFromAsset("Fonts/FiraSans-Book.ttf");
                break;
            }
            case FONT_ID_BOOKMARK_TITLE: {
                result = createTypefaceFromAsset("Fonts/FiraSans-Light.ttf");
                break;
            }
            case FONT_ID_BOOKMARK_TEXT:
            case FONT_ID_BOOK_TITLE: {
                result = createTypefaceFromAsset("Fonts/FiraSans-Regular.ttf");
                break;
            }
            case FONT_ID_BOOK_AUTHOR:
            case FONT_ID_BOOK_PAGE_INFO: {
                result = createTypefaceFromAsset("Fonts/FiraSans-Light.ttf");
                break;
            }
            case FONT_ID_AUTHOR_TITLE:
            case FONT_ID_CYCLE_TITLE:
            case FONT_ID_POPUP_MENU:
            case FONT_ID_CONTROL:
            case FONT_ID_BOOK_APP_TITLE:
            case FONT_ID_FORM_FIELD:
            case FONT_ID_BOOK_PROGRESS:
            case FONT_ID_FAQ_QUESTION: {
                result = createTypefaceFromAsset("Fonts/FiraSans-Regular.ttf");
                break;
            }
            case FONT_ID_FAQ_ANSWER: {
                result = createTypefaceFromAsset("Fonts/FiraSans-Light.ttf");
                break;
            }
        }

        return result;
    }

    /**
     * Creates a new Typeface on each call, with nothing cached here; Typeface.SANS_SERIF is
     * returned when createFromAsset throws, such as for a missing asset.
     */
    private Typeface createTypefaceFromAsset(String fontPath) {
        Typeface result = Typeface.SANS_SERIF;

        try {
            result = Typeface.createFromAsset(m_context.getAssets(), fontPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}

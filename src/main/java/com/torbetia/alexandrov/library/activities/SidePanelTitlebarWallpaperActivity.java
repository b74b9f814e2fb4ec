/*
 * Builds a screen whose content sits under a title bar, next to a navigation drawer that slides in
 * from the start edge. setContentView swaps the requested layout for a drawer frame. An
 * application-supplied modifier then inflates the side panel and sets up the ad item, and the
 * caller's layout goes into the content area. Each drawer item closes the drawer and then either
 * finishes with a command result or opens another screen. The activity listens to settings while
 * alive, so the "new_books" and "new_fanfics" flags redraw the item badges and the menu icon. An
 * update row appears when stored app info advertises a newer version.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.LayoutRes;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.widget.DrawerItem;

public class SidePanelTitlebarWallpaperActivity extends TitlebarWallpaperActivity
        implements LibrarySettingsManager.ISettingsListener {

    /**
     * Holds the two drawer setup steps that the application object supplies for each activity. Its
     * protected methods can be overridden to change how the side panel is attached and how the ad
     * item behaves.
     */
    public static class SidePanelTitlebarWallpaperModifier {

        protected SidePanelTitlebarWallpaperActivity m_activity;

        public SidePanelTitlebarWallpaperModifier(SidePanelTitlebarWallpaperActivity activity) {
            m_activity = activity;
        }

        protected void attachSidePanel(DrawerLayout drawer) {
            LayoutInflater layoutInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with attachToRoot true adds the side panel as a child of the drawer. This
            // has to run before setContentView looks up navigation_view and the drawer items,
            // because they live in this layout.
            layoutInflater.inflate(R.layout.side_panel, drawer, true);
        }

        protected void initAdDrawerItem(final DrawerLayout drawer, DrawerItem adDrawerItem) {
            // The "promoted" flag defaults to false when unset. When it is true the ad item is
            // hidden and gets no click listener.
            boolean isPromoted = m_activity.getLibrarySettingsManager().get("promoted", Boolean.valueOf(false)).booleanValue();
            if (!isPromoted) {
                adDrawerItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        drawer.closeDrawer(GravityCompat.START);
                        Intent intent = new Intent(m_activity, PromotionActivity.class);
                        m_activity.startActivity(intent);
                    }
                });
            } else {
                adDrawerItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Settings key holding the last advertised update version for which the "new" dot was shown.
     */
    private final static String SETTINGS_NAME_SIDEPANEL_VER_APP_UPDATE = "sidepaneld_ver_app_update";

    DrawerLayout drawer;
    DrawerItem diLibrary;
    /**
     * Stays null when the fanfics item is absent, and every use checks for that.
     */
    DrawerItem diFanfics = null;

    private SidePanelTitlebarWallpaperModifier m_modifier = null;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // layoutResID is not passed up. The frame layout goes to the parents instead, which add
        // the wallpaper and put the title bar into ll_content; the caller's layout is inflated
        // further down.
        super.setContentView(R.layout.activity_titlebar_sidepanel);

        // The modifier must exist before attachSidePanel and initAdDrawerItem are called below.
        m_modifier = LibraryApplication.getInstance().getSidePanelTitlebarWallpaperModifier(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        m_modifier.attachSidePanel(drawer);
        // Only the start of a drag matters here: the keyboard is hidden so it does not stay over
        // the opening panel.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });

        LinearLayout llContent = (LinearLayout) findViewById(R.id.ll_content);
        // The parent already placed the title bar at index 0 of ll_content, so the caller's layout
        // is appended below it.
        getLayoutInflater().inflate(layoutResID, llContent);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        View headerView = navigationView.getHeaderView(0);
        ((ImageView) headerView.findViewById(R.id.iv_header)).setImageResource(LibraryApplication.getInstance().getSidePanelHeaderWallpaper());
        ((ImageView) headerView.findViewById(R.id.iv_logo)).setImageResource(LibraryApplication.getInstance().getSidePanelLogo());

        ((DrawerItem) findViewById(R.id.di_bookshelf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                startCommandActivity(LibraryDefines.COMMAND_BOOKSHELF);
            }
        });

        diLibrary = (DrawerItem) findViewById(R.id.di_library);
        diLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                startCommandActivity(LibraryDefines.COMMAND_LIBRARY);
            }
        });

        // If the R.id.di_fanfics field cannot be linked at runtime, the error is swallowed and
        // diFanfics stays null, the same result as when findViewById finds no such view.
        try {
            diFanfics = (DrawerItem) findViewById(R.id.di_fanfics);
        } catch (NoSuchFieldError e) {
        }
        if (diFanfics != null) {
            diFanfics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.closeDrawer(GravityCompat.START);
                    startCommandActivity(LibraryDefines.COMMAND_FANFICS);
                }
            });
        }

        ((DrawerItem) findViewById(R.id.di_bookmarks)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                startCommandActivity(LibraryDefines.COMMAND_BOOKMARKS);
            }
        });

        ((DrawerItem) findViewById(R.id.di_applications)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                startCommandActivity(LibraryDefines.COMMAND_APPLICATIONS);
            }
        });

        ((DrawerItem) findViewById(R.id.di_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                startCommandActivity(LibraryDefines.COMMAND_SETTINGS);
            }
        });

        ((DrawerItem) findViewById(R.id.di_contact)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                ContactUtils.contactSocial(SidePanelTitlebarWallpaperActivity.this, LibraryApplication.getInstance().getAppGroupLink());
            }
        });

        // The modifier decides whether this item gets a click listener or is hidden.
        DrawerItem adDrawerItem = (DrawerItem) findViewById(R.id.di_ad);
        m_modifier.initAdDrawerItem(drawer, adDrawerItem);

        ((DrawerItem) findViewById(R.id.di_faq)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                startCommandActivity(LibraryDefines.COMMAND_FAQ);
            }
        });

        initVersionUpdate();

        // Registration comes before the first updateNew, so the badges are drawn from current
        // settings and later changes arrive through onSettingChanged. updateNew relies on
        // titleBar, which the parent set during super.setContentView.
        getLibrarySettingsManager().registerSettingsListener(this);
        updateNew();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before destruction stops the settings manager from calling back into a
        // finished activity.
        getLibrarySettingsManager().unregisterSettingsListener(this);
        super.onDestroy();
    }

    @Override
    protected boolean onPreBackPressed() {
        // The parent's handling wins. The drawer is closed only when nothing else consumed the
        // press, and returning true marks the press as handled.
        boolean backHandled = super.onPreBackPressed();
        if (!backHandled && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            backHandled = true;
        }

        return backHandled;
    }

    @Override
    protected void initTitlebarNavigation(Toolbar titleBar) {
        // Replaces the parent's back arrow: the menu icon opens the drawer, and the keyboard is
        // hidden first.
        titleBar.setNavigationIcon(R.drawable.toolbar_menu);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                drawer.openDrawer(GravityCompat.START);
            }
        });
    }

    @Override
    public void onSettingChanged(String name) {
        // Only the two badge flags trigger a redraw. updateNew touches views, so it is posted to
        // the UI thread whichever thread reports the change.
        switch (name) {
            case "new_books":
            case "new_fanfics":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNew();
                    }
                });
                break;
        }
    }

    /**
     * Hands the chosen command back to the starting activity under
     * MainMenuActivity.INTENT_EXTRA_COMMAND with RESULT_OK, then closes this screen. For example,
     * the bookmarks item returns COMMAND_BOOKMARKS.
     */
    private void startCommandActivity(int nCommand) {
        Intent result = new Intent();
        result.putExtra(MainMenuActivity.INTENT_EXTRA_COMMAND, nCommand);
        setResult(RESULT_OK, result);
        finish();
    }

    private void initVersionUpdate() {
        String appVersionName = LibraryApplication.getInstance().getAppVersionName();
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.side_panel_version, appVersionName));

        LibrarySettingsManager lManager = getLibrarySettingsManager();

        AppInfo appInfo = lManager.getObject("app_info", AppInfo.class);
        // The row is shown only when app info is stored and compareAppVersion ranks the running
        // version below the advertised one.
        if (appInfo != null && SoftUtils.compareAppVersion(appVersionName, appInfo.appUpdate.version) < 0) {
            ((LinearLayout) findViewById(R.id.ll_update)).setVisibility(View.VISIBLE);

            String verAppUpdate = lManager.get(SETTINGS_NAME_SIDEPANEL_VER_APP_UPDATE);
            // The stored version is overwritten with the advertised one. The dot therefore appears
            // on the first screen built after a newer version is advertised; later screens compare
            // the stored value against that same version.
            if (verAppUpdate == null || SoftUtils.compareAppVersion(verAppUpdate, appInfo.appUpdate.version) < 0) {
                lManager.set(SETTINGS_NAME_SIDEPANEL_VER_APP_UPDATE, appInfo.appUpdate.version);

                ((ImageView) findViewById(R.id.iv_update_new)).setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.tv_update_download)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes this activity and the ones below it in the task that share its
                    // affinity, then opens the store page for the app package.
                    finishAffinity();
                    PlayMarketUtils.openPlayMarket(SidePanelTitlebarWallpaperActivity.this, LibraryApplication.getInstance().getAppPackageName());
                }
            });
        }
    }

    private void updateNew() {
        LibrarySettingsManager lManager = getLibrarySettingsManager();

        boolean newBooks = lManager.get("new_books");
        diLibrary.setNew(newBooks);

        if (diFanfics != null) {
            boolean newFanfics = lManager.get("new_fanfics");
            diFanfics.setNew(newFanfics);

            // One flag is enough to badge the menu icon. For example, new_books false and
            // new_fanfics true gives true, so the layered icon is used.
            newBooks |= newFanfics;
        }

        Drawable menuDrawable = AppCompatResources.getDrawable(this, R.drawable.toolbar_menu);
        Drawable excMarkDrawable = AppCompatResources.getDrawable(this, R.drawable.exclamation);
        Drawable[] nmDrawables = { menuDrawable, excMarkDrawable };
        // Layers are drawn in array order, so the exclamation mark is painted over the menu icon.
        LayerDrawable nmIcon = new LayerDrawable(nmDrawables);
        titleBar.setNavigationIcon(newBooks ? nmIcon : menuDrawable);
    }
}

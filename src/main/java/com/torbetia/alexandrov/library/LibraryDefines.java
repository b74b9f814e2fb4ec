/*
 * Holds compile-time constants shared across the library: a download switch, retry counts and
 * network timeouts, rating and UI delays, list version numbers, navigation command codes, ad group
 * ids and tick periods, push display time, and book id prefixes. Every field is public static
 * final, so uses are fixed at compile time.
 */
package com.torbetia.alexandrov.library;

public class LibraryDefines
{
	public static final boolean		DOWNLOAD_ALLOWED						= true;

	/**
	 * Retry count and timeouts; the suffix on each name gives its unit.
	 */
	public static final int 		FTP_LOAD_TRY_COUNT						= 3;
	public static final int 		TIMEOUT_FIREBASE_STORAGE_DOWNLOAD_S		= 10;
    public static final int 		TIMEOUT_URL_CONNECTION_CONNECT_S		= 3;
    public static final int 		TIMEOUT_URL_CONNECTION_READ_S			= 3;
	
    public static final int			RATING_DELAY_MINUTES					= 60;
    public static final int         TOOLBAR_ANIMATION_DIRATION_MS           = 300;
    public static final int         NEW_APP_NOTIFY_DELAY                    = 3;
	
	/**
	 * Separate version numbers for the book list and the app list.
	 */
	public static final int			VERSION_BOOK_LIST                   	= 1;
    public static final int			VERSION_APP_LIST                       	= 2;

    /**
     * The only negative command code; it sits apart from COMMAND_NO (0) and from the screen
     * commands 1 to 7. AdminActivity.close() passes COMMAND_BOOKSHELF or COMMAND_LIBRARY to
     * startCommandActivity.
     */
    public static final int			COMMAND_PREVIOUS                        = -1;

    public static final int			COMMAND_NO                              = 0;
    public static final int			COMMAND_APPLICATIONS                    = 1;
    public static final int			COMMAND_LIBRARY                         = 2;
    public static final int			COMMAND_FANFICS                         = 3;
    public static final int			COMMAND_BOOKSHELF                       = 4;
    public static final int			COMMAND_BOOKMARKS                       = 5;
    public static final int			COMMAND_SETTINGS                        = 6;
    public static final int			COMMAND_FAQ                             = 7;

	/**
	 * Group ids pair with the tick periods below: the menu group uses a start value of 1 and a
	 * period of 2, and book reading uses 3 for both.
	 */
	public static final int			AD_GROUP_ID_MENU	                    = 1;
	public static final int			AD_GROUP_ID_BOOK_READ	                = 2;
	
	public static final int			AD_PERIOD_TICKS_MENU_START	            = 1;
    public static final int			AD_PERIOD_TICKS_MENU	                = 2;
	public static final int			AD_PERIOD_TICKS_BOOK_READ_START	        = 3;
    public static final int			AD_PERIOD_TICKS_BOOK_READ	            = 3;
	
	public static final int			OFFLINE_AD_SHOW_DURATION_S				= 5;
    public static final int			OFFLINE_AD_PERIOD_TICKS         		= 6;
	
	public static final int			TIME_PUSH_DISPLAY_MS					= 200;

    /**
     * One-letter prefixes that tell fanfic book ids apart from regular book ids.
     */
    public static final String      BOOK_INFO_ID_PREFIX_FANFIC              = "f";
    public static final String      BOOK_INFO_ID_PREFIX_BOOK                = "b";
}

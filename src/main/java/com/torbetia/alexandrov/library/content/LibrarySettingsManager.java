package com.torbetia.alexandrov.library.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.utils.SingletonGson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed settings store kept in SharedPreferences, so values survive a restart.
 *
 * Values are Boolean, Integer, Long, Float or String; objects are stored as Gson JSON strings
 * (setObject / getObject). Every key the code reads with a cast has a registered default, so
 * get(name) for it never returns null. Listeners hear about every set and remove, on the thread
 * that made the change.
 */
public class LibrarySettingsManager
{
    /**
     * Called on the thread that made the change, outside the manager's lock.
     */
    public interface ISettingsListener
    {
        void onSettingChanged(String name);
    }

    public static final String PREFERENCES_NAME = "settings";

    // Library and bookshelf
    public static final String SETTINGS_NAME_START_BOOKSHELF = "start_bookshelf";
    public static final String SETTINGS_NAME_OPEN_LAST_BOOK = "open_last_book";
    public static final String SETTINGS_NAME_USE_EXTERNAL_MEMORY = "use_external_memory";
    public static final String SETTINGS_NAME_HIDE_READ_BOOKS = "hide_read_books";
    public static final String SETTINGS_NAME_SHOW_CYCLES_LIBRARY = "show_cycles_library";
    public static final String SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF = "show_cycles_bookshelf";
    public static final String SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF = "show_progress_bookshelf";

    // Reading
    public static final String SETTINGS_NAME_KEEP_SCREEN_ON = "keep_screen_on";
    public static final String SETTINGS_NAME_BOOK_ORIENTATION = "book_orientation";
    public static final String SETTINGS_NAME_PAGE_SCROLL_MODE = "page_scroll_mode";
    public static final String SETTINGS_NAME_SWIPE_BRIGHTNESS = "swipe_brightness";
    public static final String SETTINGS_NAME_THEME_DAY = "theme_day";
    public static final String SETTINGS_NAME_THEME_NIGHT = "theme_night";
    public static final String SETTINGS_NAME_BOOK_FONT_NAME = "book_font_name";
    public static final String SETTINGS_NAME_BOOK_FONT_SIZE = "book_font_size";
    public static final String SETTINGS_NAME_BOOK_FONT_BOLD = "book_font_bold";
    public static final String SETTINGS_NAME_TEXT_ALIGNMENT = "book_text_alignment";
    public static final String SETTINGS_NAME_READ_PAGE_SHOW_TYPE = "read_page_show_type";
    public static final String SETTINGS_NAME_BATTERY_SHOW_TYPE = "battery_show_type";
    public static final String SETTINGS_NAME_TIME_SHOW_TOP = "time_show_top";
    public static final String SETTINGS_NAME_TIME_SHOW_BOTTOM = "time_show_bottom";

    private final SharedPreferences m_preferences;
    private final String m_preferencesName;
    /**
     * In-memory mirror of the preferences, read by every get. Guarded by this.
     */
    private final Map<String, Object> m_values = new HashMap<>();
    private final Map<String, Object> m_defaults = new HashMap<>();
    /**
     * Copy-on-write, so listeners may register or unregister while a notification is running.
     */
    private final List<ISettingsListener> m_listeners = new CopyOnWriteArrayList<>();

    public LibrarySettingsManager(Context context)
    {
        this(context, PREFERENCES_NAME);
    }

    /**
     * initDefaults runs from this constructor, before a subclass's own field initializers. An
     * override must not rely on its fields.
     */
    protected LibrarySettingsManager(Context context, String preferencesName)
    {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        m_preferencesName = preferencesName;
        m_preferences = appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        initDefaults(appContext);
        // Defaults go first and stored values second; the two maps stay separate, so a stored
        // value always wins over a default.
        load();
    }

    /**
     * Registers the default of every key read without a fallback. Subclasses may add their own
     * with setDefault after calling super.
     */
    protected void initDefaults(Context context)
    {
        Resources res = context.getResources();

        setDefault(SETTINGS_NAME_START_BOOKSHELF, false);
        setDefault(SETTINGS_NAME_OPEN_LAST_BOOK, true);
        setDefault(SETTINGS_NAME_USE_EXTERNAL_MEMORY, false);
        setDefault(SETTINGS_NAME_HIDE_READ_BOOKS, false);
        setDefault(SETTINGS_NAME_SHOW_CYCLES_LIBRARY, true);
        setDefault(SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF, false);
        setDefault(SETTINGS_NAME_SHOW_PROGRESS_BOOKSHELF, true);

        setDefault(SETTINGS_NAME_KEEP_SCREEN_ON, true);
        // 0 is neither R.integer.orientation_portrait nor orientation_landscape: follow rotation.
        setDefault(SETTINGS_NAME_BOOK_ORIENTATION, 0);
        // 0 is not R.integer.page_scroll_tap: pages turn by swipe.
        setDefault(SETTINGS_NAME_PAGE_SCROLL_MODE, 0);
        setDefault(SETTINGS_NAME_SWIPE_BRIGHTNESS, false);
        // Indexes into the readPageBack / readToolbarBack / readToolbarFore arrays (ReadTheme ids).
        setDefault(SETTINGS_NAME_THEME_DAY, 0);
        setDefault(SETTINGS_NAME_THEME_NIGHT, 4);
        setDefault(SETTINGS_NAME_BOOK_FONT_NAME, res.getString(R.string.font_name_droid_serif));
        setDefault(SETTINGS_NAME_BOOK_FONT_SIZE, 18f);
        setDefault(SETTINGS_NAME_BOOK_FONT_BOLD, false);
        // PageView.TextAlignment.Justify
        setDefault(SETTINGS_NAME_TEXT_ALIGNMENT, 2);
        // Position bits outside the value mask (top id or anything else for bottom), display
        // value inside it: page number at the bottom, clock and battery (text and icon) at the top.
        int readPageMask = res.getInteger(R.integer.read_page_value_mask);
        // Only the lowest display bit of the shown values is kept, so the default is a single page
        // display mode.
        setDefault(SETTINGS_NAME_READ_PAGE_SHOW_TYPE,
                lowestBit(readPageMask & ~res.getInteger(R.integer.read_page_hide)));
        // The top position id is combined with the text and image bits, trimmed to the value mask.
        setDefault(SETTINGS_NAME_BATTERY_SHOW_TYPE, res.getInteger(R.integer.battery_top_id)
                | ((res.getInteger(R.integer.battery_show_text) | res.getInteger(R.integer.battery_show_image))
                        & res.getInteger(R.integer.battery_value_mask)));
        setDefault(SETTINGS_NAME_TIME_SHOW_TOP, true);
        setDefault(SETTINGS_NAME_TIME_SHOW_BOTTOM, false);

        // ReadFragment.LightingTheme id (Day)
        setDefault("lighting_theme", 0);
        // SortType id
        setDefault("sort_bookshelf", SortType.Opening.toInt());

        setDefault("promoted", false);
        setDefault("registered", false);
        setDefault("app_data_copied", false);
        setDefault("new_books", false);
        setDefault("new_fanfics", false);
        // A negative value postpones the new app notice; 0 means none notified yet.
        setDefault("notified_nmb_app_new", 0);

        // -1: never stored, older than any version the server announces.
        setDefault("db_version_books", -1);
        setDefault("db_version_fanfics", -1);
        setDefault("db_version_apps", -1);
        setDefault("db_version_ads", -1);
        setDefault("db_version_devices", -1);
        setDefault("db_version_shown_books", -1);
        setDefault("db_version_shown_fanfics", -1);
    }

    protected final void setDefault(String name, Object value)
    {
        m_defaults.put(name, value);
    }

    public SharedPreferences getSharedPreferences()
    {
        return m_preferences;
    }

    /**
     * The stored value, or the registered default (null for a key without one).
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String name)
    {
        // The cast is unchecked. Reading a key as a type other than its stored or default type
        // throws ClassCastException at the caller.
        Object def = m_defaults.get(name);
        return (T) value(name, def);
    }

    /**
     * The stored value, else the registered default, else defaultValue.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String name, T defaultValue)
    {
        // A registered default outranks the caller's defaultValue.
        Object def = m_defaults.containsKey(name) ? m_defaults.get(name) : defaultValue;
        Object result = value(name, def);
        if (result == null)
            return defaultValue;
        // The caller's type wins when both are numbers, e.g. a Float read of an Integer default.
        if (defaultValue != null && !defaultValue.getClass().isInstance(result))
        {
            Object converted = convert(result, defaultValue.getClass());
            result = converted != null ? converted : defaultValue;
        }
        return (T) result;
    }

    /**
     * Stores value (Boolean, Integer, Long, Float, Double as Float, or String) and notifies the
     * listeners, even when the value did not change. A null value removes the key.
     */
    public void set(String name, Object value)
    {
        // remove also notifies the listeners, so a null value still produces one notification.
        if (value == null)
        {
            remove(name);
            return;
        }

        // The preference write and the cache update happen under one lock so get never sees them
        // apart. Listeners run after the lock is released.
        synchronized (this)
        {
            SharedPreferences.Editor editor = m_preferences.edit();
            if (value instanceof Boolean)
                editor.putBoolean(name, (Boolean) value);
            else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            {
                // Short and Byte are widened to Integer, and Double is narrowed to Float, so the
                // cache holds the same type that getAll returns after a reload. refresh compares
                // values with equals.
                value = ((Number) value).intValue();
                editor.putInt(name, (Integer) value);
            }
            else if (value instanceof Long)
                editor.putLong(name, (Long) value);
            else if (value instanceof Float || value instanceof Double)
            {
                value = ((Number) value).floatValue();
                editor.putFloat(name, (Float) value);
            }
            else if (value instanceof String)
                editor.putString(name, (String) value);
            else
                throw new IllegalArgumentException("Unsupported setting type " + value.getClass().getName()
                        + " for " + name + ", use setObject");
            // apply writes to disk in the background; the cache is updated at once, so reads see
            // the new value immediately.
            editor.apply();
            m_values.put(name, value);
        }

        notifyChanged(name);
    }

    public void remove(String name)
    {
        synchronized (this)
        {
            m_preferences.edit().remove(name).apply();
            m_values.remove(name);
        }

        notifyChanged(name);
    }

    /**
     * The object stored by setObject, or null when absent or not parsable as the class.
     */
    public synchronized <T> T getObject(String name, Class<T> objectClass)
    {
        // Only the cache is read; registered defaults are ignored. A key holding a non-String
        // returns null.
        Object json = m_values.get(name);
        if (!(json instanceof String))
            return null;

        try
        {
            return SingletonGson.getInstance().fromJson((String) json, objectClass);
        }
        catch (JsonParseException e)
        {
            // Malformed JSON is logged and treated as absent.
            e.printStackTrace();
            return null;
        }
    }

    public void setObject(String name, Object object)
    {
        if (object == null)
            remove(name);
        else
            set(name, SingletonGson.getInstance().toJson(object));
    }

    public void registerSettingsListener(ISettingsListener listener)
    {
        // Duplicates are ignored, so each listener hears a change once.
        if (listener != null && !m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    public void unregisterSettingsListener(ISettingsListener listener)
    {
        m_listeners.remove(listener);
    }

    /**
     * Reloads the values after the preferences were written directly (e.g. restored from a file)
     * and notifies the listeners of every key that changed.
     */
    public void refresh(Context context)
    {
        Set<String> changed = new HashSet<>();
        synchronized (this)
        {
            Map<String, Object> old = new HashMap<>(m_values);
            // The preferences are opened by name through the given context and replace the whole
            // cache, including keys set through this manager.
            SharedPreferences preferences = context.getSharedPreferences(m_preferencesName, Context.MODE_PRIVATE);
            m_values.clear();
            m_values.putAll(preferences.getAll());

            for (Map.Entry<String, Object> entry : m_values.entrySet())
            {
                Object before = old.remove(entry.getKey());
                // A value of a different type counts as changed, e.g. Integer 1 against Long 1.
                if (before == null || !before.equals(entry.getValue()))
                    changed.add(entry.getKey());
            }
            // Keys left in old were removed.
            changed.addAll(old.keySet());
        }

        // Listeners are notified outside the lock, one call per changed or removed key.
        for (String name : changed)
            notifyChanged(name);
    }

    // ================================================================================================================

    private void load()
    {
        m_values.clear();
        m_values.putAll(m_preferences.getAll());
    }

    /**
     * Stored value converted to the default's type; a stored value of another type falls back to
     * the default.
     */
    private Object value(String name, Object def)
    {
        // For example, a stored Integer 18 with the Float default 18f comes back as 18.0f. A
        // stored String for an Integer default gives the default.
        Object stored = m_values.get(name);
        if (stored == null)
            return def;
        if (def == null || def.getClass().isInstance(stored))
            return stored;

        Object converted = convert(stored, def.getClass());
        return converted != null ? converted : def;
    }

    private static Object convert(Object value, Class<?> type)
    {
        // Only numbers convert. A Boolean or String mismatch returns null, and the caller then
        // uses the default.
        if (!(value instanceof Number))
            return null;

        Number number = (Number) value;
        if (type == Integer.class)
            return number.intValue();
        if (type == Long.class)
            return number.longValue();
        if (type == Float.class)
            return number.floatValue();
        if (type == Double.class)
            return number.doubleValue();
        return null;
    }

    /**
     * The lowest set bit by two's complement: 12 (0b1100) gives 4. A value of 0 gives 1, so the
     * result is never 0.
     */
    private static int lowestBit(int value)
    {
        int bit = value & -value;
        return bit != 0 ? bit : 1;
    }

    private void notifyChanged(String name)
    {
        // Iterates a snapshot, so a listener may unregister itself from the callback.
        for (ISettingsListener listener : m_listeners)
            listener.onSettingChanged(name);
    }
}

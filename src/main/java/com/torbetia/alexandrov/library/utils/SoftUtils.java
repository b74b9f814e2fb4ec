package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class SoftUtils {

    private static final String TAG = "SoftUtils";

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" > "1.9", "1.2" == "1.2.0"); a
     * part's leading digits are its number and any rest is compared as text ("1.2b" > "1.2a").
     * A null or empty version is lower than any other. Returns a negative number, zero or a
     * positive number as version1 is lower than, equal to or higher than version2.
     */
    public static int compareAppVersion(String version1, String version2) {
        boolean empty1 = TextUtils.isEmpty(version1 != null ? version1.trim() : null);
        boolean empty2 = TextUtils.isEmpty(version2 != null ? version2.trim() : null);
        if (empty1 || empty2) {
            // Maps empty to 0 and non-empty to 1, so two empty versions are equal and an empty one
            // is lower: (0) - (1) = -1.
            return (empty1 ? 0 : 1) - (empty2 ? 0 : 1);
        }

        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        int count = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < count; i++) {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
            String part1 = i < parts1.length ? parts1[i].trim() : "0";
            String part2 = i < parts2.length ? parts2[i].trim() : "0";

            int digits1 = leadingDigits(part1);
            int digits2 = leadingDigits(part2);
            // Only the digit prefixes go to compareNumbers; the text after them is the tiebreak,
            // so "2b" vs "2a" compares "b" with "a".
            int result = compareNumbers(part1.substring(0, digits1), part2.substring(0, digits2));
            if (result == 0) {
                result = part1.substring(digits1).compareTo(part2.substring(digits2));
            }
            if (result != 0) {
                // Normalized to -1 or 1 because compareNumbers can return a length difference such
                // as 2.
                return result < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Opens uri with whatever app handles it; false when it is empty or no app can open it.
     */
    public static boolean openUri(Context context, String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "openUri " + uri + ": " + e);
            return false;
        }
    }

    private static int leadingDigits(String part) {
        int i = 0;
        while (i < part.length() && part.charAt(i) >= '0' && part.charAt(i) <= '9') {
            i++;
        }
        return i;
    }

    /**
     * Compares unsigned decimal strings of any length; an empty string counts as 0.
     */
    private static int compareNumbers(String number1, String number2) {
        String n1 = stripZeros(number1);
        String n2 = stripZeros(number2);
        // Once leading zeros are gone, the longer string is the larger number, with no parsing and
        // no overflow: "007" becomes "7" and "10" beats "9" on length. "" and "000" both become ""
        // and compare equal.
        if (n1.length() != n2.length()) {
            return n1.length() - n2.length();
        }
        return n1.compareTo(n2);
    }

    private static String stripZeros(String number) {
        int i = 0;
        while (i < number.length() && number.charAt(i) == '0') {
            i++;
        }
        return number.substring(i);
    }
}

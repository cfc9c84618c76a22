/*
 * Stand-in for the launcher's badge provider, a part of the device (Honor, Huawei, or the generic
 * content://com.android.badge/badge). It keeps the badge count it is given and answers
 * change_badge, setAppBadgeCount and getbadgeNumber from it. The examples and tests register it
 * for the authorities of the launcher they play.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class BadgeProvider extends ContentProvider {
    public volatile int count = -1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/badge";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        switch (method) {
            case "change_badge":
                count = extras.getInt("badgenumber");
                answer.putString("result", "success");
                return answer;
            case "setAppBadgeCount":
                count = extras.getInt("app_badge_count");
                answer.putInt("app_badge_count", count);
                return answer;
            case "getbadgeNumber":
                answer.putInt("badgenumber", count);
                return answer;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

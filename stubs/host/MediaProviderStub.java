// Host stand-in, not part of the app: a SQLite-backed MediaStore provider for authority "media",
// serving content://media/<volume>/audio/media[/<id>] with an "internal" table and an "external"
// one (volumes external and external_primary). A new external row gets its file under the
// external storage folder at relative_path/_display_name (which gets the extension of its
// mime_type when it has none, as MediaStore does); a deleted row's file is deleted; files
// open by _data; title_key is MediaStore.Audio.keyFor(title), as the platform fills it on insert and
// update. Robolectric has no MediaStore; register this one with
// Robolectric.setupContentProvider(MediaProviderStub.class, "media").
package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaProviderStub extends SqliteProvider {

    @Override
    String[] schema() {
        String columns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, title_key TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER NOT NULL DEFAULT 0, duration INTEGER, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, date_added INTEGER,"
                + " is_ringtone INTEGER NOT NULL DEFAULT 0, is_notification INTEGER NOT NULL DEFAULT 0,"
                + " is_alarm INTEGER NOT NULL DEFAULT 0, is_music INTEGER NOT NULL DEFAULT 0, _size INTEGER)";
        return new String[]{"CREATE TABLE internal" + columns, "CREATE TABLE external" + columns};
    }

    @Override
    String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || segments.size() > 4 || !"audio".equals(segments.get(1)) || !"media".equals(segments.get(2))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Any volume name other than internal, even one that does not exist, is served from the
        // external table in this stub, whereas MediaStore throws IllegalArgumentException for a
        // volume it does not know.
        return "internal".equals(segments.get(0)) ? "internal" : "external";
    }

    @Override
    Uri collection(String table) {
        return MediaStore.Audio.Media.getContentUri(table);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        String data = values.getAsString("_data");
        if (data == null && "external".equals(table(uri))) {
            String folder = values.containsKey("relative_path") ? values.getAsString("relative_path") : Environment.DIRECTORY_MUSIC + "/";
            String name = values.containsKey("_display_name") ? values.getAsString("_display_name") : values.getAsString("title");
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(values.getAsString("mime_type"));
            if (name != null && name.indexOf('.') < 0 && ext != null) {
                name += "." + ext;
                values.put("_display_name", name);
            }
            File file = new File(root + folder, name != null ? name : "audio");
            file.getParentFile().mkdirs();
            data = file.getPath();
            values.put("_data", data);
            values.put("relative_path", folder);
        }
        if (data != null) {
            File file = new File(data);
            if (!values.containsKey("_display_name")) {
                values.put("_display_name", file.getName());
            }
            if (!values.containsKey("relative_path") && data.startsWith(root)) {
                values.put("relative_path", (file.getParent() + "/").substring(root.length()));
            }
        }
        if (!values.containsKey("title") && values.getAsString("_display_name") != null) {
            String name = values.getAsString("_display_name");
            values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        values.put("title_key", MediaStore.Audio.keyFor(values.getAsString("title")));
        if (!values.containsKey("date_added")) {
            values.put("date_added", System.currentTimeMillis() / 1000);
        }
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("title")) {
            values = new ContentValues(values);
            values.put("title_key", MediaStore.Audio.keyFor(values.getAsString("title")));
        }
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        if (!isRow(uri)) {
            table(uri);
            return "vnd.android.cursor.dir/audio";
        }
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = null;
        try (Cursor cursor = isRow(uri) ? query(uri, new String[]{"_data"}, null, null, null) : null) {
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(0);
            }
        } catch (IllegalArgumentException e) {
        }
        if (data == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(data);
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}

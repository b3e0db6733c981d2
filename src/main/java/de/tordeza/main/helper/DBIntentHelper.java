/*
 * Keeps strings and Java-serialized objects in a one-table SQLite key-value store. writeString and
 * writeObject insert a row and return a generated key. readString and readObject fetch by that
 * key, hasString and hasObject check that a row exists, and remove and clear delete rows. Every
 * static method goes through the one helper instance that getDBIntent creates lazily. The read
 * methods move to the first matching row without checking, so they expect the key to be present.
 */
package de.tordeza.main.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DBIntentHelper extends SQLiteOpenHelper {

    /**
     * Built from the Context of the first getDBIntent call; Contexts passed later are ignored.
     */
    private static DBIntentHelper mDBIntentHelper;

    public DBIntentHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "IPSDBIntent.db";

    /**
     * The key column is plain TEXT without a uniqueness constraint, so two rows can carry the same
     * key.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DBIntentRecord.Entry.TABLE_NAME + " (" +
                    DBIntentRecord.Entry._ID + " INTEGER PRIMARY KEY," +
                    DBIntentRecord.Entry.COLUMN_NAME_KEY + " TEXT," +
                    DBIntentRecord.Entry.COLUMN_NAME_DATA + " TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DBIntentRecord.Entry.TABLE_NAME;

    private static final String SQL_TRUNCATE_ENTRIES =
            "TRUNCATE TABLE " + DBIntentRecord.Entry.TABLE_NAME;

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Any schema version change drops the table and creates it again, so all stored rows are
     * discarded.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    /**
     * A downgrade is handled the same way as an upgrade: drop and recreate.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Created on first use and returned unchanged afterwards.
     */
    public static DBIntentHelper getDBIntent(Context context){
        if(mDBIntentHelper == null){
            mDBIntentHelper = new DBIntentHelper(context);
        }
        return mDBIntentHelper;
    }

    public static String writeString(Context context, String data){
        return writeString(context, data,"");
    }

    public static String writeString(Context context, String data, String customKey){
        // The key is the current time in milliseconds followed by the suffix: at 12345 ms with
        // suffix "abc" it is "12345abc", and with no suffix it is "12345". Two writes in the same
        // millisecond with the same suffix store two rows under one key.
        String key = System.currentTimeMillis()+customKey;
        ContentValues values = new ContentValues();
        values.put(DBIntentRecord.Entry.COLUMN_NAME_KEY, key);
        values.put(DBIntentRecord.Entry.COLUMN_NAME_DATA, data);
        SQLiteDatabase db = getDBIntent(context).getWritableDatabase();
        db.insert(
                DBIntentRecord.Entry.TABLE_NAME,
                null,
                values);
        return key;
    }

    public static String writeObject(Context context, Object object){
        return writeObject(context, object,"");
    }

    public static String writeObject(Context context, Object object, String customKey){
        // If serialization throws, for example for an object that is not Serializable, the
        // exception is swallowed. The empty string is stored and a key is still returned, and
        // readObject later gives null for that key.
        String serialized = "";
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.flush();
            // The serialized bytes go into a TEXT column as Base64, and readObject decodes them
            // with the same DEFAULT flags.
            serialized = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }catch(Exception e){
        }
        return writeString(context, serialized,customKey);
    }

    public static String readString(Context context, String key){
        SQLiteDatabase db = getDBIntent(context).getReadableDatabase();

        String selection = DBIntentRecord.Entry.COLUMN_NAME_KEY + " = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query(
                DBIntentRecord.Entry.TABLE_NAME,
                new String[]{DBIntentRecord.Entry.COLUMN_NAME_DATA},
                selection,
                selectionArgs,
                null,
                null,
                null);
        // If the key is missing, moveToNext returns false and getString throws. Call hasString
        // first.
        cursor.moveToNext();
        String data = cursor.getString(cursor.getColumnIndexOrThrow(DBIntentRecord.Entry.COLUMN_NAME_DATA));
        cursor.close();
        return data;
    }

    public static Object readObject(Context context, String key){
        SQLiteDatabase db = getDBIntent(context).getReadableDatabase();

        String selection = DBIntentRecord.Entry.COLUMN_NAME_KEY + " = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query(
                DBIntentRecord.Entry.TABLE_NAME,
                new String[]{DBIntentRecord.Entry.COLUMN_NAME_DATA},
                selection,
                selectionArgs,
                null,
                null,
                null);
        // Like readString, this reads the first row without checking that one was found.
        cursor.moveToNext();
        String serialized = cursor.getString(cursor.getColumnIndexOrThrow(DBIntentRecord.Entry.COLUMN_NAME_DATA));
        cursor.close();

        Object object = null;
        try{
            byte [] data = Base64.decode(serialized, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Any failure in Base64 decoding or deserialization, such as corrupt data or an
            // unknown class, leaves the result null.
            object = ois.readObject();
        }catch (Exception e){
        }

        return object;
    }

    public static boolean hasString(Context context, String key){
        SQLiteDatabase db = getDBIntent(context).getReadableDatabase();

        String selection = DBIntentRecord.Entry.COLUMN_NAME_KEY + " = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query(
                DBIntentRecord.Entry.TABLE_NAME,
                new String[]{DBIntentRecord.Entry.COLUMN_NAME_DATA},
                selection,
                selectionArgs,
                null,
                null,
                null);
        // Only the row count matters here.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    public static boolean hasObject(Context context, String key){
        SQLiteDatabase db = getDBIntent(context).getReadableDatabase();

        String selection = DBIntentRecord.Entry.COLUMN_NAME_KEY + " = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query(
                DBIntentRecord.Entry.TABLE_NAME,
                new String[]{DBIntentRecord.Entry.COLUMN_NAME_DATA},
                selection,
                selectionArgs,
                null,
                null,
                null);

        // Identical to hasString: it only checks that a row with this key exists, whatever its
        // data holds.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Deletes every row with this key, including duplicates written in the same millisecond.
     */
    public static void remove(Context context, String key){
        SQLiteDatabase db = getDBIntent(context).getWritableDatabase();

        String selection = DBIntentRecord.Entry.COLUMN_NAME_KEY + " = ?";
        String[] selectionArgs = { key };
        db.delete(
                DBIntentRecord.Entry.TABLE_NAME,
                selection,
                selectionArgs);
    }

    /**
     * Deletes all rows but keeps the table, unlike onUpgrade, which drops it.
     */
    public static void clear(Context context){
        SQLiteDatabase db = getDBIntent(context).getWritableDatabase();

        db.delete(
                DBIntentRecord.Entry.TABLE_NAME,
                null,
                null);
    }
}

/*
 * Opens the SQLite file at version 1 and, only when the file is first created, builds three tables
 * and fills the two lookup tables from raw text resources. Offline scans go in through insertEntry
 * and are read back oldest first by getAllOffline. deleteEntry removes one scan by the key that
 * getAllOffline reports, and the two counts split the scans by entryValue. The lookup tables are
 * read back sorted by name through one generic reader, which builds each item from its name and
 * then its code.
 */
package com.drariren.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drariren.R;
import com.drariren.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * Local database: the scans stored in offline mode, and the states and Italian provinces that the
 * contact form offers, seeded from res/raw when the database is created.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The version stays 1 and onUpgrade does nothing, so a changed CREATE statement in onCreate
     * would not reach a device whose file already exists.
     */
    private static final String DATABASE_NAME = "drariren.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Used only to open the raw seed resources while onCreate runs.
     */
    private final Context context;

    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once per database file; AUTOINCREMENT means SQLite never reuses the key of a
        // deleted scan.
        db.execSQL("CREATE TABLE " + Helper.TABLE_ENTRY + " ("
                + Helper.COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Helper.COLUMN_IDMANIFESTAZIONE + " INTEGER, "
                + Helper.COLUMN_CODICE20 + " TEXT, "
                + Helper.COLUMN_IDUTILIZZATORE + " INTEGER, "
                + Helper.COLUMN_DATAORA + " TEXT, "
                + Helper.COLUMN_IDCORSO + " INTEGER, "
                + Helper.COLUMN_ENTRY_VALUE + " INTEGER)");
        db.execSQL("CREATE TABLE " + Helper.TABLE_STATE + " ("
                + Helper.COLUMN_STATE_CODE + " TEXT, " + Helper.COLUMN_STATE_NAME + " TEXT)");
        db.execSQL("CREATE TABLE " + Helper.TABLE_PROVINCE + " ("
                + Helper.COLUMN_PROVINCE_CODE + " TEXT, " + Helper.COLUMN_PROVINCE_NAME + " TEXT)");
        // onCreate runs inside the helper's transaction, so an exception thrown while seeding
        // leaves no half-built tables.
        seed(db, R.raw.states, Helper.TABLE_STATE, Helper.COLUMN_STATE_CODE, Helper.COLUMN_STATE_NAME);
        seed(db, R.raw.provinces, Helper.TABLE_PROVINCE, Helper.COLUMN_PROVINCE_CODE, Helper.COLUMN_PROVINCE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts one row per "CODE;Name" line of the raw resource.
     */
    private void seed(SQLiteDatabase db, int rawId, String table, String codeColumn, String nameColumn) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(rawId), StandardCharsets.UTF_8))) {
            String line;
            // Every line must hold a semicolon. With limit 2, any later semicolons stay in the
            // name, so "AB;Name;x" stores code "AB" and name "Name;x". A line with no semicolon, a
            // blank one included, has no parts[1] and throws ArrayIndexOutOfBoundsException.
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(";", 2);
                ContentValues values = new ContentValues();
                values.put(codeColumn, parts[0]);
                values.put(nameColumn, parts[1]);
                db.insert(table, null, values);
            }
        } catch (IOException e) {
            // An unreadable resource aborts creation instead of leaving a lookup table empty.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores one scan made in offline mode, stamped with the current date and time.
     */
    public void insertEntry(int idManifestazione, String codice20, int idUtilizzatore, int idCorso, int entryValue) {
        ContentValues values = new ContentValues();
        values.put(Helper.COLUMN_IDMANIFESTAZIONE, idManifestazione);
        values.put(Helper.COLUMN_CODICE20, codice20);
        values.put(Helper.COLUMN_IDUTILIZZATORE, idUtilizzatore);
        // Local device time, zero-padded from year down to second, so as text these stamps sort in
        // time order.
        values.put(Helper.COLUMN_DATAORA, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(new Date()));
        values.put(Helper.COLUMN_IDCORSO, idCorso);
        values.put(Helper.COLUMN_ENTRY_VALUE, entryValue);
        getWritableDatabase().insert(Helper.TABLE_ENTRY, null, values);
    }

    public List<ScanData> getAllOffline() {
        List<ScanData> list = new ArrayList<>();
        // Ordering by the autoincrement key returns scans in insertion order; try-with-resources
        // closes the cursor even if a column lookup throws.
        try (Cursor c = getReadableDatabase().query(Helper.TABLE_ENTRY, null, null, null, null, null, Helper.COLUMN_KEY_ID)) {
            while (c.moveToNext()) {
                list.add(new ScanData(
                        c.getInt(c.getColumnIndexOrThrow(Helper.COLUMN_KEY_ID)),
                        c.getInt(c.getColumnIndexOrThrow(Helper.COLUMN_IDMANIFESTAZIONE)),
                        c.getString(c.getColumnIndexOrThrow(Helper.COLUMN_CODICE20)),
                        c.getInt(c.getColumnIndexOrThrow(Helper.COLUMN_IDUTILIZZATORE)),
                        c.getString(c.getColumnIndexOrThrow(Helper.COLUMN_DATAORA)),
                        c.getInt(c.getColumnIndexOrThrow(Helper.COLUMN_IDCORSO)),
                        c.getInt(c.getColumnIndexOrThrow(Helper.COLUMN_ENTRY_VALUE))));
            }
        }
        return list;
    }

    public void deleteEntry(String id) {
        // Takes the key as text because bound arguments are Strings; an id that matches no row
        // deletes nothing.
        getWritableDatabase().delete(Helper.TABLE_ENTRY, Helper.COLUMN_KEY_ID + " = ?", new String[]{id});
    }

    /**
     * Offline scans made as entrances (entryValue 0).
     */
    public int getOfflineEntriesCount() {
        return countEntries(0);
    }

    /**
     * Offline scans made as exits (entryValue 1).
     */
    public int getOfflineExitsCount() {
        return countEntries(1);
    }

    /**
     * Runs a COUNT query over rows whose entryValue equals the argument and narrows the long
     * result to int.
     */
    private int countEntries(int entryValue) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), Helper.TABLE_ENTRY,
                Helper.COLUMN_ENTRY_VALUE + " = ?", new String[]{String.valueOf(entryValue)});
    }

    public List<State> getStates() {
        // The name column is passed before the code column to match State's constructor order
        // (name, code).
        return readSeeded(Helper.TABLE_STATE, Helper.COLUMN_STATE_NAME, Helper.COLUMN_STATE_CODE, State::new);
    }

    public List<Province> getProvinces() {
        return readSeeded(Helper.TABLE_PROVINCE, Helper.COLUMN_PROVINCE_NAME, Helper.COLUMN_PROVINCE_CODE, Province::new);
    }

    /** The rows of a seeded table by name, each made from its name and code. */
    private <T> List<T> readSeeded(String table, String nameColumn, String codeColumn, BiFunction<String, String, T> make) {
        List<T> list = new ArrayList<>();
        // Rows are ordered by the name column with SQLite's default binary collation, so text
        // sorts by character code: uppercase before lowercase, and accented letters after z.
        try (Cursor c = getReadableDatabase().query(table, null, null, null, null, null, nameColumn)) {
            while (c.moveToNext()) {
                // make receives the name first and the code second, so a constructor reference
                // passed in must take them in that order.
                list.add(make.apply(c.getString(c.getColumnIndexOrThrow(nameColumn)), c.getString(c.getColumnIndexOrThrow(codeColumn))));
            }
        }
        return list;
    }
}

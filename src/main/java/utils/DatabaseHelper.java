/*
 * Keeps one process-wide helper whose database is built the first time it is opened: onCreate
 * creates both tables and inserts one row per non-empty line of each raw file. The version is
 * fixed at 1 and onUpgrade is empty, so the data is loaded only when the database is first
 * created, and later edits to the files are not picked up by an existing database.
 */
package utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import bradazo.live.scoring.app.R;

/**
 * Local database of countries (country_id, name, country_order) and their states or other
 * subdivisions (zone: country_id, name), filled from res/raw/countries.txt and res/raw/zones.txt
 * (tab separated, names from ISO 3166-1 and the top level of ISO 3166-2).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "countries.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity; synchronized
            // stops two threads from creating two helpers.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE countries (country_id INTEGER PRIMARY KEY, name TEXT NOT NULL, country_order INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE zone (country_id INTEGER NOT NULL, name TEXT NOT NULL)");

        try {
            for (String[] fields : readLines(R.raw.countries)) {
                ContentValues values = new ContentValues();
                // Countries lines give id, order, then name, a different order from the table
                // columns; a line of 7, 2 and a name inserts country_id 7 and country_order 2.
                values.put("country_id", Integer.parseInt(fields[0]));
                values.put("country_order", Integer.parseInt(fields[1]));
                values.put("name", fields[2]);
                // insertOrThrow fails on a repeated country_id, since it is the primary key,
                // rather than skipping the row.
                db.insertOrThrow("countries", null, values);
            }
            for (String[] fields : readLines(R.raw.zones)) {
                ContentValues values = new ContentValues();
                values.put("country_id", Integer.parseInt(fields[0]));
                values.put("name", fields[1]);
                db.insertOrThrow("zone", null, values);
            }
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so creating the database fails with it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private List<String[]> readLines(int resId) throws IOException {
        List<String[]> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resId), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    // split drops trailing empty fields, so a line with an empty last field gives
                    // a shorter array, and indexing that field in onCreate throws.
                    lines.add(line.split("\t"));
                }
            }
        } finally {
            reader.close();
        }
        return lines;
    }
}

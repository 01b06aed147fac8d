/*
 * Opens or creates the TumbDown.db SQLite file at schema version 1. On first creation it makes the
 * SHARED table, which holds a JSON text column and an isdown flag.
 */
package sg.bradelio.tumbdown.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import sg.bradelio.tumbdown.utils.LogDebug;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "TumbDown.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // onCreate runs only when the database file does not exist yet, and isdown is 0 for rows
        // inserted without it.
        db.execSQL("CREATE TABLE SHARED (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "json TEXT, " +
                "isdown INTEGER default 0 " +
                ");");

        LogDebug.e("SG", "SQLITE CREATED");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

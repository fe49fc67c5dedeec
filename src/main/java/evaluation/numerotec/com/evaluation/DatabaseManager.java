package evaluation.numerotec.com.evaluation;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared database helper for the whole app. The database stays open while any caller holds
 * it, and closes when the last one lets it go.
 */
public class DatabaseManager {
    static DatabaseManager instance;
    private final SQLiteOpenHelper databaseHelper;
    private SQLiteDatabase database;
    private int openCounter;

    private DatabaseManager(SQLiteOpenHelper helper) {
        databaseHelper = helper;
    }

    /**
     * The first helper given is kept; later calls leave it in place.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager(helper);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager is not initialized, call initializeInstance first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (openCounter == 1) {
            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        openCounter--;
        if (openCounter == 0) {
            database.close();
        }
    }
}

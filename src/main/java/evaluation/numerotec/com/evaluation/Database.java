/*
 * Keeps a local SQLite copy of conference abstracts and of the marks a user gives them, in three
 * kinds: IC, FP and VT. parseEvaluationAssignment records which abstracts the server assigned and,
 * on the first assignment of a kind, loads that kind's catalogue from a bundled JSON asset through
 * populateTables. Marks move in two directions: saveMark stores a local edit with ToSync = 1, and
 * updateMarksFromRemote applies server values with ToSync = 0. The read methods join the catalogue
 * to the marks table of the requested kind and return Abstract or EvaluationStatus objects. Each
 * method takes its handle from DatabaseManager, pairs it with closeDatabase, and writes inside a
 * non-exclusive transaction that abandon rolls back on failure.
 */
package evaluation.numerotec.com.evaluation;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper creates the schema, but none of the query or write methods below calls
 * getReadableDatabase or getWritableDatabase; each one works on the handle that DatabaseManager
 * returns.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * Read only by loadJSONFromAsset, to reach the bundled assets.
     */
    private Context ctx;

    public Database(Context _context) {
        // Uses a fixed file name, schema version 1 and the default cursor factory.
        // SQLiteOpenHelper calls onCreate only when this database file does not exist yet.
        super(_context, "eabstract_2017_vt.db", null, 1);
        this.ctx = _context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // EAbsMobile holds one row per catalogued abstract, and its only key is AutoId. Id has no
        // UNIQUE constraint, so the table itself does not stop a second load of an asset from
        // storing each abstract twice. Columns that populateTables does not name keep the defaults
        // declared here.
        String sqlQuery = "CREATE TABLE IF NOT EXISTS EAbsMobile (AutoId INTEGER PRIMARY KEY AUTOINCREMENT,Id INTEGER,Type TEXT,No INTEGER,Title TEXT,Synopsis TEXT,CatId INTEGER,SelectionType TEXT,SNo INTEGER, Top100EP INTEGER,Top20EP INTEGER,UserId INTEGER, PresAuth_CI INTEGER, Date TEXT, TimeFrom TEXT,TimeTo TEXT,Hall TEXT,Authors TEXT, IsInAgenda bit DEFAULT 0, CanDelete bit DEFAULT 1,IsSearched INT DEFAULT 0, Username TEXT, PresAuth_CI_name TEXT, AbsNo TEXT, Category TEXT, IsDevice INT DEFAULT 0, IsWeb INT DEFAULT 0, UpdateCount INT DEFAULT 0, IsWithHeld INT DEFAULT 0,SortBy INT DEFAULT 1, PType TEXT, Judges TEXT, NameInGrid TEXT, FBId TEXT, FBRate TEXT, FBComment TEXT, FBIsDevice INT DEFAULT 0, FBIsWeb INT DEFAULT 0, Notes TEXT,FBPoor INT DEFAULT 0,FBAvg INT DEFAULT 0,FBGood INT DEFAULT 0, IsPhysicalPoster INT DEFAULT 0, PPFBId TEXT, PPFBRate TEXT, PPFBComment TEXT, PPFBIsDevice INT DEFAULT 0, PPFBIsWeb INT DEFAULT 0, PPNotes TEXT,PPFBPoor INT DEFAULT 0,PPFBAvg INT DEFAULT 0,PPFBGood INT DEFAULT 0,PPFBOriginality INT DEFAULT 0,PPFBContent INT DEFAULT 0,PPFBPresentation INT DEFAULT 0,PPFBContribution INT DEFAULT 0, Resume TEXT, Level TEXT, PresType TEXT, order_by INTEGER DEFAULT 0, level_by INTEGER DEFAULT 0)";
        db.execSQL(sqlQuery);

        // No method in this class reads or writes EAbsMobileUser.
        sqlQuery = "CREATE TABLE IF NOT EXISTS EAbsMobileUser (Id TEXT,Name TEXT,Email TEXT, TempId INTEGER, aioc2015 INTEGER)";
        db.execSQL(sqlQuery);

        // icmarks has one row per assignment. ICID matches EAbsMobile.Id, and the UNIQUE MID lets
        // INSERT OR IGNORE skip assignments that are already stored. M1 to M4 stay NULL until
        // marked, and a NULL M1 is what getTypeEvaluationStatus counts as not evaluated. saveMark
        // sets ToSync to 1 and updateMarksFromRemote sets it back to 0.
        sqlQuery = "CREATE TABLE IF NOT EXISTS icmarks (MID INTEGER UNIQUE,ICID INTEGER, UserID INTEGER, Comments TEXT, LastUpdated  DATETIME DEFAULT CURRENT_TIMESTAMP,M1 INTEGER DEFAULT NULL,M2 INTEGER DEFAULT NULL,M3 INTEGER DEFAULT NULL,M4 INTEGER DEFAULT NULL, ToSync INTEGER DEFAULT 0, SyncOn DATETIME DEFAULT NULL )";
        db.execSQL(sqlQuery);

        // fpmarks has the same layout but only two marks, and it joins to EAbsMobile through FPID.
        sqlQuery = "CREATE TABLE IF NOT EXISTS fpmarks (MID INTEGER UNIQUE,FPID INTEGER, UserID INTEGER, Comments TEXT, LastUpdated  DATETIME DEFAULT CURRENT_TIMESTAMP,M1 INTEGER DEFAULT NULL,M2 INTEGER DEFAULT NULL, ToSync INTEGER DEFAULT 0, SyncOn DATETIME DEFAULT NULL)";
        db.execSQL(sqlQuery);

        // vtmarks has the same layout with five marks, M1 to M5, and it joins through VTID.
        sqlQuery = "CREATE TABLE IF NOT EXISTS vtmarks (MID INTEGER UNIQUE,VTID INTEGER, UserID INTEGER, Comments TEXT, LastUpdated  DATETIME DEFAULT CURRENT_TIMESTAMP,M1 INTEGER DEFAULT NULL,M2 INTEGER DEFAULT NULL,M3 INTEGER DEFAULT NULL,M4 INTEGER DEFAULT NULL,M5 INTEGER DEFAULT NULL, ToSync INTEGER DEFAULT 0, SyncOn DATETIME DEFAULT NULL)";
        db.execSQL(sqlQuery);

        Log.i("DB", "Created tables");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Loads abstracts from a JSON array asset into EAbsMobile in one transaction. Every value is
     * bound as text and the column affinity stores numeric text in INTEGER columns as integers. A
     * missing key makes getString throw, the catch below logs it, and the rows bound so far are
     * rolled back.
     */
    public void populateTables(String absType) {
        SQLiteDatabase db = null;
        try {
            // The JSON is parsed before the database is opened. A parse failure therefore reaches
            // abandon with db still null, and there is no handle to release.
            JSONArray jsonArray = new JSONArray(loadJSONFromAsset(absType));
            // There are 30 named columns and 30 placeholders; the bind indexes below follow this
            // column order.
            String sqlInsert = "INSERT INTO EAbsMobile ([Id], [Type], [No], [Title], [Synopsis], [CatId], [SelectionType], [SNo], [Top100EP], [Top20EP], [UserId], [PresAuth_CI], [Date], [TimeFrom], [TimeTo], [Hall], [Authors],[Username],[PresAuth_CI_name],[AbsNo],[Category],[Judges],[PType],[NameInGrid],[UpdateCount],[Resume],[Level],[PresType],[order_by],[level_by]) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            db = DatabaseManager.getInstance().openDatabase();
            db.beginTransactionNonExclusive();
            // Only fp.json rows carry IsPhysicalPoster, so this statement adds a 31st column and
            // placeholder. The bind at index 31 below uses the same test, which keeps the
            // placeholder count and the bound values equal.
            if(absType.equals("fp.json")){
                sqlInsert = "INSERT INTO EAbsMobile ([Id], [Type], [No], [Title], [Synopsis], [CatId], [SelectionType], [SNo], [Top100EP], [Top20EP], [UserId], [PresAuth_CI], [Date], [TimeFrom], [TimeTo], [Hall], [Authors],[Username],[PresAuth_CI_name],[AbsNo],[Category],[Judges],[PType],[NameInGrid],[UpdateCount],[Resume],[Level],[PresType],[order_by],[level_by],[IsPhysicalPoster]) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
            // The statement is compiled once for the whole array and reused for every row.
            SQLiteStatement stmtInsert = db.compileStatement(sqlInsert);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = jsonArray.getJSONObject(i);
                stmtInsert.bindString(1, row.getString("Id"));
                stmtInsert.bindString(2, row.getString("Type"));
                stmtInsert.bindString(3, row.getString("No"));
                stmtInsert.bindString(4, row.getString("Title"));
                stmtInsert.bindString(5, row.getString("Synopsis"));
                stmtInsert.bindString(6, row.getString("CatId"));
                stmtInsert.bindString(7, row.getString("SelectionType"));
                stmtInsert.bindString(8, row.getString("SNo"));
                stmtInsert.bindString(9, row.getString("Top100EP"));
                stmtInsert.bindString(10, row.getString("Top20EP"));
                stmtInsert.bindString(11, row.getString("UserId"));
                stmtInsert.bindString(12, row.getString("PresAuth_CI"));
                stmtInsert.bindString(13, row.getString("Date"));
                stmtInsert.bindString(14, row.getString("TimeFrom"));
                stmtInsert.bindString(15, row.getString("TimeTo"));
                stmtInsert.bindString(16, row.getString("Hall"));
                stmtInsert.bindString(17, row.getString("Authors"));
                stmtInsert.bindString(18, row.getString("Username"));
                stmtInsert.bindString(19, row.getString("PresAuth_CI_name"));
                stmtInsert.bindString(20, row.getString("AbsNo"));
                stmtInsert.bindString(21, row.getString("Category"));
                stmtInsert.bindString(22, row.getString("Judges"));
                stmtInsert.bindString(23, row.getString("PType"));
                stmtInsert.bindString(24, row.getString("NameInGrid"));
                stmtInsert.bindString(25, row.getString("UpdateCount"));
                stmtInsert.bindString(26, row.getString("Resume"));
                stmtInsert.bindString(27, row.getString("Level"));
                stmtInsert.bindString(28, row.getString("PresType"));
                stmtInsert.bindString(29, row.getString("order_by"));
                // The key read here is "Level_by", with a capital L, while the column is level_by.
                // isNull is true both when the key is absent and when it holds JSON null, so those
                // rows store "0", the column default, instead of getString throwing and rolling
                // back the whole load.
                if(row.isNull("Level_by")){
                    stmtInsert.bindString(30, "0");
                }else{
                    stmtInsert.bindString(30, row.getString("Level_by"));
                }
                if(absType.equals("fp.json")){
                    stmtInsert.bindString(31, row.getString("IsPhysicalPoster"));
                }
                Log.i("LOG", row.getString("No"));

                stmtInsert.execute();
                // Resets every parameter before the next row is bound.
                stmtInsert.clearBindings();
            }
            // Marking the transaction successful before endTransaction is what makes it commit. An
            // endTransaction without that mark, as in abandon, rolls back. closeDatabase is called
            // only after the transaction has ended.
            db.setTransactionSuccessful();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        } catch (JSONException e) {
            Log.i("LOG", e.getMessage());
            abandon(db);
        }
        catch (Exception ex) {
            Log.i("LOG", ex.getMessage());
            abandon(db);
        }
    }

    /**
     * Returns three entries in a fixed order, IC, FP, VT. Each call to getTypeEvaluationStatus
     * opens and closes the database on its own.
     */
    public ArrayList<EvaluationStatus> getEvaluationStatus()
    {
        ArrayList<EvaluationStatus> abstracts = new ArrayList<>();
        abstracts.add(getTypeEvaluationStatus("ic"));
        abstracts.add(getTypeEvaluationStatus("fp"));
        abstracts.add(getTypeEvaluationStatus("vt"));

        return abstracts;
    }

    /**
     * Stores the marks rows assigned to the current user and drops rows no longer assigned.
     * absType "FP" uses fpmarks, "VT" uses vtmarks and any other value uses icmarks.
     */
    public void parseEvaluationAssignment(String json, String absType) {
        // Counts are read before anything in this call inserts. For example, if icmarks already
        // has 5 rows, allocCount is 5 and the IC asset is not loaded again.
        ArrayList<EvaluationStatus> evaluations = getEvaluationStatus();
        Integer allocCount = 0;
        // MID is UNIQUE, so OR IGNORE leaves an assignment that is already stored untouched on
        // re-sync, including its marks, ToSync and SyncOn.
        String sqlInsert = "INSERT OR IGNORE INTO icmarks ([MID], [ICID], [userID]) " +
                "VALUES (?,?,?)";
        String sqlDelete = "DELETE FROM icmarks where MID NOT IN ";

        // Matches absType against the upper-cased prefix set by getTypeEvaluationStatus, so
        // callers must pass "IC", "FP" or "VT". A lower-case "fp" matches no entry here, and it
        // also falls through to icmarks below.
        for (EvaluationStatus eval:evaluations){
            if (eval.absType.equals(absType)){
                allocCount = eval.allocated;
            }
        }
        // Each type's abstracts are loaded from its asset (ic.json, fp.json, vt.json) only when
        // the payload allocates some and nothing is allocated yet; an empty array "[]" allocates
        // none. This keeps repeated syncs from adding the same abstracts to EAbsMobile again.
        if (json != null && json.trim().length() > 2 && allocCount == 0) {
            populateTables(absType.toLowerCase() + ".json");
        }
        // Switches both statements to the table of the requested kind. Any other absType keeps the
        // icmarks defaults.
        if(json != null && absType.equals("VT")){
            sqlInsert = "INSERT OR IGNORE INTO vtmarks ([MID], [VTID], [userID]) " +
                    "VALUES (?,?,?)";
            sqlDelete = "DELETE FROM vtmarks where MID NOT IN ";
        }
        else if(json != null && absType.equals("FP")){
            sqlInsert = "INSERT OR IGNORE INTO fpmarks ([MID], [FPID], [userID]) " +
                    "VALUES (?,?,?)";
            sqlDelete = "DELETE FROM fpmarks where MID NOT IN ";
        }
        SQLiteDatabase db = null;
        try {
            StringBuilder strIds = new StringBuilder();
            // The payload is an array of objects with "mId" and "absId". For example,
            // [{"mId":12,"absId":345}] stores MID 12 with abstract id 345 for the current user.
            JSONArray jsonArray = new JSONArray(json);
            db = DatabaseManager.getInstance().openDatabase();
            db.beginTransactionNonExclusive();
            SQLiteStatement stmtInsert = db.compileStatement(sqlInsert);
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject assignment = jsonArray.getJSONObject(i);
                stmtInsert.bindString(1, assignment.getString("mId"));
                stmtInsert.bindString(2, assignment.getString("absId"));
                // Every inserted row is stamped with MyApplication.UserId as it stands at sync
                // time.
                stmtInsert.bindString(3, MyApplication.UserId.toString());

                stmtInsert.execute();
                stmtInsert.clearBindings();
                // Collects each MID quoted by sqlEscapeString. For example, ids 12 and 15 build
                // the text "'12','15',".
                strIds.append(DatabaseUtils.sqlEscapeString(assignment.getString("mId")));
                strIds.append(",");
            }
            // The inserts are committed before the delete below, so the delete runs outside this
            // transaction.
            db.setTransactionSuccessful();
            db.endTransaction();

            // An empty array leaves strIds empty and skips the delete, so a payload with no
            // assignments keeps the rows already stored.
            if (strIds.length() > 0) {
                // Drops the trailing comma, so "'12','15'," becomes DELETE FROM icmarks where MID
                // NOT IN ('12','15'). The integer affinity of MID makes the quoted ids match the
                // stored integers. Any row whose MID is not in the payload is removed, whatever
                // its UserID.
                db.execSQL(sqlDelete + "(" + (strIds.length() > 0 ? strIds.substring(0, strIds.length() - 1) : "") + ")");
            }

            DatabaseManager.getInstance().closeDatabase();
        }catch (JSONException e){
            abandon(db);
        }
    }

    /**
     * Copies marks from the server onto local rows matched by MID, resets ToSync to 0 and takes
     * SyncOn from the payload. A MID with no local row changes nothing, because nothing is
     * inserted. For an absType other than "IC", "FP" or "VT", no loop runs and the transaction
     * commits with no change.
     */
    public void updateMarksFromRemote(String json, String absType) {
        String sqlUpdate = "UPDATE icmarks SET M1 = ?, M2 = ?, M3 = ?, M4 = ?, Comments = ?, ToSync = 0, SyncOn = ? WHERE MID = ?";
        if (absType.equals("FP")) {
            sqlUpdate = "UPDATE fpmarks SET M1 = ?, M2 = ?, Comments = ?, ToSync = 0, SyncOn = ? WHERE MID = ?";
        } else if (absType.equals("VT")) {
            sqlUpdate = "UPDATE vtmarks SET M1 = ?, M2 = ?, M3 = ?, M4 = ?, M5 = ?, Comments = ?, ToSync = 0, SyncOn = ? WHERE MID = ?";
        }
        SQLiteStatement stmtUpdate;
        SQLiteDatabase db = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            db = DatabaseManager.getInstance().openDatabase();
            db.beginTransactionNonExclusive();
            stmtUpdate = db.compileStatement(sqlUpdate);

            // Bind indexes follow each kind's statement: IC uses 7 placeholders, FP uses 5 and VT
            // uses 8, with SyncOn and MID always the last two.
            if (absType.equals("IC")) {
                for (int i = 0, icLen = jsonArray.length(); i < icLen; i++) {
                    JSONObject ic = jsonArray.getJSONObject(i);
                    // get throws for a missing key, which rolls back the whole batch. bindText
                    // turns a JSON null into a NULL mark.
                    bindText(stmtUpdate, 1, ic.get("M1"));
                    bindText(stmtUpdate, 2, ic.get("M2"));
                    bindText(stmtUpdate, 3, ic.get("M3"));
                    bindText(stmtUpdate, 4, ic.get("M4"));
                    bindText(stmtUpdate, 5, ic.get("Comments"));
                    // SyncOn and MID are read with getString, so each one must be present in every
                    // element.
                    stmtUpdate.bindString(6, ic.getString("SyncOn"));
                    stmtUpdate.bindString(7, ic.getString("MID"));

                    stmtUpdate.execute();
                    stmtUpdate.clearBindings();
                }
            } else if (absType.equals("FP")) {
                for (int i = 0, fpLen = jsonArray.length(); i < fpLen; i++) {
                    JSONObject fp = jsonArray.getJSONObject(i);
                    bindText(stmtUpdate, 1, fp.get("M1"));
                    bindText(stmtUpdate, 2, fp.get("M2"));
                    bindText(stmtUpdate, 3, fp.get("Comments"));
                    stmtUpdate.bindString(4, fp.getString("SyncOn"));
                    stmtUpdate.bindString(5, fp.getString("MID"));

                    stmtUpdate.execute();
                    stmtUpdate.clearBindings();
                }
            } else if (absType.equals("VT")) {
                for (int i = 0, vtLen = jsonArray.length(); i < vtLen; i++){
                    JSONObject vt = jsonArray.getJSONObject(i);
                    bindText(stmtUpdate, 1, vt.get("M1"));
                    bindText(stmtUpdate, 2, vt.get("M2"));
                    bindText(stmtUpdate, 3, vt.get("M3"));
                    bindText(stmtUpdate, 4, vt.get("M4"));
                    bindText(stmtUpdate, 5, vt.get("M5"));
                    bindText(stmtUpdate, 6, vt.get("Comments"));
                    stmtUpdate.bindString(7, vt.getString("SyncOn"));
                    stmtUpdate.bindString(8, vt.getString("MID"));

                    stmtUpdate.execute();
                    stmtUpdate.clearBindings();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            DatabaseManager.getInstance().closeDatabase();
        } catch (JSONException e) {
            abandon(db);
        }
    }
    
    /**
     * Records a local edit found by abstract id (ICID, FPID or VTID), not by MID. It sets ToSync
     * to 1 and SyncOn to the current time. Only the marks of the kind are used: m1 and m2 for FP,
     * m1 to m4 for IC, and m1 to m5 for VT. For any other absType the icmarks statement runs with
     * no values bound, and its NULL id matches no row.
     */
    public void saveMark(String absType, Integer absId, Integer m1, Integer m2, Integer m3, Integer m4, Integer m5, String comments) {
        String sqlUpdate = "UPDATE icmarks SET M1 = ?, M2 = ?, M3 = ? , M4 = ?, Comments = ?, ToSync = 1, SyncOn = ?  WHERE ICID = ?";
        if (absType.equals("FP")) {
            sqlUpdate = "UPDATE fpmarks SET M1 = ?, M2 = ?, Comments = ?, ToSync = 1, SyncOn = ?  WHERE FPID = ?";
        }else if (absType.equals("VT")) {
            sqlUpdate = "UPDATE vtmarks SET M1 = ?, M2 = ?,M3 = ?,M4 = ?,M5 = ?, Comments = ?, ToSync = 1, SyncOn = ?  WHERE VTID = ?";
        }
        SQLiteStatement stmtUpdate;
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            db.beginTransactionNonExclusive();
            stmtUpdate = db.compileStatement(sqlUpdate);

            if (absType.equals("IC")) {
                stmtUpdate.bindString(1, String.valueOf(m1));
                stmtUpdate.bindString(2, String.valueOf(m2));
                stmtUpdate.bindString(3, String.valueOf(m3));
                stmtUpdate.bindString(4, String.valueOf(m4));
                // Comments go through bindText, so an absent comment is stored as NULL and not as
                // text.
                bindText(stmtUpdate, 5, comments);
                // SyncOn is the text produced by Helper.formattedFromDate. getAbstracts parses
                // this column with the pattern "yyyy-MM-dd HH:mm:ss".
                stmtUpdate.bindString(6, new Helper().formattedFromDate(new Date()));
                stmtUpdate.bindString(7, String.valueOf(absId));
            } else if (absType.equals("FP")) {
                stmtUpdate.bindString(1, String.valueOf(m1));
                stmtUpdate.bindString(2, String.valueOf(m2));
                bindText(stmtUpdate, 3, comments);
                stmtUpdate.bindString(4, new Helper().formattedFromDate(new Date()));
                stmtUpdate.bindString(5, String.valueOf(absId));
            } else if (absType.equals("VT")) {
                stmtUpdate.bindString(1, String.valueOf(m1));
                stmtUpdate.bindString(2, String.valueOf(m2));
                stmtUpdate.bindString(3, String.valueOf(m3));
                stmtUpdate.bindString(4, String.valueOf(m4));
                stmtUpdate.bindString(5, String.valueOf(m5));
                bindText(stmtUpdate, 6, comments);
                stmtUpdate.bindString(7, new Helper().formattedFromDate(new Date()));
                stmtUpdate.bindString(8, String.valueOf(absId));
            }

            stmtUpdate.execute();
            stmtUpdate.clearBindings();

            db.setTransactionSuccessful();
            db.endTransaction();

            DatabaseManager.getInstance().closeDatabase();

            // Cleared only after a successful commit; a failed save leaves it as it was.
            MyApplication.lastSyncDesc = "";
        } catch (Exception ex) {
            abandon(db);
        }
    }
    
    /**
     * The lower-case prefix names both the table and the kind. For example, "vt" queries vtmarks
     * and sets absType to "VT". If vtmarks has 10 rows and 4 of them have M1 set, the result is
     * allocated 10 and evaluated 4. Any exception is swallowed, and the object is returned with
     * whatever fields were set before the failure.
     */
    private EvaluationStatus getTypeEvaluationStatus(String tblPrefix) {
        EvaluationStatus eval = new EvaluationStatus();
        try {
            String sql = "select count(MID) as 'cnt' from " + tblPrefix + "marks";
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(sql, null);

            // A count query yields exactly one row, so this loop runs once.
            if (cursor.moveToFirst()) {
                do {
                    eval.absType = tblPrefix.toUpperCase();
                    eval.allocated = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The evaluated count is queried only when there are assigned rows; otherwise
            // evaluated keeps the value that EvaluationStatus starts with.
            if (eval.allocated > 0) {
                sql = "select count(MID) as 'cnt' from " + tblPrefix + "marks WHERE M1 IS NOT NULL";
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        eval.evaluated = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) { }
        
        return eval;
    }

    /**
     * The inner join returns only abstracts that have an assignment row, in ascending order_by.
     * "FP" and "VT" pick their tables, and any other value reads icmarks.
     */
    public ArrayList<Abstract> getAbstracts(String absType){
        ArrayList<Abstract> abstracts = new ArrayList<>();

        try {
            String sql = "SELECT eabs.order_by, eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level,eabs.Authors, eabs.CatId, ic.MID, ic.ICID, ic.M1, ic.M2, ic.M3, ic.M4, ic.Comments, ic.ToSync, ic.SyncOn FROM EAbsMobile eabs INNER JOIN icmarks ic ON eabs.Id = ic.ICID ORDER BY eabs.order_by ASC";
            if (absType.equals("FP")) {
                sql = "SELECT eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, eabs.CatId,  fp.MID, fp.FPID, fp.M1, fp.M2, fp.Comments, fp.ToSync, fp.SyncOn FROM EAbsMobile eabs INNER JOIN fpmarks fp ON eabs.Id = fp.FPID ORDER BY  eabs.order_by ASC";
            }else if (absType.equals("VT")) {
                sql = "SELECT eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, eabs.CatId,  vt.MID, vt.VTID, vt.M1, vt.M2, vt.M3, vt.M4, vt.M5, vt.Comments, vt.ToSync, vt.SyncOn FROM EAbsMobile eabs INNER JOIN vtmarks vt ON eabs.Id = vt.VTID  ORDER BY  eabs.order_by ASC";
            }
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    Abstract abs = new Abstract();
                    abs.OrderBy = cursor.getInt(cursor.getColumnIndex("order_by"));
                    abs.Id = cursor.getInt(cursor.getColumnIndex("Id"));
                    abs.Type = cursor.getString(cursor.getColumnIndex("Type"));
                    abs.No = cursor.getInt(cursor.getColumnIndex("No"));
                    abs.Title = cursor.getString(cursor.getColumnIndex("Title"));
                    abs.Synopsis = cursor.getString(cursor.getColumnIndex("Synopsis"));
                    abs.Category = cursor.getString(cursor.getColumnIndex("Category"));
                    abs.Resume = cursor.getString(cursor.getColumnIndex("Resume"));
                    abs.PresType = cursor.getString(cursor.getColumnIndex("PresType"));
                    abs.Level = cursor.getString(cursor.getColumnIndex("Level"));
                    abs.Authors = cursor.getString(cursor.getColumnIndex("Authors"));
                    abs.Comments = cursor.getString(cursor.getColumnIndex("Comments"));
                    abs.MID = cursor.getInt(cursor.getColumnIndex("MID"));
                    // Each mark is read only when it is not NULL, so an unmarked column leaves the
                    // field as Abstract sets it and does not become a number.
                    if (!cursor.isNull(cursor.getColumnIndex("M1"))){
                        abs.M1 = cursor.getInt(cursor.getColumnIndex("M1"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("M2"))) {
                        abs.M2 = cursor.getInt(cursor.getColumnIndex("M2"));
                    }
                    // The FP query has no M3 or M4 column, and getColumnIndex would return -1 for
                    // them, so those reads are limited to the kinds that select them.
                    if (absType.equals("IC") || absType.equals("VT")){
                        if (!cursor.isNull(cursor.getColumnIndex("M3"))){
                            abs.M3 = cursor.getInt(cursor.getColumnIndex("M3"));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("M4"))){
                            abs.M4 = cursor.getInt(cursor.getColumnIndex("M4"));
                        }
                    }
                    if (absType.equals("VT")) {
                        if (!cursor.isNull(cursor.getColumnIndex("M5"))) {
                            abs.M5 = cursor.getInt(cursor.getColumnIndex("M5"));
                        }
                    }
                    abs.ToSync = cursor.getInt(cursor.getColumnIndex("ToSync"));
                    // A row that has never been saved or synced has a NULL SyncOn, and that value
                    // is passed to Helper.stringToDate as it is.
                    abs.SyncOn = stringToDate(cursor.getString(cursor.getColumnIndex("SyncOn")),"yyyy-MM-dd HH:mm:ss");

                    abstracts.add(abs);
                } while (cursor.moveToNext());

            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();

        } catch (Exception ex) { 
            Log.i("LOG", ex.getMessage());
        }
        
        return abstracts;
    }
    
    /**
     * Returns null when no row matches, as the evaluation screens expect. If several rows match,
     * the last one wins.
     */
    public Abstract getAbstract(String absType, Integer absId){
        Abstract a = null;
        try {

            // Filters on the catalogue Id, so the result also needs an assignment row for that
            // abstract in the chosen table.
            String sql = "SELECT eabs.order_by, eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level,eabs.Authors, eabs.CatId, ic.MID, ic.ICID, ic.M1, ic.M2, ic.M3, ic.M4, ic.Comments, ic.ToSync, ic.SyncOn FROM EAbsMobile eabs INNER JOIN icmarks ic ON eabs.Id = ic.ICID  WHERE eabs.id = ?  ";
            if (absType.equals("FP")) {
                sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, eabs.CatId,  fp.MID, fp.FPID, fp.M1, fp.M2, fp.Comments, fp.ToSync, fp.SyncOn FROM EAbsMobile eabs INNER JOIN fpmarks fp ON eabs.Id = fp.FPID  WHERE eabs.id = ? ";
            }
            else if (absType.equals("VT")) {
                sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, eabs.CatId,  vt.MID, vt.VTID, vt.M1, vt.M2, vt.M3, vt.M4, vt.M5, vt.Comments, vt.ToSync, vt.SyncOn FROM EAbsMobile eabs INNER JOIN vtmarks vt ON eabs.Id = vt.VTID   WHERE eabs.id = ? ";
            }
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(absId)});
            if (cursor.moveToFirst()){
                a = new Abstract();
                do{
                    a.OrderBy = cursor.getInt(cursor.getColumnIndex("order_by"));
                    a.Id = cursor.getInt(cursor.getColumnIndex("Id"));
                    a.Type = cursor.getString(cursor.getColumnIndex("Type"));
                    a.No = cursor.getInt(cursor.getColumnIndex("No"));
                    a.Title = cursor.getString(cursor.getColumnIndex("Title"));
                    a.Synopsis = cursor.getString(cursor.getColumnIndex("Synopsis"));
                    a.Category = cursor.getString(cursor.getColumnIndex("Category"));
                    a.Resume = cursor.getString(cursor.getColumnIndex("Resume"));
                    a.PresType = cursor.getString(cursor.getColumnIndex("PresType"));
                    a.Level = cursor.getString(cursor.getColumnIndex("Level"));
                    a.Authors = cursor.getString(cursor.getColumnIndex("Authors"));
                    a.Comments = cursor.getString(cursor.getColumnIndex("Comments"));
                    a.MID = cursor.getInt(cursor.getColumnIndex("MID"));
                    // a is reused across rows, so its marks are reset first. Without this, a later
                    // row with NULL marks would keep the marks of an earlier row.
                    a.M1 = null; a.M2 = null; a.M3 = null; a.M4 = null; a.M5 = null;
                    if (!cursor.isNull(cursor.getColumnIndex("M1"))) {
                        a.M1 = cursor.getInt(cursor.getColumnIndex("M1"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("M2"))) {
                        a.M2 = cursor.getInt(cursor.getColumnIndex("M2"));
                    }
                    if (absType.equals("IC") || absType.equals("VT")) {
                        if (!cursor.isNull(cursor.getColumnIndex("M3"))) {
                            a.M3 = cursor.getInt(cursor.getColumnIndex("M3"));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("M4"))) {
                            a.M4 = cursor.getInt(cursor.getColumnIndex("M4"));
                        }
                    }
                    if (absType.equals("VT")) {
                        if (!cursor.isNull(cursor.getColumnIndex("M5"))) {
                            a.M5 = cursor.getInt(cursor.getColumnIndex("M5"));
                        }
                    }
                    a.ToSync= cursor.getInt(cursor.getColumnIndex("ToSync"));
                    a.SyncOn = stringToDate(cursor.getString(cursor.getColumnIndex("SyncOn")),"yyyy-MM-dd HH:mm:ss");
                }while (cursor.moveToNext());
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e){ }
        
        return a;
    }

    /**
     * Moves to the neighbouring assigned abstract: goNext 1 moves forward and goNext 0 moves back.
     * absId is compared with order_by, not Id, so the caller passes the current abstract's
     * order_by. For example, with assigned order_by values 3, 7 and 9 and a current value of 7,
     * forward gives 9 and back gives 3. From 9, forward returns null.
     */
    public Abstract changeAbstract(String absType, Integer absId, Integer goNext){
        Abstract a = null;
        try {

            // This default statement is IC moving forward. It also serves any pair not listed
            // below, for example goNext 2 or an unknown kind.
            String sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, ic.MID, ic.M1, ic.M2, ic.M3, ic.M4, ic.Comments, ic.ToSync,eabs.order_by FROM EAbsMobile eabs INNER JOIN icmarks ic ON eabs.Id = ic.ICID WHERE eabs.order_by IN ( SELECT eabs.order_by FROM EAbsMobile eabs WHERE eabs.order_by > ?  ORDER BY eabs.order_by ) ORDER BY eabs.order_by  LIMIT 1";
            if(absType.equals("IC") && goNext == 0){
                // The subquery lists the order_by of every catalogued abstract beyond the bound.
                // The join then keeps only assigned ones, and ORDER BY ... DESC LIMIT 1 picks the
                // nearest of them.
                sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, ic.MID, ic.M1, ic.M2, ic.M3, ic.M4, ic.Comments, ic.ToSync,eabs.order_by FROM EAbsMobile eabs INNER JOIN icmarks ic ON eabs.Id = ic.ICID WHERE eabs.order_by IN ( SELECT eabs.order_by FROM EAbsMobile eabs WHERE eabs.order_by < ?   ORDER BY eabs.order_by  )   ORDER BY eabs.order_by DESC LIMIT 1";
            }
            else if (absType.equals("FP") && goNext == 1) {
                sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, fp.MID, fp.M1, fp.M2, fp.Comments, fp.ToSync,eabs.order_by  FROM EAbsMobile eabs INNER JOIN fpmarks fp ON eabs.Id = fp.FPID WHERE eabs.order_by IN ( SELECT eabs.order_by FROM EAbsMobile eabs WHERE eabs.order_by > ?  ORDER BY eabs.order_by)    ORDER BY eabs.order_by  LIMIT 1";
            }
            else if (absType.equals("FP") && goNext == 0) {
                sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, fp.MID, fp.M1, fp.M2, fp.Comments, fp.ToSync,eabs.order_by  FROM EAbsMobile eabs INNER JOIN fpmarks fp ON eabs.Id = fp.FPID WHERE eabs.order_by IN ( SELECT eabs.order_by FROM EAbsMobile eabs WHERE eabs.order_by < ?   ORDER BY eabs.order_by  )   ORDER BY eabs.order_by DESC LIMIT 1";
            }else if (absType.equals("VT") && goNext == 1) {
                sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, vt.MID, vt.M1, vt.M2, vt.M3, vt.M4, vt.M5, vt.Comments, vt.ToSync,eabs.order_by  FROM EAbsMobile eabs INNER JOIN vtmarks vt ON eabs.Id = vt.VTID WHERE eabs.order_by IN ( SELECT eabs.order_by FROM EAbsMobile eabs WHERE eabs.order_by > ?  ORDER BY eabs.order_by)    ORDER BY eabs.order_by  LIMIT 1";
            }else if (absType.equals("VT") && goNext == 0) {
                sql = "SELECT  eabs.order_by,eabs.Id, eabs.Type, eabs.No, eabs.Title, eabs.Synopsis, eabs.Category, eabs.Resume, eabs.PresType, eabs.Level, eabs.Authors, vt.MID, vt.M1, vt.M2, vt.M3, vt.M4, vt.M5, vt.Comments, vt.ToSync,eabs.order_by  FROM EAbsMobile eabs INNER JOIN vtmarks vt ON eabs.Id = vt.VTID WHERE eabs.order_by IN ( SELECT eabs.order_by FROM EAbsMobile eabs WHERE eabs.order_by < ?   ORDER BY eabs.order_by  )   ORDER BY eabs.order_by DESC LIMIT 1";
            }

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The bound text is compared with the INTEGER order_by column, whose numeric affinity
            // converts it before the comparison.
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(absId)});
            if (cursor.moveToFirst()){
                a = new Abstract();
                do{
                    // order_by is selected twice, so getColumnIndex returns one of two columns
                    // that hold the same value.
                    a.OrderBy = cursor.getInt(cursor.getColumnIndex("order_by"));
                    a.Id = cursor.getInt(cursor.getColumnIndex("Id"));
                    a.Type = cursor.getString(cursor.getColumnIndex("Type"));
                    a.No = cursor.getInt(cursor.getColumnIndex("No"));
                    a.Title = cursor.getString(cursor.getColumnIndex("Title"));
                    a.Synopsis = cursor.getString(cursor.getColumnIndex("Synopsis"));
                    a.Category = cursor.getString(cursor.getColumnIndex("Category"));
                    a.Resume = cursor.getString(cursor.getColumnIndex("Resume"));
                    a.PresType = cursor.getString(cursor.getColumnIndex("PresType"));
                    a.Level = cursor.getString(cursor.getColumnIndex("Level"));
                    a.Authors = cursor.getString(cursor.getColumnIndex("Authors"));
                    a.Comments = cursor.getString(cursor.getColumnIndex("Comments"));
                    a.MID = cursor.getInt(cursor.getColumnIndex("MID"));
                    if (!cursor.isNull(cursor.getColumnIndex("M1"))) {
                        a.M1 = cursor.getInt(cursor.getColumnIndex("M1"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("M2"))) {
                        a.M2 = cursor.getInt(cursor.getColumnIndex("M2"));
                    }
                    if (absType.equals("IC") || absType.equals("VT")) {
                        if (!cursor.isNull(cursor.getColumnIndex("M3"))) {
                            a.M3 = cursor.getInt(cursor.getColumnIndex("M3"));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("M4"))) {
                            a.M4 = cursor.getInt(cursor.getColumnIndex("M4"));
                        }
                    }
                    if (absType.equals("VT")) {
                        if (!cursor.isNull(cursor.getColumnIndex("M5"))) {
                            a.M5 = cursor.getInt(cursor.getColumnIndex("M5"));
                        }
                    }
                    // SyncOn and CatId are not selected here, so the returned object carries
                    // neither.
                    a.ToSync= cursor.getInt(cursor.getColumnIndex("ToSync"));
                }while (cursor.moveToNext());
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e){ }

        return a;
    }

    public ArrayList<Abstract> getTempCount(String absType){
        ArrayList<Abstract> abstracts = new ArrayList<>();
        try { 
            String sql = "select * from eabsmobile";
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            // Logs how many rows EAbsMobile holds; SQLite table names are case-insensitive.
            Log.i("LOG-EABSMOBILE", String.valueOf(cursor.getCount()));
            if (cursor.moveToFirst()){
                do {
                    Abstract abs = new Abstract();

                } while (cursor.moveToNext());
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception ex) {
        }
        
        return abstracts;
    }

    /**
     * Reads the whole asset into a buffer sized by available() with a single read, then decodes it
     * as UTF-8. On IOException, for example a missing "xx.json", it prints the trace and returns
     * null.
     */
    private String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            InputStream is = ctx.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
    
    /**
     * Binds a value as text, or as NULL where there is none or the payload holds null, so that a
     * missing mark or comment stays NULL rather than becoming the text "null".
     */
    private static void bindText(SQLiteStatement stmt, int index, Object value) {
        if (value == null || value == JSONObject.NULL) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value.toString());
        }
    }

    /**
     * After a failure part-way through a write: rolls back what its transaction holds and lets the
     * database go, so that later writes are committed.
     */
    private void abandon(SQLiteDatabase db) {
        // Closes only when a transaction is still open, which matches the openDatabase of a write
        // that failed after beginning. A null db means the failure came before openDatabase was
        // called, so there is nothing to close.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Creates a new Helper for each call and passes the pattern through unchanged.
     */
    private Date stringToDate(String aDate, String aFormat) {
        return new Helper().stringToDate(aDate, aFormat);
    }
}

/*
 * Opens the app's SQLite database on the application context and defines two tables: a key/value
 * table with unique keys and a message table of time and msg columns keyed by id. The
 * constructor's version goes to SQLiteOpenHelper, which calls onCreate only when the database file
 * is first made.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrovo.activity.TL_MainApplication;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
* **************************************************
* 功能：数据存储助手类
* 备注：用来维护存储的sqlite数据的创建和维护
* **************************************************
* */
class DbHelper extends SQLiteOpenHelper {
    static String DB_NAME = "evnelix.db";
    
    static String INFO_TABLE = "info";
    
    static String MSG_TABLE = "msg";
    
    public DbHelper(int version) {
        super(TL_MainApplication.getInstance().getApplicationContext(),
                DB_NAME, null, version);
       
    }

    /**
     * Static, so every DbHelper instance shares this one lock.
     */
    static ReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Columns without declared types take whatever storage class each value arrives with;
        // UNIQUE(key) rejects a second row with the same key unless a conflict clause says
        // otherwise.
        sqLiteDatabase.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s %s", INFO_TABLE, 
                " (id INTEGER PRIMARY KEY ASC,  key,  value,  UNIQUE (key)) "));
        sqLiteDatabase.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s %s", MSG_TABLE, 
                " (id INTEGER PRIMARY KEY ASC,  time,  msg,  UNIQUE (id)) "));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

}

/*
 * Stores key–value settings in a SQLite table through DbHelper and reads the rows of a log table.
 * All access goes through queryRows and executeWrite, which take DbHelper's shared read–write
 * lock, so reads can overlap while each write runs alone. Query results come back as lists of
 * rows, each a list of column strings.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SettingsStore {

    static private SettingsStore instance = null;

    private DbHelper database = null;

    private SettingsStore() {
        database = new DbHelper(1);
    }

    /**
     * A null args array selects the execSQL overload that takes no bind arguments.
     */
    private void executeWrite(String sql, String[] args) {
        DbHelper.lock.writeLock().lock();
        try {
            if (args != null) {
                database.getWritableDatabase().execSQL(sql, args);
            } else {
                database.getWritableDatabase().execSQL(sql);
            }
        } finally {
            DbHelper.lock.writeLock().unlock();
        }
    }

    /**
     * Returns an empty list, never null, both when nothing matches and when the query throws, so
     * callers cannot tell the two apart. Every column is read with getString.
     */
    private ArrayList queryRows(String sql, String[] args) {
        ArrayList rows = new ArrayList();

        DbHelper.lock.readLock().lock();
        try {
            SQLiteDatabase db = database.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, args);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ArrayList row = new ArrayList();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.add(cursor.getString(i));
                    }
                    rows.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            DbHelper.lock.readLock().unlock();
        }
        return rows;
    }

    static public synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Any input that cannot be parsed, including null, gives the default; parseIntOr("12x", 5)
     * returns 5.
     */
    static public int parseIntOrZero(String val) {
        return parseIntOr(val, 0);
    }

    static public int parseIntOr(String val, int defaultValue) {
        int ret = defaultValue;

        try {
            ret = Integer.parseInt(val);
        } catch (Exception e) {
        }
        return ret;
    }

    static public String nullToEmpty(String val) {
        return val == null ? "" : val;
    }

    /**
     * Returns "" when the key is missing or its stored value is null.
     */
    public String getValue(String key) {
        String ret = "";

        ArrayList rows =
            queryRows(
                String.format("select value from %s where key = ?", DbHelper.INFO_TABLE),
                new String[] {key});
        if (rows.size() > 0) {
            ret = (String)(((ArrayList)rows.get(0)).get(0));
        }
        ret = SettingsStore.nullToEmpty(ret);

        return ret;
    }

    /**
     * Note the argument order: value comes before key. synchronized keeps two setValue calls from
     * both seeing no row and inserting the same key twice.
     */
    public synchronized void setValue(String value, String key) {
        ArrayList rows =
            queryRows(
                String.format("select key from %s where key = ?", DbHelper.INFO_TABLE),
                new String[] {key});
        String sql = "";
        String[] args = null;
        // Inserts when no row exists for the key and updates it otherwise; a null value is stored
        // as "".
        if (rows.size() == 0) {
            sql = String.format("insert into %s (key, value) values (?, ?)", DbHelper.INFO_TABLE);
            args = new String[] {key, SettingsStore.nullToEmpty(value)};
        } else {
            sql =
                String.format(
                    "update %s set value = ? where key = ?", DbHelper.INFO_TABLE);
            args = new String[] {SettingsStore.nullToEmpty(value), key};
        }

        executeWrite(sql, args);
    }

    /**
     * Removes every setting except the device_uuid row.
     */
    public void clearSettings() {
        executeWrite(
            String.format("delete from %s where key <> 'device_uuid'", DbHelper.INFO_TABLE), null);
    }

    /**
     * Returns null rather than an empty list when the log table has no rows; each row is [time,
     * msg].
     */
    public ArrayList getLogs() {
        ArrayList ret = null;

        ArrayList rows =
            queryRows(String.format("select time, msg from %s", DbHelper.MSG_TABLE), null);
        if (rows.size() > 0) {
            ret = new ArrayList(rows);
        }
        return ret;
    }
}

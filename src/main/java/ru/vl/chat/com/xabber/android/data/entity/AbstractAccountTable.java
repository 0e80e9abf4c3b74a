/*
 * Base for tables whose rows are keyed by account. Subclasses give the table name, the columns to
 * read and the CREATE statement; this class lists every row and deletes an account's rows.
 */
package ru.vl.chat.com.xabber.android.data.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import ru.vl.chat.com.xabber.android.data.DatabaseManager;

/**
 * A table whose rows belong to an account (column "account").
 */
public abstract class AbstractAccountTable {

    public interface Fields extends BaseColumns {
        String ACCOUNT = "account";
    }

    public abstract void create(SQLiteDatabase db);

    protected abstract String getTableName();

    protected abstract String[] getProjection();

    public Cursor list() {
        // No selection and no order: every row, in whatever order SQLite returns.
        return DatabaseManager.getInstance().getReadableDatabase()
                .query(getTableName(), getProjection(), null, null, null, null, null);
    }

    public void removeAccount(String account) {
        // The account is bound as a parameter; deleting an account that has no rows changes
        // nothing.
        DatabaseManager.getInstance().getWritableDatabase()
                .delete(getTableName(), Fields.ACCOUNT + " = ?", new String[]{account});
    }

    public static String getAccount(Cursor cursor) {
        // The cursor's projection must contain the account column.
        return cursor.getString(cursor.getColumnIndex(Fields.ACCOUNT));
    }
}

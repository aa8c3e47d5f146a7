package com.alnelia.raise.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage<T extends Storage.DBObject>
{
    /**
     * Passed to SQLiteDatabase.setLocale before every CREATE TABLE in this class, which sets the
     * locale used for the database's localized text collation.
     */
    private static final String locale = "cz_CZ";

    /**
     * Shared instance. It is set only by setupInstance, so getInstance returns null until that has
     * run.
     */
    private static Storage instance;

    public static Storage getInstance () {
        return instance;
    }

    /**
     * Only the first call creates the instance. Later calls return it unchanged and ignore the
     * Context they are given.
     */
    public static Storage setupInstance (Context _context) {
        if (instance != null)
            return instance;

        instance = new Storage(_context);

        return instance;
    }

    /**
     * Opens the "storage" file at schema version 34. Its onCreate makes only the name/value table;
     * each object table is created lazily by prepare when the first object of its class is saved.
     */
    private SQLiteOpenHelper DB;
    /**
     * Outer key is the class the table was built from. Object tables sit under inner key null.
     * Join tables sit under their target class, with the Relations subclass as the outer key. The
     * map is static, so every Storage instance shares it.
     */
    private static HashMap<Class, HashMap<Class, DBTable>> preparedTables = new HashMap<Class, HashMap<Class, DBTable>>();
    private boolean checkForeignKeys = true;

    public Storage (final Context context)
    {
        DB = new SQLiteOpenHelper (context, "storage", null, 34)
        {
            @Override
            public void onCreate (SQLiteDatabase db)
            {
                db.setLocale(new Locale(locale));
				db.execSQL("CREATE TABLE IF NOT EXISTS `values` (name VARCHAR(32), value TEXT)");
				db.execSQL("CREATE INDEX IF NOT EXISTS name_index ON `values` (name);");
            }

            @Override
            public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
            {
                try {
                    context.deleteDatabase("storage");
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * foreign_keys is a per-connection setting in SQLite, so it is set again on every fetch. The
     * ON DELETE/ON UPDATE clauses written by prepare only take effect while it is ON.
     */
    private SQLiteDatabase getWritableDB ()
    {
        SQLiteDatabase db = DB.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys = " + (checkForeignKeys ? "ON" : "OFF") + ";");

        return db;
    }
	
	private SQLiteDatabase getReadableDB ()
    {
        SQLiteDatabase db = DB.getReadableDatabase();
        db.execSQL("PRAGMA foreign_keys = " + (checkForeignKeys ? "ON" : "OFF") + ";");

        return db;
    }

    public void raw (String SQL)
    {
        DB.getWritableDatabase().execSQL(SQL);
    }

    public void raw (String SQL, String[] parameters)
    {
        DB.getWritableDatabase().execSQL(SQL, parameters);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery (String SQL, String[] parameters)
    {
        return DB.getWritableDatabase().rawQuery(SQL, parameters);
    }

    /**
     * from and where are pasted into the SQL text. A null or empty where drops the WHERE clause.
     * The result is 0 when no row comes back or the first column cannot be read as a long.
     */
    public long rawQueryCount (String from, String where)
    {
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM " + from + ((where != null && where.length() > 0) ? " WHERE " + where : ""), new String[]{});
        long count = 0;

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            try
            {
                count = cursor.getLong(0);
            }
            catch (Exception e)
            {
            }
        }

        return count;
    }

    /**
     * Returns the object-table entry, stored under inner key null. A class registered only as a
     * Relations join table has no null entry, so this returns null for it.
     */
    public static DBTable getPreparedTable (Class _clazz)
    {
        if (preparedTables.containsKey(_clazz))
            return preparedTables.get(_clazz).get(null);

        return null;
    }

    public static DBTable getPreparedTable (Class _clazzKey, Class _clazzTarget)
    {
        if (preparedTables.containsKey(_clazzKey))
        {
            HashMap<Class, DBTable> tables = preparedTables.get(_clazzKey);

            if (tables.containsKey(_clazzTarget))
                return tables.get(_clazzTarget);
        }

        return null;
    }

    /**
     * Builds the DBTable for the object's class once and returns the cached one afterwards. Fields
     * with a supported type become columns, and their order in table.fields sets the bind
     * positions used by save. On an existing table, missing plain columns are added with ALTER
     * TABLE. On a new table, one CREATE TABLE is issued with id first, then the columns, then the
     * foreign keys. The DBTable is cached even when the class is not a storable Object; it then
     * has no fields.
     */
    private DBTable prepare (java.lang.Object _object, SQLiteDatabase db) throws IllegalTableName
    {
        Class clazz = _object.getClass();
        DBTable table = getPreparedTable(clazz);

        if (table == null)
        {
            table = new DBTable(clazz);

            Cursor cursor = null;

            try
            {
                HashMap<String, String> columns = new HashMap<String, String>();

                // only storable objects get a schema
                if (Object.class.isAssignableFrom(table.clazz))
                {
                    cursor = db.rawQuery("PRAGMA table_info('" + table.name + "')", null);

                    if (cursor != null && cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast())
                        {
                            // Column 1 of table_info is the column name and column 2 is its
                            // declared type.
                            columns.put(cursor.getString(1), cursor.getString(2));
                            cursor.moveToNext();
                        }
                    }

                    // The table is treated as existing exactly when table_info returned at least
                    // one row.
                    boolean exists = cursor != null && cursor.getCount() > 0;

                    ArrayList<String> cols = new ArrayList<String>();
                    ArrayList<String> foreign=new ArrayList<>();
                    ArrayList <String> indexes=new ArrayList<>();

                    // Only fields declared on the object's own class are read. The inherited id
                    // field is not among them, so id is added separately as the primary key.
                    Field[] fields = _object.getClass().getDeclaredFields();

                    for (Field field : fields)
                    {
                        try
                        {
                            DBField dbField = new DBField(field);

                            // RelationField fields get the INTEGER type and join table.fields like
                            // plain columns. Relations fields have no data type, so they are only
                            // listed for saving after the owner.
                            if (dbField.dataType != null)
                                table.fields.add(dbField);
                            else if (DBObject.Relations.class.isAssignableFrom(dbField.clazz))
                            {
                                table.relationFields.add(dbField);
                            }

                            String extraStr="";
                            // Only columns that are not yet in the table and have a storable type
                            // are handled here.
                            if (!columns.containsKey(dbField.name) && dbField.dataType != null)
                            {
                                // True only when the field is declared with exactly the
                                // RelationField type. A field declared as a subclass of it fails
                                // this test and falls to the plain-column branch below.
                                if (dbField.clazz.isAssignableFrom(DBObject.RelationField.class)) {
                                        try {
                                            // The constraint and target come from the field's
                                            // value on the object being saved. If that value is
                                            // null, a NullPointerException is thrown and caught
                                            // below, and no column is added for the field.
                                            DBObject.RelationField relationField = (DBObject.RelationField) field.get(_object);
                                            // Each flag set in the bit mask adds its clause. The
                                            // default mask 0b1001 (ON_DELETE_CASCADE |
                                            // ON_UPDATE_CASCADE) gives " ON DELETE CASCADE ON
                                            // UPDATE CASCADE".
                                            int cstr=relationField.getConstraintAction();
                                            if ((cstr&DBField.ON_DELETE_CASCADE)==DBField.ON_DELETE_CASCADE)
                                                extraStr+=" ON DELETE CASCADE";
                                            if ((cstr&DBField.ON_DELETE_SET_NULL)==DBField.ON_DELETE_SET_NULL)
                                                extraStr+=" ON DELETE SET NULL";
                                            if ((cstr&DBField.ON_DELETE_RESTRICT)==DBField.ON_DELETE_RESTRICT)
                                                extraStr+=" ON DELETE RESTRICT";
                                            if ((cstr&DBField.ON_UPDATE_CASCADE)==DBField.ON_UPDATE_CASCADE)
                                                extraStr+=" ON UPDATE CASCADE";
                                            if ((cstr&DBField.ON_UPDATE_SET_NULL)==DBField.ON_UPDATE_SET_NULL)
                                                extraStr+=" ON UPDATE SET NULL";
                                            if ((cstr&DBField.ON_UPDATE_RESTRICT)==DBField.ON_UPDATE_RESTRICT)
                                                extraStr+=" ON UPDATE RESTRICT";
                                            // Used only when creating the table. On an existing
                                            // table a missing relation column is neither added nor
                                            // altered in.
                                            if (!exists) {
                                                cols.add("`" + dbField.name + "` " + dbField.dataType);
                                                foreign.add("FOREIGN KEY (" + dbField.name + ") REFERENCES `" + relationField.getTargetTableName() + "`(id)" + extraStr);
                                            }
                                        } catch (IllegalAccessException | NullPointerException e) {}
                                }else {
                                        if (exists)
                                            db.execSQL("ALTER TABLE `" + table.name + "` ADD COLUMN `" + dbField.name + "` " + dbField.dataType);
                                        else {
                                            cols.add("`" + dbField.name + "` " + dbField.dataType);
                                            // Fields named name, fulltext or code also get an
                                            // index. A code column on table t gives "CREATE INDEX
                                            // code_fulltext ON t (code);".
                                            if (dbField.name.equals("name") || dbField.name.equals("fulltext") || dbField.name.equals("code"))
                                                indexes.add("CREATE INDEX " + dbField.name + "_fulltext ON " + table.name + " (" + dbField.name + ");");
                                        }
                                    }
                            }
                        } catch (IllegalFieldName _e)
                        {
                            Log.e("Storage", "Illegal column name" + field.getName());
                        }
                    }

                    if (!exists)
                    {
                        // id goes first and the foreign key clauses go last, because SQLite
                        // requires table constraints to follow all column definitions.
                        cols.add(0, "id INTEGER PRIMARY KEY AUTOINCREMENT");
                        cols.addAll(foreign);
                        db.setLocale(new Locale(locale));
                        // The index statements are appended to the same string after the CREATE
                        // TABLE.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `" + table.name + "` (" + TextUtils.join(", ", cols) + ");" + ((indexes.size()>0)?TextUtils.join(" ", indexes):""));
                    }
                }
            } catch (IllegalTableName _e)
            {
                Log.e("Storage", "Illegal class name" + clazz.getName());
            } finally
            {
                if (cursor != null)
                    cursor.close();
            }

            // put replaces any earlier inner map for this class with one holding only the object
            // table.
            HashMap<Class, DBTable> tables = new HashMap<Class, DBTable>();
            tables.put(null, table);
            preparedTables.put(table.clazz, tables);
        }

        return table;
    }

    /**
     * Replaces the value for a name by deleting every existing row with that name and then
     * inserting one, inside a transaction. The result is true when the insert returned a row id
     * other than -1.
     */
    public boolean save (String name, String value)
    {
        SQLiteDatabase db = getWritableDB();
        DatabaseUtils.InsertHelper statement = new DatabaseUtils.InsertHelper(db,"`values`");
        int id, idValue;
        long changes = -1;

        id = statement.getColumnIndex("name");
        idValue = statement.getColumnIndex("value");

        try
        {
            db.beginTransaction();

            db.execSQL("DELETE FROM `values` WHERE name = ?", new String[]{name});


            statement.prepareForInsert();

            statement.bind(id, name);
            statement.bind(idValue, value);

            changes = statement.execute();
        } catch (Exception e)
        {

        } finally
        {
            // The transaction is marked successful in finally, so whatever ran before an exception
            // is committed.
            db.setTransactionSuccessful();
            db.endTransaction();

            statement.close();
        }

        return changes != -1;
    }

    public void close ()
    {
        getReadableDB().close();
        getWritableDB().close();
    }
	
    /**
     * Reads column 1, which is value given the column order in the values table's CREATE TABLE.
     * String.valueOf turns a null name into the text "null". Returns null when no row matches.
     */
    public String load (String name)
    {
		SQLiteDatabase db = getReadableDB();
		String SQL = "SELECT * FROM `values` WHERE name = ? LIMIT 1";
		Cursor cursor = db.rawQuery(SQL, new String[]{String.valueOf(name)});
		String value = null;

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
			value=cursor.getString(1);
        }
        cursor.close();

        return value;
    }

    /**
     * Removes every row with this name. Errors are ignored, and the transaction is still marked
     * successful.
     */
    public void delete (String _name) {
        SQLiteDatabase db = getWritableDB();

        try {
            db.beginTransaction();

            db.execSQL("DELETE FROM `values` WHERE name = ?", new String[]{_name});
        } catch (Exception e) {
        }
        finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Wraps one object in a list and saves it in a transaction of its own.
     */
    public boolean save (Object _object)
    {
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(_object);
        return save(objects);
    }

    /**
     * Uses the caller's database and transaction instead of opening new ones.
     */
    public boolean save (Object _object, SQLiteDatabase db)
    {
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(_object);
        return save(objects, db);
    }

	/**
	 * An empty list returns true without touching the database. If the inner save throws,
	 * endTransaction runs without setTransactionSuccessful, so every row from this call is rolled
	 * back.
	 */
	public boolean save (ArrayList<? extends Object> _objects)
    {
        if (_objects.size() == 0)
            return true;

        SQLiteDatabase db = getWritableDB();
        boolean ret;

        db.beginTransaction();

        try
        {
            ret = save(_objects, db);
            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * The table and both statements come from the first element's class, so every element must be
     * of that class. The result is true whenever the table was prepared, even if some objects were
     * skipped. It is false when the first element is a class whose table cannot be prepared.
     */
    public boolean save (ArrayList<? extends Object> _objects, SQLiteDatabase db)
    {
        if (_objects.size() == 0 || _objects.get(0) == null)
            return true;

        try
        {
            DBTable table = prepare(_objects.get(0), db);

            if (table != null)
            {
                SQLiteStatement insertStatement = db.compileStatement(table.getInsertStatement());
                SQLiteStatement updateStatement = db.compileStatement(table.getUpdateStatement());

                for (Object object : _objects)
                {
                    // An object whose beforeSerialize returns false is skipped entirely, relations
                    // included.
                    if (!object.beforeSerialize(db))
                        continue;

                    // id 0 marks an object that has never been stored. Any other id, including a
                    // negative one, takes the UPDATE path.
                    boolean insert = object.getID() == 0;
                    SQLiteStatement statement = insert ? insertStatement : updateStatement;
                    int i = 1;

                    for (DBField field : table.fields)
                    {
                        // Positions start at 1 and follow table.fields order, matching the column
                        // order in the cached INSERT and UPDATE text.
                        field.bindValue(i++, object, statement);
                    }

                    if (insert)
                    {
                        // executeInsert returns the new rowid, or -1 when the insert fails. With
                        // -1 the id check below is false, so the object's relations are skipped.
                        object.setID(insertStatement.executeInsert());
                        insertStatement.clearBindings();
                    }
                    else
                    {
                        // i now points just past the last field, which is the WHERE id=?
                        // placeholder. With 3 fields, id is bound at position 4.
                        updateStatement.bindLong(i, object.getID());
                        updateStatement.executeUpdateDelete();
                        updateStatement.clearBindings();
                    }

                    // Relations are saved only after the owner has a positive id, because join
                    // rows and back-references need that id.
                    if (object.getID() > 0) {
                        for (DBField <DBObject.Relations> field : table.relationFields) {
                            try {
                                ((DBObject.Relations) field.field.get(object)).save(db);
                            } catch (IllegalAccessException e) {}
                        }
                    }
                }
                return true;
            }
        } catch (IllegalTableName e)
        {

        }

        return false;
    }

    /**
     * Runs one prepared statement per row in a single transaction. Values bind at positions 1..n
     * by runtime type. A value of any other type is not bound, so after clearBindings that
     * position is NULL. The returned ids line up with _values by index. Any exception rolls back
     * all rows and propagates.
     */
    public Long [] rawInsert (String _SQL, ArrayList <java.lang.Object []> _values) {
        SQLiteDatabase db = getWritableDB();
        db.beginTransaction();
        SQLiteStatement statement = null;
        Long [] ids = new Long[_values.size()];

        try {
            statement = db.compileStatement(_SQL);

            for (int i = 0; i < _values.size(); i++) {
                java.lang.Object [] values = _values.get(i);

                for (int j = 0; j < values.length; j++)
                {
                    if (values[j] == null) {
                        statement.bindNull(j + 1);
                    } else  if (values[j] instanceof String) {
                        statement.bindString(j + 1, (String) values[j]);
                    } else if (values[j] instanceof Integer) {
                        statement.bindLong(j + 1, (Integer) values[j]);
                    } else if (values[j] instanceof Long) {
                        statement.bindLong(j + 1, (Long) values[j]);
                    } else if (values[j] instanceof Double || values[j] instanceof Float) {
                        statement.bindDouble(j + 1, ((Number) values[j]).doubleValue());
                    }
                }

                ids[i] = statement.executeInsert();
                statement.clearBindings();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return ids;
    }

    /**
     * Requires a public no-argument constructor. Columns are matched to non-static declared fields
     * by lowercased name, and fields without a matching column keep their constructor values. Any
     * reflection failure is logged and null is returned.
     */
    private T loadObject (Class clazz, Cursor cursor) {
        DBObject object = null;
        try
        {
            object = (DBObject) (clazz.getConstructor()).newInstance();
            int columnIndex = -1;

            columnIndex = cursor.getColumnIndex("id");

            if (columnIndex != -1)
                object.setID(cursor.getLong(columnIndex));

            Field[] fields = object.getClass().getDeclaredFields();

            for (Field field : fields)
            {
                columnIndex = cursor.getColumnIndex(DBField.getStorableName(field));

                if (columnIndex < 0 || Modifier.isStatic(field.getModifiers()))
                    continue;

                Class<?> type = field.getType();

                if (type.equals(String.class))
                {
                    // A NULL column gives a null string.
                    field.set(object, cursor.getString(columnIndex));
                } else if (!type.equals(ArrayList.class) && !type.equals(Object.class))
                {
                    // The stored id is written into the RelationField instance that the
                    // constructor or field initializer created. If the field is null, the failure
                    // is only logged.
                    if (type.equals(DBObject.RelationField.class)) {
                        try {
                            //stored ID
                            ((DBObject.RelationField)field.get(object)).setValue(cursor.getLong(columnIndex));
                        } catch (IllegalAccessException e) {
                            Log.e("Relation load", "error1!");
                        } catch (NullPointerException e) {
                            Log.e("Relation load", "error2!");
                        }
                    } else if (type.equals(int.class) || type.equals(Integer.class))
                    {
                        field.setInt(object, cursor.getInt(columnIndex));
                    } else if (type.equals(boolean.class) || type.equals(Boolean.class))
                    {
                        // Only 1 reads as true; every other stored value reads as false.
                        field.setBoolean(object, cursor.getInt(columnIndex) == 1);
                    } else if (type.equals(long.class) || type.equals(Long.class)) {
                        field.setLong(object, cursor.getLong(columnIndex));
                    } else if (type.equals(float.class) || type.equals(Float.class)) {
                        field.setFloat(object, cursor.getFloat(columnIndex));
                    } else if (type.equals(double.class) || type.equals(Double.class)) {
                        field.setDouble(object, cursor.getDouble(columnIndex));
                    }
                }
            }

            return (T) object;
        } catch (NoSuchMethodException e)
        {
            Log.e("DB error 1", e.getMessage());
        } catch (IllegalAccessException e)
        {
            Log.e("DB error 2", e.getMessage());
        } catch (InvocationTargetException e)
        {
            Log.e("DB error 3", e.getMessage());
        } catch (InstantiationException e)
        {
            Log.e("DB error 4", e.getMessage());
        } catch (IllegalFieldName e)
        {
            Log.e("DB error 5", e.getMessage());
        }

        return null;
    }

    /**
     * Appends one object per cursor row to objects, or to a new list when objects is null. Rows
     * that loadObject cannot build are skipped. An SQLiteException ends the loop quietly and
     * returns whatever was gathered so far.
     */
    private ObjectsArrayList<T> load (Class<?> clazz, String SQL, ObjectsArrayList<T> objects)
    {
        if (objects == null)
            objects = new ObjectsArrayList();

        DBObject object = null;
        SQLiteDatabase db = getReadableDB();
        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery(SQL, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    object = loadObject(clazz, cursor);

                    if (object != null) {
                        objects.add((T) object);
                    }

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e)
        {

        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return objects;
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public Object load (long ID, Class<?> _clazz) {
        SQLiteDatabase db = getReadableDB();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM `" + DBTable.getStorableName(_clazz) + "` WHERE id = " + ID + " LIMIT 1", null);

            if (c != null && c.getCount() > 0)
            {
                c.moveToFirst();
                DBObject object = loadObject(_clazz, c);
                return object;
            }
        } catch (IllegalTableName _e)
        {
        } finally
        {
            if (c != null)
                c.close();
        }

        return null;
    }

    public ObjectsArrayList<T> load (Class<T> _clazz)
    {
        // limit and offset of -1 add no LIMIT clause, so every row is returned.
        return (ObjectsArrayList<T>) load(_clazz, null, null, -1, -1, null);
    }

    public ObjectsArrayList<T> load (Class<T> _clazz, String _where) {
        // offset 0 with limit -1 produces " LIMIT -1 OFFSET 0". A negative LIMIT means no limit in
        // SQLite, so every matching row is returned.
        return load(_clazz, _where, null, -1, 0, null);
    }

    /**
     * _where and _orderBy are pasted into the SQL as given. When the table name cannot be derived,
     * _data is returned unchanged, and that may be null.
     */
    public ObjectsArrayList<T> load (Class<T> clazz, String _where, String _orderBy, int _limit, int _offset, ObjectsArrayList<T> _data)
    {
        String SQL;
        String tmp = "";

        // A non -1 offset overrides the limit-only form. (10, -1) gives " LIMIT 10", and (10, 20)
        // gives " LIMIT 10 OFFSET 20".
        tmp=(_limit!=-1)?" LIMIT "+_limit:tmp;
        tmp=(_offset!=-1)?" LIMIT "+_limit+" OFFSET "+_offset:tmp;
        _where=(_where!=null)?" WHERE "+_where:null;

        String table = null;

        try
        {
            table = DBTable.getStorableName(clazz);
        } catch (IllegalTableName e)
        {
        }

        if (table == null)
            return _data;

        SQL = "SELECT * FROM " + table + ((_where != null) ? " " + _where : "") + ((_orderBy != null) ? " ORDER BY " + _orderBy : "") + tmp;

        return load(clazz, SQL, _data);
    }

    public boolean delete (Object _object) {
        return delete(_object.getID(), _object.getClass());
    }

    /**
     * id 0 means never stored, so nothing is deleted and false is returned. The return inside try
     * still passes through finally, so the delete is committed. The result is true when at least
     * one row was removed.
     */
    public boolean delete(long _id, Class <?> _clazz) {
        if (_id == 0) {
            return false;
        }

        SQLiteDatabase db = getWritableDB();

        try {
            db.beginTransaction();
            return db.delete (DBTable.getStorableName(_clazz), "id = " + _id, null) != 0;
        } catch (Exception e) {
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return false;
    }

    /**
     * Empties the class's table, then removes its sqlite_sequence row so the AUTOINCREMENT counter
     * restarts and the next id is 1. Errors are logged, and the transaction is still committed.
     */
    public void delete (Class _clazz)
    {
        if (_clazz.getName() == null || _clazz.getName().equals(""))
            return;

        SQLiteDatabase db = getWritableDB();
        String table = "";

        try {
            table = DBTable.getStorableName(_clazz);
            db.beginTransaction();
            db.execSQL("DELETE FROM " + table);
            db.execSQL("DELETE FROM sqlite_sequence WHERE name='"+table+"'");
        } catch (Exception _e) {
            Log.e("Delete table exception", _e.getMessage());
        }
        finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public static int count(Class _clazz) {
        return count(_clazz, null);
    }

    /**
     * Uses the singleton. Returns 0 for a null class, when the table name cannot be derived, or
     * when the query fails, for example because the table has not been created yet.
     */
    public static int count (Class _clazz, String _where) {
        int count = 0;
        Cursor c = null;
        if (_clazz == null)
            return 0;

        SQLiteDatabase db = Storage.getInstance().getReadableDB();
        try {
            String where = _where != null ? " WHERE " + _where : "";
            c = db.rawQuery("SELECT COUNT(*) FROM `" + DBTable.getStorableName(_clazz) + "`" + where, null);

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                count = c.getInt(0);
            }
        } catch (IllegalTableName _e) {
        } catch (SQLiteException e) {
        } finally {
            if (c != null)
                c.close();
        }

        return count;
    }

    /**
     * Inside Storage this name hides java.lang.Object, which is why the JDK class is written out
     * in full elsewhere in this file. getID returning 0 means the object has never been stored.
     * beforeSerialize returning false makes save skip the object.
     */
    public interface Object
    {
        long getID ();

        void setID (long ID);

        boolean beforeSerialize (SQLiteDatabase db);
    }

    public static class ObjectsArrayList <E extends DBObject> extends ArrayList <E>
    {
        public Object lastObject;

        /**
         * Returns null when the list is empty.
         */
        public E firstObject () {
            return (size () > 0) ? get(0) : null;
        }

        public E lastObject () {
            return (size () > 0) ? get(size() - 1) : null;
        }
    }

    /**
     * Holds the rowid in id and sends save and delete through the shared Storage instance.
     */
    public static abstract class DBObject implements Object
    {
        protected long id;

        public long getID ()
        {
            return id;
        }

        public void setID (long _ID)
        {
            id = _ID;
        }

        /**
         * Only positive ids count as stored, so both 0 and the -1 left by a failed insert read as
         * not stored.
         */
        public boolean isStored () {
            return id > 0;
        }

        public boolean save () {
            return Storage.getInstance().save(this);
        }

        public boolean save (SQLiteDatabase db) {
            return Storage.getInstance().save(this, db);
        }

        public boolean delete () {
            return Storage.getInstance().delete(this);
        }

        public static void onDefine (SQLiteDatabase db)
        {
        }

        @Override
        public boolean beforeSerialize (SQLiteDatabase db)
        {
            return true;
        }

        public static void defineIndex (SQLiteDatabase db, String _name) {
        }

        /**
         * Foreign key column that holds the target's id as a Number. It is an inner class, so each
         * instance belongs to an owning DBObject. Subclasses must name the target type directly,
         * for example as an anonymous subclass with a concrete type argument, because
         * getTargetClass reads that argument from the generic superclass.
         */
        public abstract class RelationField <Target extends Object> extends Number {
            private long value=0;
            private boolean loaded=false;
            private Target target;
            /**
             * Bit mask read by prepare when it creates the column. The default adds ON UPDATE
             * CASCADE and ON DELETE CASCADE.
             */
            private int contraintAction= DBField.ON_UPDATE_CASCADE | DBField.ON_DELETE_CASCADE ;

            public RelationField() {

            }

            public RelationField(long _targetId) {
                value = _targetId;
            }

            public RelationField (int _contraintAction)  {
                contraintAction = _contraintAction;
            }

            public RelationField (Target _target) {
                setTarget(_target);
            }

            /**
             * Copies the target's id at this moment. A target not yet saved gives 0, which
             * bindValue stores as NULL, and the value is not refreshed if the target is saved
             * later.
             */
            public void setTarget (Target _target) {
                target = _target;
                value = target.getID();
                loaded = true;
            }

            public void setValue (long _value) {
                value = _value;
            }

            public String getTargetTableName() throws IllegalTableName {
                return DBTable.getStorableName(getTargetClass());
            }

            public Class<Target> getTargetClass() throws IllegalTableName {
                // Works only when the direct superclass of getClass() is a parameterized
                // RelationField with a class as its argument; otherwise the casts fail at runtime.
                return (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            }

            public int getConstraintAction () {
                return contraintAction;
            }

            /**
             * Loads the target by id through the singleton on the first call. loaded then stays
             * true even when nothing was found. setValue and setNull do not clear the cached
             * target, so get keeps returning the object set or loaded earlier.
             */
            public Target get() {
                if (!loaded && target == null) {
                    try {
                        target = (Target)Storage.getInstance().load (value, getTargetClass());
                    } catch (IllegalTableName e) {}

                    loaded = true;
                }

                return target;
            }

            /**
             * 0 is bound as NULL by bindValue, which clears the foreign key column on the next
             * save.
             */
            public void setNull () {
                value = 0;
            }

            @Override
            public double doubleValue() {
                return value;
            }

            @Override
            public float floatValue() {
                return value;
            }

            @Override
            public int intValue() {
                // Narrows the long id, so ids above Integer.MAX_VALUE wrap.
                return (int)value;
            }

            @Override
            public long longValue() {
                return value;
            }

            @Override
            public String toString() {
                return String.valueOf(value);
            }
        }

        /**
         * List of related objects owned by the enclosing DBObject. With no target field name,
         * links live in a join table. With a name, each target's public RelationField of that name
         * points back at the owner. prepare lists a Relations field in relationFields, and save
         * stores it after the owner.
         */
        public abstract class Relations<Target extends DBObject> extends ObjectsArrayList <Target> {
            private boolean loaded = false;
            private String targetFieldName;
            private Field targetField;

            public Relations () {
                init(null);
            }

            public Relations (String _targetFieldName) {
                init (_targetFieldName);
            }

            private void init (String _targetFieldName) {
                targetFieldName = _targetFieldName;
            }

            public long getObjectID () {
                return DBObject.this.getID();
            }

            /**
             * Builds the join table once per Relations subclass. The origin name comes from this
             * Relations class, and getStorableName strips "$digits", so an anonymous Relations
             * declared in com.app.Order yields "com_app_order". origin_id always references the
             * alphabetically first table and target_id the second, so two classes linking each
             * other share one table.
             */
            private DBTable prepare(SQLiteDatabase db) throws IllegalTableName
            {
                Class targetClass = getTargetClass();
                DBTable table = getPreparedTable(this.getClass(), targetClass);
                if (table == null)
                {
                    table = new DBTable(this.getClass(), targetClass);
                    String SQL = "CREATE TABLE IF NOT EXISTS `" + table.name + "` (origin_id INTEGER," +
                            "target_id INTEGER," +
                            "PRIMARY KEY (origin_id, target_id)" +
                            "FOREIGN KEY(origin_id) REFERENCES " + (table.targetSwitched ? table.nameTarget : table.nameOrigin) + "(id) ON DELETE CASCADE," +
                            "FOREIGN KEY(target_id) REFERENCES " + (table.targetSwitched ? table.nameOrigin : table.nameTarget) + "(id) ON DELETE CASCADE);";

                    String indexes = "CREATE INDEX origin_id_index ON " + table.name + " (origin_id);";
                    indexes += "CREATE INDEX target_id_index ON " + table.name + " (target_id);";

                    db.setLocale(new Locale(locale));
                    db.execSQL(SQL + indexes);

                    // The Relations subclass is the outer key and the target class the inner key.
                    // A Relations subclass fixes one target type, so one entry is enough.
                    HashMap<Class, DBTable> tables = new HashMap();
                    tables.put(targetClass, table);
                    preparedTables.put(table.clazz, tables);
                }

                return table;
            }

            /**
             * Does nothing for an empty list or a null first element. Join mode only adds links:
             * INSERT OR IGNORE keeps existing pairs through the composite primary key, and rows
             * for objects removed from the list are not deleted here.
             */
            public void save(SQLiteDatabase db) throws IllegalTableName
            {
                if (size() > 0 && get(0) != null) {
                    if (targetFieldName == null) { // relation stored in a join table
                        // Makes sure the target class's table exists before join rows that
                        // reference it are written.
                        Storage.getInstance().prepare(get(0), db);

                        DBTable table = prepare(db);
                        SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO " + table.name + "(origin_id, target_id) VALUES(?,?);");

                        for (Object object : this) {
                            // Targets without an id are saved first, so the pair gets real ids.
                            if (object.getID() <= 0)
                                ((DBObject) object).save(db);

                            // The owner's id goes to whichever column references the owner's
                            // table. With tables a_tag and b_item, where the owner is b_item, the
                            // table is switched, the tag id goes to origin_id and the owner id to
                            // target_id.
                            statement.bindLong(1, (table.targetSwitched ? object.getID() : DBObject.this.getID()));
                            statement.bindLong(2, (table.targetSwitched ? DBObject.this.getID() : object.getID()));

                            statement.executeInsert();
                        }
                    } else { // relation stored in a field of the target objects
                        try {
                            if (targetField == null)
                                targetField = ((DBObject)get(0)).getClass().getField(targetFieldName);

                            for (Object object : this) {
                                java.lang.Object field = targetField.get(object);

                                if (field instanceof DBObject.RelationField) {
                                    if (((DBObject.RelationField)field).longValue() != DBObject.this.getID())
                                        ((DBObject.RelationField)field).setValue(DBObject.this.getID());
                                }
                            }
                        } catch (NoSuchFieldException e) {
                        } catch (IllegalAccessException e) {
                        } catch (NullPointerException e) {}

                        // Saves all targets in the caller's database, so they share its
                        // transaction. This runs even when the back-reference could not be set.
                        Storage.getInstance().save(this, db);
                    }
                }
            }

            private Class getTargetClass() {
                 return (Class)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            }

            /**
             * Runs once. It clears the list, then fills it with every linked target, using limit
             * -1 and offset 0. Later database changes are not picked up, because loaded stays
             * true.
             */
            public ObjectsArrayList<Target> load() {
                if (!loaded) {
                    try {
                        DBTable table = prepare(Storage.getInstance().getReadableDB());
                        DBTable.Query query = table.new Query<Target>(this);
                        clear();
                        query.get(null, null, -1, 0, this);
                    } catch (IllegalTableName e) {}

                    loaded = true;
                }

                return this;
            }

            /* basic query, with where function / limit / offset */
            public DBTable.Query <Target> query () {
                try {
                    DBTable table = prepare(Storage.getInstance().getReadableDB());
                    DBTable.Query query = table.new Query<Target>(this);

                    return query;
                } catch (IllegalTableName e) {}

                return null;
            }
        }
    }

    /**
     * Describes either one object table or, with a target class, one join table. The insert and
     * update SQL is built on first request and cached, so fields must be complete before either
     * getter is called. prepare fills fields before save asks for them.
     */
    public static class DBTable
    {
        private Class clazz;
        private Class clazzTarget;
        public boolean targetSwitched=false;
        public String name;
        public String nameOrigin;
        public String nameTarget;
        public ArrayList<DBField> fields = new ArrayList();
        public ArrayList <DBField<DBObject.Relations>> relationFields = new ArrayList();
        private String insertStatement;
        private String updateStatement;

        public DBTable(Class _clazz) throws IllegalTableName
        {
            clazz = _clazz;
            init();
        }

        public DBTable(Class _origin, Class _target) throws IllegalTableName
        {
            clazz = _origin;
            clazzTarget = _target;
            init();
        }

        private void init() throws IllegalTableName
        {
            if (clazzTarget != null) {
                nameOrigin = getStorableName(clazz);
                nameTarget = getStorableName(clazzTarget);

                // The two names are sorted so the join table's name does not depend on which side
                // declares the relation. "b_item" with target "a_tag" gives "a_tag_b_item" and
                // sets targetSwitched.
                if (nameOrigin.compareTo(nameTarget) < 0 ) { //ASC sort
                    name = nameOrigin+"_"+nameTarget;
                } else {
                    name = nameTarget+"_"+nameOrigin;
                    targetSwitched=true;
                }
            } else {
                name = getStorableName(clazz);
            }
        }

        /**
         * Lowercases the full class name, turns dots into underscores and drops each "$" with the
         * digits after it. com.app.Order$1 becomes "com_app_order", and com.app.Outer$Inner
         * becomes "com_app_outerinner". A null class gives null.
         */
        public static String getStorableName(Class _class) throws IllegalTableName
        {
            if (_class != null)
                return _class.getName().toLowerCase().replace(".", "_").replaceAll("\\$\\d*", "");

            return null;
        }

        public String getInsertStatement()
        {
            if (insertStatement == null) {
                int i = 0;
                String x = "";

                while (i < fields.size()) {
                    x += (i == 0 ? "" : ",") + "?";
                    i++;
                }

                // Column names come from DBField.toString. Three fields a, b, c give "INSERT INTO
                // t (a,b,c) values (?,?,?);".
                insertStatement = "INSERT INTO " + name + " (" + TextUtils.join(",", fields) + ") values (" + x + ");";
            }

            return insertStatement;
        }

        public String getUpdateStatement()
        {
            if (updateStatement == null) {
                String x = "";

                for (int i = 0; i < fields.size(); i++)
                    x += (i == 0 ? "" : ",") + fields.get(i).name + "=?";

                // Three fields a, b, c give "UPDATE t SET a=?,b=?,c=? WHERE id=?;". The id is
                // bound last.
                updateStatement = "UPDATE " + name + " SET " + x + " WHERE id=?;";
            }

            return updateStatement;
        }

        /**
         * Reads name, nameTarget and targetSwitched from the enclosing DBTable. With a null
         * relations value, or on an object table where nameTarget is null, it queries name
         * directly.
         */
        public class Query <Type extends DBObject> {
            public Query(DBObject.Relations _relations) {
                relations = _relations;
            }

            private DBObject.Relations relations;

            public int count () {
                return count(null);
            }

            public int count (String _where) {
                Storage storage = Storage.getInstance();
                SQLiteDatabase db = storage.getReadableDB();
                int count = 0;
                Cursor c = null;
                String SQL;

                // Field mode counts target rows whose back-reference column equals the owner id.
                // Join mode counts join rows whose owner column matches. The owner sits in
                // target_id when the table is switched and in origin_id otherwise. _where is
                // joined with AND.
                if (relations!=null && nameTarget!=null) {
                    if (relations.targetFieldName !=null) {
                        SQL = "SELECT COUNT(*) FROM "+nameTarget+" WHERE "+nameTarget+"."+relations.targetFieldName+" = "+relations.getObjectID();
                    } else {
                        String origin = (targetSwitched) ? "target" : "origin";
                        SQL = "SELECT COUNT(*) FROM " + name + " WHERE (" + origin + "_id = " + relations.getObjectID() + ")";
                    }

                    if (_where != null) {
                        SQL += " AND " + _where;
                    }
                }
                else {
                    SQL = "SELECT COUNT(*) FROM " + name + ((_where != null) ? " WHERE " + _where : "");
                }

                try {
                    c = db.rawQuery(SQL, null);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        count = c.getInt(0);
                    }
                } catch (SQLiteException e) {
                    Log.e("Query error", e.getMessage());
                } finally {
                    if (c != null)
                        c.close();
                }

                return count;
            }

            public ObjectsArrayList <Type> get () {
                return get(null,null, -1, -1, null);
            }

            public ObjectsArrayList<Type> get (String _orderBy, int _limit, int _offset) {
                return get(null, _orderBy, _limit, _offset, null);
            }

            /**
             * originCol is the join column that holds the target objects' ids, and targetCol the
             * one that holds the owner's id. The WHERE on the join column keeps only matching
             * rows. The join table has no id column, so the id read by loadObject is the target's.
             */
            public ObjectsArrayList<Type> get (String _where, String _orderBy, int _limit, int _offset, ObjectsArrayList<DBObject> _data) {
                Storage storage = Storage.getInstance();
                String SQL;

                if (relations != null && nameTarget != null) {
                    String originCol = targetSwitched ? "origin_id" : "target_id";
                    String targetCol = targetSwitched ? "target_id" : "origin_id";

                    if (relations.targetFieldName !=null) {
                        SQL = "SELECT * FROM "+nameTarget+" WHERE "+nameTarget+"."+relations.targetFieldName+" = "+relations.getObjectID();
                    } else {
                        SQL = "SELECT * FROM " + nameTarget + " LEFT JOIN " + name + " ON " + nameTarget + ".id=" + name + "." + originCol + " WHERE (" + name + "." + targetCol + "=" + relations.getObjectID() + ")";
                    }

                    if (_where != null) {
                        SQL += " AND " + _where;
                    }
                } else {
                    SQL = "SELECT * FROM " + name + ((_where != null) ? " WHERE " + _where : "");
                }

                if (_orderBy != null)
                    SQL += " ORDER BY " + _orderBy;

                // Same limit rules as Storage.load: (10, -1) gives " LIMIT 10", (-1, 0) gives "
                // LIMIT -1 OFFSET 0", and (-1, -1) adds nothing.
                if (_limit != -1 && _offset == -1)
                    SQL += " LIMIT " + _limit;
                else if (_offset != -1)
                    SQL += " LIMIT " + _limit + " OFFSET " + _offset;

                return (ObjectsArrayList<Type>) storage.load(clazzTarget, SQL, _data);
            }
        }
    }

    /**
     * Binds one reflected field to one column. The ON_* constants are single bits meant to be
     * combined with | into a RelationField constraint mask.
     */
    public static class DBField <T>
    {
        public static int ON_DELETE_CASCADE    =0b00000001, ON_DELETE_SET_NULL =0b00000010, ON_DELETE_RESTRICT =0b00000100;
        public static int ON_UPDATE_CASCADE    =0b00001000, ON_UPDATE_SET_NULL =0b00010000, ON_UPDATE_RESTRICT =0b00100000;

        public java.lang.reflect.Field field;
        public String name, dataType;
        public Class<T> clazz;

        public DBField(java.lang.reflect.Field _field) throws IllegalFieldName
        {
            field = _field;
            name = getStorableName(field);
            clazz = (Class<T>) field.getType();
            dataType = getDataType(clazz);
        }

        /**
         * Only lowercases, so two fields whose names differ only in case map to the same column.
         */
        private static String getStorableName(java.lang.reflect.Field _field) throws IllegalFieldName
        {
            if (_field != null)
                return _field.getName().toLowerCase();

            return null;
        }

        /**
         * A null result means the type gets no column. ArrayList, Relations and other unsupported
         * types are not stored.
         */
        private static String getDataType(Class _class)
        {
            String dataType = null;

            if (String.class.isAssignableFrom(_class))
            {
                dataType = "TEXT";
            } else if (DBObject.RelationField.class.isAssignableFrom(_class)) {
                return "INTEGER";
            }
            else if (_class.equals(int.class) || _class.equals(Integer.class) || _class.equals(boolean.class) || _class.equals(Boolean.class))
                dataType = "INTEGER";
            else if (_class.equals(long.class) || _class.equals(Long.class)) {
                dataType = "INTEGER";
            } else if (_class.equals(float.class) || _class.equals(Float.class) || _class.equals(double.class) || _class.equals(Double.class)) {
                dataType = "REAL";
            }

            return dataType;
        }

        /**
         * position is 1-based. A null String or null RelationField value throws
         * NullPointerException, which is caught and bound as NULL. A relation id of 0 or below is
         * also bound as NULL, so an unset link stores a NULL foreign key.
         */
        public void bindValue(int position, java.lang.Object _object, SQLiteStatement statement)
        {
            try
            {
                if (String.class.isAssignableFrom(clazz))
                {
                    statement.bindString(position, field.get(_object).toString());
                } else if (DBObject.RelationField.class.isAssignableFrom(clazz)) {
                    long value = ((DBObject.RelationField) field.get(_object)).longValue();

                    if (value > 0)
                        statement.bindLong(position, value);
                    else
                        statement.bindNull(position);
                }
                else if (clazz.equals(int.class) || clazz.equals(Integer.class))
                    statement.bindLong(position, field.getInt(_object));
                else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class))
                    statement.bindLong(position, field.getBoolean(_object) ? 1 : 0);
                else if (clazz.equals(long.class) || clazz.equals(Long.class)) {
                    statement.bindLong(position, field.getLong(_object));
                } else if (clazz.equals(float.class) || clazz.equals(Float.class)) {
                    statement.bindDouble(position, field.getFloat(_object));
                } else if (clazz.equals(double.class) || clazz.equals(Double.class)) {
                    statement.bindDouble(position, field.getDouble(_object));
                }
            } catch (IllegalAccessException _e)
            {
                Log.e("Storage", "field bind error, illegal access" + _e.getMessage());
            } catch (NullPointerException e) {
                statement.bindNull(position);
            }
        }

        public String toString ()
        {
            return name;
        }
    }

    /**
     * Base for objects filled from JSON by fromFeed. The helpers convert JSON values to and from
     * strings so they can sit in TEXT columns. Invalid or null input gives null rather than an
     * exception.
     */
    public static abstract class JSONDBObject extends DBObject
    {
        public abstract boolean fromFeed (JSONObject _feed);

        public JSONArray getArray (String _string) {
            JSONArray array = null;
            try {
                array = new JSONArray(_string);
            } catch (JSONException e) {
            } catch (NullPointerException e) {}
            return array;
        }

        public JSONObject getObject (String _string) {
            JSONObject object = null;
            try {
                object = new JSONObject(_string);
            } catch (JSONException e) {
            } catch (NullPointerException e) {}
            return object;
        }

        public String getStringValue (JSONArray _array) {
            return (_array != null) ? _array.toString() : null;
        }

        public static String getStringValue (JSONObject _object) {
            return (_object != null) ? _object.toString() : null;
        }

        public static String getString (JSONObject _object, String _name) {
            String value = null;

            // isNull is true both for a missing key and for JSON null, so both give null. Any
            // other value, numbers included, comes back as text through optString.
            if (!_object.isNull(_name))
                value = _object.optString(_name);

            return value;
        }
    }

    public static class IllegalFieldName extends Exception
    {
    }

    public static class IllegalTableName extends Exception
    {
    }

    public static class IllegalDataTypeConversion extends Exception
    {
    }
}

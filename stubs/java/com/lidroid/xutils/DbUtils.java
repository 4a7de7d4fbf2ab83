// Stand-in for xUtils 2 (com.lidroid.xutils): DbUtils, a small ORM on android.database.sqlite
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tables are created (or given missing columns) on first use, so finds on a new table return an empty list
 * (findFirst: null). Columns: @Id, @Column and plain fields of a supported or converted type; @Foreign fields
 * store the referenced entity's column and are loaded eagerly; @Finder lists are loaded on every read.
 * Saving never cascades to @Foreign or @Finder objects.
 */
public class DbUtils {
	private static final Map<Class<?>, Entity> ENTITIES = new ConcurrentHashMap<Class<?>, Entity>();
	private final SQLiteDatabase db;
	private final Set<Class<?>> checked = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Each call opens its own instance, with its own record of checked tables and its own lock,
	 * whereas xUtils hands back one shared instance per database name.
	 */
	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	/** Inserts; an autoincrement id is generated and set on the entity. */
	public synchronized void saveBindingId(Object entity) throws DbException {
		Entity e = table(entity.getClass());
		List<Col> cols = new ArrayList<Col>(e.cols);
		if (e.autoIncrement) {
			cols.remove(e.id);
		}
		exec("INSERT", e, entity, cols);
		if (e.autoIncrement) {
			long id = DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
			Class<?> t = e.id.field.getType();
			e.id.set(entity, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
		}
	}

	/** A new autoincrement entity (id 0 or null) is inserted with its id bound; any other replaces its row. */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		Entity e = table(entity.getClass());
		Object id = e.id.get(entity);
		if (e.autoIncrement && (id == null || ((Number) id).longValue() == 0)) {
			saveBindingId(entity);
		} else {
			exec("REPLACE", e, entity, e.cols);
		}
	}

	/**
	 * Rows are written one at a time with no transaction, so a failure part-way leaves the earlier
	 * rows saved; xUtils can wrap the batch in a transaction when that is allowed.
	 */
	public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
		for (Object o : entities) {
			saveOrUpdate(o);
		}
	}

	/** Sets the named columns (all but the id when none are named) on the rows where matches. */
	public synchronized void update(Object entity, WhereBuilder where, String... columns) throws DbException {
		Entity e = table(entity.getClass());
		StringBuilder sql = new StringBuilder("UPDATE \"" + e.table + "\" SET ");
		List<Object> args = new ArrayList<Object>();
		for (Col c : e.cols) {
			if (columns.length == 0 ? c != e.id : contains(columns, c.name)) {
				sql.append(args.isEmpty() ? "\"" : ", \"").append(c.name).append("\" = ?");
				args.add(c.get(entity));
			}
		}
		args.addAll(where.getArgs());
		exec(sql.append(" WHERE ").append(where.getSql()).toString(), args);
	}

	/** Each entity's row, found by its id. */
	public synchronized void updateAll(List<?> entities, String... columns) throws DbException {
		for (Object o : entities) {
			Entity e = table(o.getClass());
			update(o, WhereBuilder.b(e.id.name, "=", e.id.get(o)), columns);
		}
	}

	public synchronized void updateAll(List<?> entities, WhereBuilder where, String... columns) throws DbException {
		for (Object o : entities) {
			update(o, where, columns);
		}
	}

	public synchronized void delete(Object entity) throws DbException {
		Entity e = table(entity.getClass());
		delete(entity.getClass(), WhereBuilder.b(e.id.name, "=", e.id.get(entity)));
	}

	public synchronized void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		exec("DELETE FROM \"" + table(entityType).table + "\" WHERE " + where.getSql(), where.getArgs());
	}

	public synchronized void deleteAll(List<?> entities) throws DbException {
		for (Object o : entities) {
			delete(o);
		}
	}

	public synchronized void deleteAll(Class<?> entityType) throws DbException {
		exec("DELETE FROM \"" + table(entityType).table + "\"", Collections.emptyList());
	}

	public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
		// For a table that doesn't exist yet, xUtils returns null without creating it; here the
		// table is created and the list is empty.
		return query(entityType, "", Collections.emptyList(), new HashMap<String, Object>());
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) find(selector, "");
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<?> list = find(selector, " LIMIT 1");
		return list.isEmpty() ? null : (T) list.get(0);
	}

	private List<?> find(Selector selector, String limit) throws DbException {
		WhereBuilder where = selector.getWhere();
		String clause = (where == null ? "" : " WHERE " + where.getSql())
				+ (selector.getOrderBy() == null ? "" : " ORDER BY " + selector.getOrderBy()) + limit;
		return query(selector.getEntityType(), clause, where == null ? Collections.emptyList() : where.getArgs(),
				new HashMap<String, Object>());
	}

	/** Rows of one entity; loaded maps "class:id" to objects already built in this read (for cycles). */
	@SuppressWarnings("unchecked")
	private <T> List<T> query(Class<T> type, String clause, List<?> args, Map<String, Object> loaded)
			throws DbException {
		Entity e = table(type);
		String[] sargs = new String[args.size()];
		for (int i = 0; i < sargs.length; i++) {
			sargs[i] = String.valueOf(args.get(i));
		}
		List<T> list = new ArrayList<T>();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM \"" + e.table + "\"" + clause, sargs);
			while (c.moveToNext()) {
				list.add((T) load(type, e, c, loaded));
			}
		} catch (SQLException | ReflectiveOperationException ex) {
			throw new DbException(ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	private Object load(Class<?> type, Entity e, Cursor c, Map<String, Object> loaded)
			throws ReflectiveOperationException, DbException {
		String key = type.getName() + ":" + c.getString(c.getColumnIndex(e.id.name));
		Object o = loaded.get(key);
		if (o != null) {
			return o;
		}
		Constructor<?> k = type.getDeclaredConstructor();
		k.setAccessible(true);
		o = k.newInstance();
		loaded.put(key, o);
		for (Col col : e.cols) {
			int i = c.getColumnIndex(col.name);
			if (i < 0 || c.isNull(i)) {
				continue;
			}
			if (col.foreign == null) {
				col.field.set(o, ColumnConverterFactory.getFieldValue(c, i, col.field.getType()));
			} else {
				List<?> ref = query(col.field.getType(), " WHERE \"" + col.foreign.foreign() + "\" = ? LIMIT 1",
						Collections.singletonList(c.getString(i)), loaded);
				col.field.set(o, ref.isEmpty() ? null : ref.get(0));
			}
		}
		for (Field f : e.finders) {
			Finder finder = f.getAnnotation(Finder.class);
			int i = c.getColumnIndex(finder.valueColumn());
			Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
			f.set(o, i < 0 || c.isNull(i) ? new ArrayList<Object>() : query(item,
					" WHERE \"" + finder.targetColumn() + "\" = ?", Collections.singletonList(c.getString(i)), loaded));
		}
		return o;
	}

	private void exec(String verb, Entity e, Object entity, List<Col> cols) throws DbException {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Col c : cols) {
			names.append(args.isEmpty() ? "\"" : ", \"").append(c.name).append('"');
			marks.append(args.isEmpty() ? "?" : ", ?");
			args.add(c.get(entity));
		}
		exec(verb + " INTO \"" + e.table + "\" (" + names + ") VALUES (" + marks + ")", args);
	}

	private void exec(String sql, List<?> args) throws DbException {
		try {
			db.execSQL(sql, args.toArray());
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

	/** The entity of a class, its table created or completed with missing columns the first time. */
	private Entity table(Class<?> type) throws DbException {
		Entity e = entity(type);
		if (checked.contains(type)) {
			return e;
		}
		Set<String> existing = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(\"" + e.table + "\")", null);
		while (c.moveToNext()) {
			existing.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		StringBuilder defs = new StringBuilder();
		for (Col col : e.cols) {
			String def = "\"" + col.name + "\" " + col.dbType();
			if (existing.isEmpty()) {
				defs.append(defs.length() == 0 ? "" : ", ").append(def)
						.append(col != e.id ? "" : e.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			} else if (!existing.contains(col.name)) {
				// xUtils doesn't add columns to an existing table on its own; here a field with no
				// column gets one on first use.
				exec("ALTER TABLE \"" + e.table + "\" ADD COLUMN " + def, Collections.emptyList());
			}
		}
		if (existing.isEmpty()) {
			exec("CREATE TABLE \"" + e.table + "\" (" + defs + ")", Collections.emptyList());
		}
		checked.add(type);
		return e;
	}

	private static Entity entity(Class<?> type) throws DbException {
		Entity e = ENTITIES.get(type);
		if (e != null) {
			return e;
		}
		e = new Entity();
		Table table = type.getAnnotation(Table.class);
		e.table = table != null && !table.name().isEmpty() ? table.name() : type.getName().replace('.', '_');
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
						|| f.isAnnotationPresent(Transient.class)) {
					continue;
				}
				f.setAccessible(true);
				Id id = f.getAnnotation(Id.class);
				Column column = f.getAnnotation(Column.class);
				Foreign foreign = f.getAnnotation(Foreign.class);
				if (f.isAnnotationPresent(Finder.class)) {
					e.finders.add(f);
				} else if (foreign != null || ColumnConverterFactory.getDbType(f.getType()) != null) {
					String name = id != null && !id.column().isEmpty() ? id.column() : foreign != null ? foreign.column()
							: column != null && !column.column().isEmpty() ? column.column() : f.getName();
					Col col = new Col(f, name, foreign);
					e.cols.add(col);
					if (id != null) {
						e.id = col;
					}
				}
			}
		}
		if (e.id == null) {
			e.id = e.col("id") != null ? e.col("id") : e.col("_id");
		}
		if (e.id == null) {
			throw new DbException("no @Id in " + type.getName());
		}
		Class<?> t = e.id.field.getType();
		e.autoIncrement = !e.id.field.isAnnotationPresent(NoAutoIncrement.class)
				&& (t == int.class || t == Integer.class || t == long.class || t == Long.class);
		ENTITIES.put(type, e);
		return e;
	}

	private static boolean contains(String[] names, String name) {
		for (String n : names) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static class Entity {
		String table;
		Col id;
		boolean autoIncrement;
		final List<Col> cols = new ArrayList<Col>();
		final List<Field> finders = new ArrayList<Field>();

		Col col(String name) {
			for (Col c : cols) {
				if (c.name.equals(name)) {
					return c;
				}
			}
			return null;
		}
	}

	private static class Col {
		final Field field;
		final String name;
		final Foreign foreign;

		Col(Field field, String name, Foreign foreign) {
			this.field = field;
			this.name = name;
			this.foreign = foreign;
		}

		/** The referenced column, for a @Foreign one. */
		Col target() throws DbException {
			Col t = entity(field.getType()).col(foreign.foreign());
			if (t == null) {
				throw new DbException("no column " + foreign.foreign() + " in " + field.getType().getName());
			}
			return t;
		}

		String dbType() throws DbException {
			return foreign != null ? target().dbType() : ColumnConverterFactory.getDbType(field.getType()).name();
		}

		/** The column value of this field of o. */
		Object get(Object o) throws DbException {
			try {
				Object v = field.get(o);
				return foreign == null ? ColumnConverterFactory.toColumnValue(v) : v == null ? null : target().get(v);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}

		void set(Object o, Object v) throws DbException {
			try {
				field.set(o, v);
			} catch (IllegalAccessException e) {
				throw new DbException(e);
			}
		}
	}
}

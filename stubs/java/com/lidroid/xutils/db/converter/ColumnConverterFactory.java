// Stand-in for xUtils 2 (com.lidroid.xutils): registered converters plus the built-in column types DbUtils stores
package com.lidroid.xutils.db.converter;

import android.database.Cursor;

import com.lidroid.xutils.db.sqlite.ColumnDbType;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ColumnConverterFactory {
	private static final Map<Class<?>, ColumnConverter<?>> CONVERTERS = new ConcurrentHashMap<Class<?>, ColumnConverter<?>>();

	public static void registerColumnConverter(Class<?> columnType, ColumnConverter<?> converter) {
		CONVERTERS.put(columnType, converter);
	}

	/** The column type for a field type, or null when such a field is no column. */
	public static ColumnDbType getDbType(Class<?> t) {
		ColumnConverter<?> c = CONVERTERS.get(t);
		if (c != null) {
			return c.getColumnDbType();
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
				|| t == Boolean.class || t == Date.class) {
			return ColumnDbType.INTEGER;
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return ColumnDbType.REAL;
		}
		return t == String.class ? ColumnDbType.TEXT : null;
	}

	/** A field (or query) value as SQLite stores it: booleans 1/0, dates in milliseconds. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object toColumnValue(Object v) {
		ColumnConverter c = v == null ? null : CONVERTERS.get(v.getClass());
		if (c != null) {
			return c.fieldValue2ColumnValue(v);
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		return v instanceof Date ? ((Date) v).getTime() : v;
	}

	/** The value of a non-null column, as a field of type t holds it. */
	public static Object getFieldValue(Cursor c, int i, Class<?> t) {
		ColumnConverter<?> cv = CONVERTERS.get(t);
		if (cv != null) {
			return cv.getFieldValue(c, i);
		}
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return c.getLong(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		}
		if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return t == Date.class ? new Date(c.getLong(i)) : c.getString(i);
	}
}

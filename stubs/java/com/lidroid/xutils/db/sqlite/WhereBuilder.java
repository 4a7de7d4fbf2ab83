// Stand-in for xUtils 2 (com.lidroid.xutils): a WHERE clause of "column op value" terms joined by AND
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.converter.ColumnConverterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	/** op: any SQLite operator ("=", "==", "!=", "<", "like" ...) or "in" with an array or Iterable value. */
	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		sql.append(sql.length() == 0 ? "" : " AND ").append(column);
		if ("in".equalsIgnoreCase(op)) {
			Iterable<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Iterable<?>) value;
			sql.append(" IN (");
			String sep = "";
			for (Object v : values) {
				sql.append(sep).append('?');
				args.add(ColumnConverterFactory.toColumnValue(v));
				sep = ",";
			}
			sql.append(')');
		} else if (value == null) {
			sql.append(op.startsWith("!") || op.equals("<>") ? " IS NOT NULL" : " IS NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(ColumnConverterFactory.toColumnValue(value));
		}
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public List<Object> getArgs() {
		return args;
	}
}

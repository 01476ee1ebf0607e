/*
 * Shared base for IDao implementations that turns named collection placeholders into JDBC markers
 * and binds parameter values. sqlHolder expands each named parameter into one "?" per collection
 * element. putSQLParams then binds every parameter in list order and hands collections to
 * setValue, which advances a shared position counter. Both must get the same list: first sqlHolder
 * on the SQL text, then putSQLParams on the statement prepared from the result.
 */
package com.renreto.util.jdbc;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * 所有IDao实现类的抽象父类，为IDao提供几个必须的方法，如果有通用方法可以在再此定义
 *
 */
public abstract class DaoImpl implements IDao {

	@Override
	public String sqlHolder(String sql, List<SQLParam> sqlParams)
			throws Exception {
		// Parameters with a null name are left alone; each must match a "?" already written in the
		// SQL.
		if (sqlParams != null) {
			for (SQLParam param : sqlParams) {
				if (param.getName() != null) {
					if (param.getName().indexOf("?") != -1)
						throw new Exception("? not allowed in name!");
					if (param.getValue() instanceof Collection) {
						StringBuilder builder = new StringBuilder();
						Collection<?> values = (Collection<?>) param
								.getValue();
						for (Object value : values) {
							builder.append("?");
							builder.append(",");
						}
						// Example: name ":ids" holding [5, 6, 7] turns "id in (:ids)" into "id in
						// (?,?,?)", and every occurrence of the name is replaced. An empty
						// collection makes substring(0, -1) throw StringIndexOutOfBoundsException.
						sql = sql.replace(param.getName(),
								builder.substring(0, builder.length() - 1));
					} else {
						throw new Exception("Incorrect parameter!");
					}
				}
			}
			return sql;
		} else {
			return sql;
		}
	}

	@Override
	public void putSQLParams(final PreparedStatement ps,
			final List<SQLParam> sqlParams) throws NumberFormatException,
			SQLException {
		if (sqlParams != null) {
			// A one-element array, so that setValue can advance the same counter this loop uses.
			final int[] index = new int[1];
			for (final SQLParam param : sqlParams) {
				index[0]++;
				switch (param.getType()) {
				case LONG:
					// Numeric and boolean values go through toString and are then parsed, so a
					// String "12" binds as a long, while unparsable text throws
					// NumberFormatException.
					ps.setLong(index[0], Long
							.valueOf(param.getValue().toString()));
					break;
				case INT:
					ps.setInt(index[0], Integer.valueOf(param.getValue()
							.toString()));
					break;
				case DOUBLE:
					ps.setDouble(index[0], Double.valueOf(param.getValue()
							.toString()));
					break;
				case STRING:
					ps.setString(index[0],
							String.valueOf(param.getValue().toString()));
					break;
				case BOOLEAN:
					ps.setBoolean(index[0], Boolean.valueOf(param.getValue()
							.toString()));
					break;
				case DATE:
					// The value must be a java.util.Date; anything else throws ClassCastException.
					ps.setDate(index[0], new Date(((java.util.Date) param
							.getValue()).getTime()));
					break;
				case TIMESTAMP:
					ps.setTimestamp(index[0], new Timestamp(((java.util.Date) param
							.getValue()).getTime()));
					break;
				case COLLECTION:
					Collection<?> value = (Collection<?>) param
							.getValue();
					setValue(ps, value, index);//注意，当该方法执行完后，index[0]会自加一次，此处应自减一次
					// Example: with LONG followed by a three-element COLLECTION, the long takes
					// position 1 and the collection takes 2 to 4, leaving the counter at 5. This
					// step sets it back to 4, so the next parameter gets 5.
					index[0]--;
				case CLOB:
					//not implement
				}
			}
		}
	}

	public void setValue(PreparedStatement ps, Collection<?> value,
			int[] index) throws NumberFormatException, SQLException {
		// Long, Integer, Double and String have their own setters; any other element, such as a
		// date, boolean or decimal, is bound with setObject. Every element advances the index.
		for (Object obj : value) {
			if (obj instanceof Long) {
				ps.setLong(index[0], Long.valueOf(obj.toString()));
			} else if (obj instanceof Integer) {
				ps.setInt(index[0], Integer.valueOf(obj.toString()));
			} else if (obj instanceof Double) {
				ps.setDouble(index[0], Double.valueOf(obj.toString()));
			} else if (obj instanceof String) {
				ps.setString(index[0], String.valueOf(obj.toString()));
			} else {
				ps.setObject(index[0], obj);
			}
			index[0]++;
		}
	}

	@Override
	public boolean isNullOrEmpty(String obj) {
		// Text made only of whitespace also counts as empty.
		return obj == null || "".equals(obj.trim());
	}

}

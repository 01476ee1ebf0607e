package com.renreto.util.jdbc;

/**
 * One value to bind. A named COLLECTION param's name is the placeholder in the SQL that
 * sqlHolder expands to one "?" per element, e.g. "in (:ids)".
 */
public class SQLParam {
	private String name;
	private SQLParamType type;
	private Object value;

	public SQLParam(SQLParamType type, Object value) {
		this(null, type, value);
	}

	public SQLParam(String name, SQLParamType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public SQLParamType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}

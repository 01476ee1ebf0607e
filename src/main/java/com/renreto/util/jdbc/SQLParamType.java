/*
 * Tells putSQLParams which setter binds each parameter value.
 */
package com.renreto.util.jdbc;

public enum SQLParamType {
	/** 前8种可用于非集合类型 **/
	LONG, INT, DOUBLE, STRING, BOOLEAN, DATE, CLOB, TIMESTAMP,
	/** 最后一种用于集合类型 **/
	COLLECTION
}

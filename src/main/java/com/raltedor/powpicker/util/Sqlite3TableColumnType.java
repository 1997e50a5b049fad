/*
 * Names four SQLite column storage kinds as enum constants.
 */
package com.raltedor.powpicker.util;

public enum Sqlite3TableColumnType {

	SQLITE3_INT,

	SQLITE3_TEXT,
	
	SQLITE3_FLOAT,

	SQLITE3_BLOB;
}

/*
 * Builds SQL statement strings by concatenation for subclasses that supply getServer(). The filter
 * helpers equal, notEqual and like return a fragment that starts with a space. They return an
 * empty string when the value is null or empty. The and and or helpers add their keyword only to
 * non-empty fragments, so optional conditions drop out when chained into a where clause. Text
 * values are wrapped in single quotes, with any apostrophes inside them doubled.
 */
package com.telmerix.rtvbroadcaster.common;

import java.util.HashMap;
import java.util.Hashtable;

public abstract class TVBDatabaseAbstract {
    protected abstract String getServer();

    protected String replaceApostrophe(String value) {
        // Doubling is how SQL puts a quote inside a quoted literal: "it's" becomes "it''s".
        return value.replace("'", "''");
    }

    /**
     * Each entry maps a column name to its type, so {id=NUMBER} gives "CREATE TABLE t (id
     * NUMBER)"; column order follows HashMap iteration, which is unspecified.
     */
    protected static String createTableQuery(String tableName, HashMap<String, String> columnList) {
        String query = "CREATE TABLE " + tableName + " (";

        for (String key : columnList.keySet()) {
            query = query + key + " " + columnList.get(key) + ", ";
        }

        // Drops the trailing ", " left by the loop; this assumes at least one column.
        query = query.substring(0, query.length() - 2) + ")";

        return query;
    }

    protected String selectQuery(String tableName, String[] columnList, String whereClause) {
        String query = "SELECT ";

        for (String column : columnList) {
            query = query + column + ", ";
        }

        // Same trim of the last ", ", which assumes columnList is not empty.
        query = query.substring(0, query.length() - 2) + " FROM " + tableName;

        // whereClause is appended right after "WHERE" with no space, so it must begin with one, as
        // fragments from equal() and and() do.
        if (!isNull(whereClause)) {
            query = query + " WHERE" + whereClause;
        }

        return query;
    }

    protected String selectQuery(String tableName, String columnList, String whereClause) {
        return this.selectQuery(tableName, new String[] { columnList }, whereClause);
    }

    protected String selectMaxQuery(String tableName, String maxColumn, String whereClause) {

        return this.mathQuery(tableName, "MAX", maxColumn, whereClause);
    }

    protected String selectCountQuery(String tableName, String countColumn, String whereClause) {

        return this.mathQuery(tableName, "COUNT", countColumn, whereClause);
    }
    
    /**
     * Shared by selectMaxQuery and selectCountQuery: selectCountQuery("t", "id", " a='1'") gives
     * "SELECT COUNT(id) FROM t WHERE a='1'".
     */
    protected String mathQuery(String tableName, String functionName, String countColumn, String whereClause) {
    	
    	String query = "SELECT " + functionName + "(" + countColumn + ") FROM " + tableName;
    	
    	if (!isNull(whereClause)) {
        	
            query = query + " WHERE" + whereClause;
        	
        }
    	
    	return query;
    	
    }

    protected String updateQuery(String tableName, Hashtable<String, String> columnUpdate, String whereClause) {
        String query = "UPDATE " + tableName + " SET";

        for (String key : columnUpdate.keySet()) {
            // equal() already escapes apostrophes in the value
            String column = this.equal(key, columnUpdate.get(key));

            // A null or empty value makes equal() return "", so that column is left out of SET.
            if (column.length() != 0) {
                query = query + column + ",";
            }
        }

        // Removes the final comma; whereClause is appended with no null check, so callers always
        // pass a condition with a leading space.
        query = query.substring(0, query.length() - 1) + " WHERE" + whereClause;

        return query;
    }

    protected String deleteQuery(String tableName, String whereClause) {
        String query = "DELETE FROM " + tableName;

        // Unlike the other builders, deleteQuery adds its own space after WHERE; a null or empty
        // clause deletes every row of the table, which clearCategries relies on.
        if (!isNull(whereClause)) {
            query = query + " WHERE " + whereClause;
        }

        return query;
    }

    protected String insertQuery(String tableName, Hashtable<String, String> columnInsert) {

        String query = "INSERT INTO " + tableName;
        String columnList = "";
        String valueList = "";

        // Column names and values come from one pass over the key set, so the two lists stay
        // aligned whatever order Hashtable yields.
        for (String key : columnInsert.keySet()) {
            columnList = columnList + key + ", ";
            valueList = valueList + "'" + this.replaceApostrophe(columnInsert.get(key)) + "', ";
        }

        query = query + " (" + columnList.substring(0, columnList.length() - 2) + ")";
        query = query + " VALUES (" + valueList.substring(0, valueList.length() - 2) + ")";

        return query;
    }

    protected String like(String column, String value) {
        return isNull(value) ? "" : (" " + column + " LIKE '%" + replaceApostrophe(value) + "%'");
    }

    protected String equal(String column, String value) {
        return isNull(value) ? "" : (" " + column + "='" + replaceApostrophe(value) + "'");
    }
    protected String notEqual(String column, String value) {
        return isNull(value) ? "" : (" " + column + "!='" + replaceApostrophe(value) + "'");
    }

    protected String equal(String column, int value) {
      return this.equal(column, String.valueOf(value));
    }

    protected String equal(String column, boolean value) {
      return this.equal(column, value ? "1" : "0");
    }

    protected String and(String value) {
        // For example, and(equal("a", "x")) gives " AND a='x'" and and("") gives ""; value must
        // not be null.
        return value.length() == 0 ? "" : (" AND" + value);
    }

    protected String or(String value) {
        return value.length() == 0 ? "" : (" OR" + value);
    }

    protected String convert(int value) {
        return String.valueOf(value);
    }

    protected String convert(long value) {
        return String.valueOf(value);
    }

    protected String convert(boolean value) {
      // Same 1/0 mapping as equal(String, boolean), so flags written and compared agree.
      return value ? "1" : "0";
    }

    private boolean isNull(String s) {
        // Empty strings count as null, so an empty filter value is treated as no filter at all.
        return s == null || s.length() == 0;
    }
}

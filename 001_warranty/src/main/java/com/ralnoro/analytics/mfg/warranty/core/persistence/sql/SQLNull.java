package com.ralnoro.analytics.mfg.warranty.core.persistence.sql;

/**
 * A null SQL statement argument of a known SQL type (java.sql.Types), so that it can be bound
 * with PreparedStatement.setNull.
 */
public class SQLNull {
    private final int _sqlType;

    /**
     * @param sqlType the java.sql.Types code of the column the null goes into
     */
    public SQLNull(int sqlType) {
        _sqlType = sqlType;
    }

    public int getSQLType() {
        return _sqlType;
    }

    public String toString() {
        return "NULL";
    }
}

// Stand-in for the maker's typed database nulls, which are not to be fetched.
package org.jalraro.util.sql.data;

import java.sql.Types;

/** A null of one SQL type, bound with setNull. **/
public enum DbNull
{
    /** String null. **/
    STRING(Types.VARCHAR),
    /** Byte null. **/
    BYTE(Types.TINYINT),
    /** Boolean null. **/
    BOOL(Types.BOOLEAN),
    /** Integer null. **/
    INTEGER(Types.INTEGER),
    /** Long null. **/
    LONG(Types.BIGINT),
    /** Double null. **/
    DOUBLE(Types.DOUBLE),
    /** Timestamp null. **/
    TIMESTAMP(Types.TIMESTAMP);

    /** java.sql.Types code. **/
    protected final int _type;



    /**
     * Creates a typed null.
     * 
     * @param type java.sql.Types code.
     */
    DbNull(int type)
    {
        _type = type;
    }
}

// Stand-in for the maker's database connection, which is not to be fetched: a JDBC connection opened
// through DriverManager.
package org.jalraro.util.sql.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Database connection. **/
public class DbConnection
{
    /** JDBC connection. **/
    protected Connection _connection;



    /**
     * Loads the driver class and opens the connection.
     * 
     * @param url JDBC URL.
     * @param driverClass Driver class name.
     * @param uid User name.
     * @param password Password.
     * @throws ClassNotFoundException Where the driver class does not exist.
     * @throws SQLException Where the connection fails.
     */
    public DbConnection(String url, String driverClass, String uid, String password) throws ClassNotFoundException, SQLException
    {
        Class.forName(driverClass);
        _connection = DriverManager.getConnection(url, uid, password);
    }


    /**
     * Gets the JDBC connection.
     * 
     * @return Connection.
     */
    public Connection getConnection()
    {
        return _connection;
    }


    /**
     * Closes the connection.
     * 
     * @throws SQLException On a database error.
     */
    public void close() throws SQLException
    {
        _connection.close();
    }


    /**
     * Sets auto-commit.
     * 
     * @param autoCommit Auto-commit flag.
     * @throws SQLException On a database error.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        _connection.setAutoCommit(autoCommit);
    }


    /**
     * Commits the transaction.
     * 
     * @throws SQLException On a database error.
     */
    public void commit() throws SQLException
    {
        _connection.commit();
    }
}

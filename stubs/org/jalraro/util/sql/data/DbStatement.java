// Stand-in for the maker's database statement, which is not to be fetched: a prepared statement whose
// SQL names its parameters :name.
package org.jalraro.util.sql.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/** Prepared statement with named parameters. **/
public class DbStatement
{
    /** JDBC statement. **/
    protected PreparedStatement _statement;

    /** JDBC positions of each parameter name. **/
    protected HashMap<String, ArrayList<Integer>> _positions = new HashMap<String, ArrayList<Integer>>();



    /**
     * Turns each :name into a ? and prepares the statement. A :: cast and quoted text hold no
     * parameters.
     * 
     * @param connection Connection.
     * @param sql SQL with named parameters.
     * @throws SQLException On an SQL error.
     */
    public DbStatement(DbConnection connection, String sql) throws SQLException
    {
        StringBuilder jdbc = new StringBuilder();
        boolean quoted = false;
        int count = 0;

        for(int i = 0; i < sql.length(); i++)
        {
            char c = sql.charAt(i);
            int end = i + 1;

            if(c == '\'') { quoted = !quoted; }
            else if(c == ':' && !quoted && end < sql.length() && sql.charAt(end) == ':') { jdbc.append(c); i++; }
            else if(c == ':' && !quoted)
            {
                while(end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) { end++; }

                if(end > i + 1)
                {
                    _positions.computeIfAbsent(sql.substring(i + 1, end), k -> new ArrayList<Integer>()).add(++count);
                    jdbc.append('?');
                    i = end - 1;
                    continue;
                }
            }

            jdbc.append(c);
        }

        _statement = connection.getConnection().prepareStatement(jdbc.toString());
    }


    /**
     * Sets a parameter's value at every position of its name.
     * 
     * @param name Parameter name, without the colon.
     * @param value Value: a DbNull, null or any other object.
     * @throws SQLException Where the SQL holds no such name, or on a database error.
     */
    public void addParameter(String name, Object value) throws SQLException
    {
        ArrayList<Integer> positions = _positions.get(name);
        if(positions == null) { throw new SQLException("Unknown parameter: " + name); }

        for(int position : positions)
        {
            if(value instanceof DbNull) { _statement.setNull(position, ((DbNull)value)._type); }
            else if(value == null) { _statement.setNull(position, Types.NULL); }
            else { _statement.setObject(position, value); }
        }
    }


    /**
     * Executes the statement.
     * 
     * @return Number of affected rows.
     * @throws SQLException On a database error.
     */
    public int execute() throws SQLException
    {
        return _statement.executeUpdate();
    }


    /**
     * Executes the statement as a query.
     * 
     * @return Result set.
     * @throws SQLException On a database error.
     */
    public ResultSet executeQuery() throws SQLException
    {
        return _statement.executeQuery();
    }
}

/*
 * Runs a database bridge driven over a named pipe: run connects as a pipe client and loops,
 * parsing each received text into a DdpString request that dispatch routes by its "op" key to one
 * handler, whose reply is sent back. Handlers share one DbConnection and two maps that hold
 * prepared statements and open result sets under random 8-character handles returned to the
 * client. A client is expected to send "open" first, then "stcreate", optional "bind" calls, and
 * then "execute", "query" or "single". A query's result handle then serves "rmeta", "read" and
 * "rclose", while "trstart", "commit" and "rollback" toggle auto-commit on the shared connection.
 */
package jalraro.extend.sql.jdbc.interop;

import java.security.InvalidParameterException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

import org.jalraro.extend.namedpipes.NpStringConsole;
import org.jalraro.util.library.CalendarOp;
import org.jalraro.util.library.StringOp;
import org.jalraro.util.library.configuration.DdpString;
import org.jalraro.util.sql.data.DbConnection;
import org.jalraro.util.sql.data.DbNull;
import org.jalraro.util.sql.data.DbStatement;

/** This class implements the JDBC server. **/
public class JdbcServer
{
    /** Named pipe console. **/
    protected NpStringConsole _np;

    /** JDBC connection. **/
    protected DbConnection _connection;

    /** Connection statements. **/
    protected HashMap<String, DbStatement> _statements;

    /** Result sets. **/
    protected HashMap<String, ResultSet> _results;

    /** Running flag. **/
    protected boolean _running = true;



    /** 
     * Executes the server.
     * 
     * @param pipeName Pipe name.
     */
    public void run(String pipeName)
    {
        // The console must be created before the loop, because dispatch sends every reply through
        // this same field.
        _np = NpStringConsole.createClient(pipeName);

        // The loop ends when a send failure in dispatch clears the flag, or when any exception
        // escapes from receiving, parsing or dispatching; run then returns.
        while(_running)
        {
            // Each iteration handles exactly one request and its reply before the next receive, so
            // requests are processed strictly in order.
            try
            { dispatch(new DdpString(_np.receive())); }
            catch(Exception ex) { break; }
        }
    }


    /**
     * Dispatches a DDP request.
     * 
     * @param data Request data.
     */
    public void dispatch(DdpString data)
    {
        // Stays null for any op missing from the switch, which is what triggers the fixed failure
        // reply below.
        DdpString rval = null;

        // Every handler catches its own exceptions and reports them as success=false with the
        // exception message, so a failed operation does not stop the loop.
        switch(data.getString("op"))
        {
        case "open":
            rval = openConnection(data);
            break;
        case "close":
            rval = closeConnection(data);
            break;
        case "stcreate":
            rval = createStatement(data);
            break;
        case "bind":
            rval = bindParam(data);
            break;
        case "execute":
            rval = executeNonQuery(data);
            break;
        case "query":
            rval = executeQuery(data);
            break;
        case "single":
            rval = executeSingle(data);
            break;
        case "rmeta":
            rval = getMeta(data);
            break;
        case "read":
            rval = readData(data);
            break;
        case "rclose":
            rval = closeResultSet(data);
            break;
        case "stclose":
            rval = closeStatement(data);
            break;
        case "trstart":
            rval = startTransaction(data);
            break;
        case "commit":
            rval = commitTransaction(data);
            break;
        case "rollback":
            rval = rollbackTransaction(data);
            break;
        }

        // Makes sure an unrecognised op still gets exactly one reply, so the client is not left
        // waiting on the pipe.
        if(rval == null) { rval = new DdpString("success=false;message=Operation not supported.;"); }

        // A failed send only clears the running flag, so the loop in run stops before the next
        // receive.
        try
        { _np.send(rval.toString()); }
        catch(Exception ex)
        { _running = false; }
    }


    /** 
     * Opens a connection to the database.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString openConnection(DdpString data)
    {
        DdpString rval = new DdpString();

        // If the constructor throws, the field keeps the previous connection and that connection
        // is not closed.
        try
        { 
            // Replaces any previous connection, which is closed once the new one is open.
            DbConnection previous = _connection;
            _connection = new DbConnection(data.getString("cstr"), data.getString("class"), data.getString("uid"), data.getString("password")); 
            if(previous != null) { previous.close(); }
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        // The maps are replaced whether or not the connection opened, so every earlier statement
        // and result handle stops resolving. These maps are created only here, so statement or
        // result operations sent before any "open" fail inside their handler and report failure.
        _statements = new HashMap<String, DbStatement>();
        _results = new HashMap<String, ResultSet>();
        return rval;
    }


    /** 
     * Closes the database connection.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString closeConnection(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        { 
            // The statement and result maps are left as they are. Without a prior open the field
            // is null, and the exception is reported as a failure.
            _connection.close(); 
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Creates a statement.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString createStatement(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            // The handle goes back to the client as "h" and is the key for bind, execute, query,
            // single and stclose.
            String h = StringOp.unique(8);
            _statements.put(h, new DbStatement(_connection, data.getString("sql")));
            rval.setBoolean("success", true);
            rval.setString("h", h);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /** 
     * Binds a parameter to a statement.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString bindParam(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            // An unknown or already consumed handle gives null, which becomes an "Invalid
            // statement." failure.
            DbStatement st = _statements.get(data.getString("h"));
            if(st == null) { throw new InvalidParameterException("Invalid statement."); }

            Object value = null;

            // The "|NULL" type names pick typed null markers from DbNull, so a null parameter
            // still carries a column type; int16 and int32 both map to the INTEGER marker.
            if(data.getString("type").equals("string|NULL"))        { value = DbNull.STRING; }
            else if(data.getString("type").equals("byte|NULL"))     { value = DbNull.BYTE; }
            else if(data.getString("type").equals("bool|NULL"))     { value = DbNull.BOOL; }
            else if(data.getString("type").equals("int16|NULL"))    { value = DbNull.INTEGER; }
            else if(data.getString("type").equals("int32|NULL"))    { value = DbNull.INTEGER; }
            else if(data.getString("type").equals("int64|NULL"))    { value = DbNull.LONG; }
            else if(data.getString("type").equals("double|NULL"))   { value = DbNull.DOUBLE; }
            else if(data.getString("type").equals("datetime|NULL")) { value = DbNull.TIMESTAMP; }

            // This chain handles non-null types; no name appears in both chains, so at most one
            // assignment happens, and an unlisted type leaves value null. A byte is read as an int
            // and narrowed, so 300 becomes 44 (300 − 256). int64 and double are parsed from the
            // raw string, and datetime goes from the parsed calendar to milliseconds to a
            // Timestamp.
            if(data.getString("type").equals("string"))             { value = data.getString("value"); }
            else if(data.getString("type").equals("byte"))          { value = Integer.valueOf(data.getInteger("value")).byteValue(); }
            else if(data.getString("type").equals("bool"))          { value = data.getBoolean("value"); }
            else if(data.getString("type").equals("int16"))         { value = data.getInteger("value"); } 
            else if(data.getString("type").equals("int32"))         { value = data.getInteger("value"); } 
            else if(data.getString("type").equals("int64"))         { value = Long.parseLong(data.getString("value")); } 
            else if(data.getString("type").equals("double"))        { value = Double.parseDouble(data.getString("value")); } 
            else if(data.getString("type").equals("datetime"))      { value = new Timestamp(data.getDateTime("value").getTime().getTime()); } 

            // Parameters are bound by name, so the order of bind requests does not matter to this
            // code.
            st.addParameter(data.getString("name"), value);
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Executes a statement and returns the number of affected rows.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString executeNonQuery(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            DbStatement st = _statements.get(data.getString("h"));
            if(st == null) { throw new InvalidParameterException("Invalid statement."); }

            // The statement is removed only after a successful execute. If execution throws, the
            // handle stays usable until "stclose" or a new "open".
            int n = st.execute();
            _statements.remove(data.getString("h"));
            rval.setBoolean("success", true);
            rval.setInteger("result", n);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Executes a statement and returns a result set handle.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString executeQuery(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            String h = data.getString("h");
            DbStatement st = _statements.get(h);
            if(st == null) { throw new InvalidParameterException("Invalid statement."); }

            // As in executeNonQuery, a failing query leaves the statement in the map; a successful
            // one consumes the statement handle.
            ResultSet re = st.executeQuery();
            _statements.remove(h);

            // The result set gets a fresh handle in a separate map, so the client must switch to
            // this new handle for rmeta, read and rclose.
            h = StringOp.unique(8);
            _results.put(h, re);

            rval.setBoolean("success", true);
            rval.setString("h", h);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Executes a statement and returns a single value.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString executeSingle(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            String h = data.getString("h");
            DbStatement st = _statements.get(h);
            if(st == null) { throw new InvalidParameterException("Invalid statement."); }

            ResultSet re = st.executeQuery();
            _statements.remove(h);

            // Only column 1 of the first row is returned. An empty result gives an empty string
            // with type "NULL", which lets the client tell "no row" apart from an actual value.
            if(re.next())
            {
                rval.setBoolean("success", true);
                rval.setString("result", _valueOf(re, 1));
                rval.setString("type", _typeOf(re, 1));
            }
            else
            {
                rval.setBoolean("success", true);
                rval.setString("result", "");
                rval.setString("type", "NULL");
            }

            // Closed immediately and never stored, so "single" leaves no result handle behind.
            re.close();
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Closes a statement.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString closeStatement(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            // Removing an unknown handle still reports success, and this does not close anything
            // itself.
            _statements.remove(data.getString("h"));
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Gets metadata for a result set.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString getMeta(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            ResultSet re = _results.get(data.getString("h"));
            if(re == null) { throw new InvalidParameterException("Invalid result set."); }

            // Both arrays are sized to the column count and filled in the same column order, so
            // type[i] and name[i] describe the same column.
            String[] types = new String[re.getMetaData().getColumnCount()];
            String[] names = new String[re.getMetaData().getColumnCount()];

            // JDBC columns start at 1 while the arrays start at 0. With three columns, i = 0, 1, 2
            // reads columns 1, 2, 3 into slots 0, 1, 2.
            for(int i = 0; i < re.getMetaData().getColumnCount(); i++)
            {
                types[i] = _typeOf(re, i + 1);
                names[i] = re.getMetaData().getColumnName(i + 1);
            }

            rval.setBoolean("success", true);
            rval.setStringArray("type[]", types);
            rval.setStringArray("name[]", names);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Reads the next row from the result set.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString readData(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            ResultSet re = _results.get(data.getString("h"));
            if(re == null) { throw new InvalidParameterException("Invalid result set."); }

            boolean eof = true;
            // The array is sized before moving the cursor, so at end of data the reply still has
            // one entry per column, all null, with eof set to true.
            String[] values = new String[re.getMetaData().getColumnCount()];

            // Each call moves the cursor forward by one row, so repeated "read" requests walk the
            // result set until eof is reported.
            if(re.next())
            {
                for(int i = 0; i < re.getMetaData().getColumnCount(); i++) { values[i] = _valueOf(re, i + 1); }
                eof = false;
            }

            rval.setBoolean("success", true);
            rval.setBoolean("eof", eof);
            rval.setStringArray("value[]", values);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /**
     * Closes a result set.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString closeResultSet(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        {
            // Closing the statement closes its result set too; an unknown handle still reports success.
            ResultSet re = _results.remove(data.getString("h"));
            // Only the result-set map is touched, so the handle for the statement that produced it
            // has already been consumed.
            if(re != null) { re.getStatement().close(); }
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /** 
     * Starts a transaction.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString startTransaction(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        { 
            // Auto-commit stays off until commit or rollback switches it back on.
            _connection.setAutoCommit(false);
            // An "il" of 0 keeps the connection's current isolation level. Any other value goes
            // straight to java.sql.Connection.setTransactionIsolation, where 2, for example, is
            // TRANSACTION_READ_COMMITTED.
            if(data.getInteger("il") != 0) { _connection.getConnection().setTransactionIsolation(data.getInteger("il")); }
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /** 
     * Commits a transaction. 
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString commitTransaction(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        { 
            // If commit throws, the next line is skipped, so auto-commit remains off and the
            // transaction can still be rolled back.
            _connection.commit();
            _connection.setAutoCommit(true);
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /** 
     * Rolls back a transaction.
     * 
     * @param data Request data.
     * @return Result.
     */
    public DdpString rollbackTransaction(DdpString data)
    {
        DdpString rval = new DdpString();

        try
        { 
            // Rollback is called on the underlying java.sql.Connection rather than the wrapper. As
            // with commit, auto-commit is restored only if the rollback succeeds.
            _connection.getConnection().rollback();
            _connection.setAutoCommit(true);
            rval.setBoolean("success", true);
        }
        catch(Exception ex)
        {
            rval.setBoolean("success", false);
            rval.setString("message", ex.getMessage());
        }

        return rval;
    }


    /** 
     * Gets the type of a column value. 
     * 
     * @param re Result set.
     * @param i Column Index.
     * @return Type name.
     */
    protected String _typeOf(ResultSet re, int i)
    {
        try
        {
            // The names here match the type strings that bindParam accepts. TINYINT and SMALLINT
            // both report int16, FLOAT and DOUBLE both report double, and any unlisted JDBC type
            // or metadata error yields "unknown".
            switch(re.getMetaData().getColumnType(i))
            {
            case Types.NULL:
                return "NULL";
            case Types.BIGINT:
                return "int64";
            case Types.SMALLINT:
                return "int16";
            case Types.TINYINT:
                return "int16";
            case Types.INTEGER:
                return "int32";
            case Types.FLOAT:
                return "double";
            case Types.DOUBLE:
                return "double";
            case Types.CHAR:
                return "string";
            case Types.VARCHAR:
                return "string";
            case Types.NCHAR:
                return "string";
            case Types.NVARCHAR:
                return "string";
            case Types.LONGVARCHAR:
                return "string";
            case Types.LONGNVARCHAR:
                return "string";
            case Types.NCLOB:
                return "string";
            case Types.DATE:
                return "datetime";
            case Types.TIME:
                return "datetime";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            case Types.TIME_WITH_TIMEZONE:
                return "datetime";
            case Types.BOOLEAN:
                return "bool";
            }
        }
        catch(Exception ex) {}

        return "unknown";
    }


    /**
     * Gets the string representation of a column value.
     * 
     * @param re Result set.
     * @param i Column index.
     * @return String value.
     */
    protected String _valueOf(ResultSet re, int i)
    {
        try
        {
            // NULL values return this fixed marker instead of a value.
            if(re.getObject(i) == null) { return "<<\u00b0---->&NULL>>"; }

            // The case list matches _typeOf, so each value is formatted consistently with the type
            // name reported for its column. TINYINT is read with getShort, in line with its int16
            // type.
            switch(re.getMetaData().getColumnType(i))
            {
            case Types.NULL:
                return "";
            case Types.BIGINT:
                return Long.toString(re.getLong(i));
            case Types.SMALLINT:
                return Short.toString(re.getShort(i));
            case Types.TINYINT:
                return Short.toString(re.getShort(i));
            case Types.INTEGER:
                return Integer.toString(re.getInt(i));
            case Types.FLOAT:
                // FLOAT columns are double precision in JDBC, so they are read as DOUBLE is.
                return Double.toString(re.getDouble(i));
            case Types.DOUBLE:
                return Double.toString(re.getDouble(i));
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
            case Types.CHAR:
                return re.getString(i);
            case Types.DATE:
                // DATE passes the Date object itself, while the time and timestamp cases pass
                // epoch milliseconds to the same formatter.
                return CalendarOp.toTimestamp(re.getDate(i));
            case Types.TIME:
                return CalendarOp.toTimestamp(re.getTime(i).getTime());
            case Types.TIMESTAMP:
                return CalendarOp.toTimestamp(re.getTimestamp(i).getTime());
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return CalendarOp.toTimestamp(re.getTimestamp(i).getTime());
            case Types.TIME_WITH_TIMEZONE:
                return CalendarOp.toTimestamp(re.getTime(i).getTime());
            case Types.BOOLEAN:
                return re.getBoolean(i) ? "true" : "false";
            }
        }
        catch(Exception ex) {}

        // Reached for unlisted column types, or when reading or formatting above threw. The driver
        // is asked to convert the value to a String, and an empty string is returned if that also
        // fails.
        try
        { return re.getObject(i, String.class); }
        catch(Exception e) {}
        return "";
    }
}

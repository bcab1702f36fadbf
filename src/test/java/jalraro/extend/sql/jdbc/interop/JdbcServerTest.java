package jalraro.extend.sql.jdbc.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.jalraro.extend.namedpipes.NpStringConsole;
import org.jalraro.extend.namedpipes.NpStringListener;
import org.jalraro.util.library.configuration.DdpString;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tests of the server's jobs through the pipe, the test playing the host. **/
public class JdbcServerTest
{
    /** Pipe and database name of this test. **/
    protected String _name = "test" + System.nanoTime();

    /** Host's listener. **/
    protected NpStringListener _listener;

    /** Host's end of the pipe. **/
    protected NpStringConsole _host;

    /** Thread running Program.main. **/
    protected Thread _program;



    /**
     * Listens, starts the program with the pipe name and accepts it.
     * 
     * @throws Exception On a pipe error.
     */
    @Before
    public void start() throws Exception
    {
        _listener = new NpStringListener(_name);
        _program = new Thread(() -> Program.main(new String[] { _name }));
        _program.start();
        _host = _listener.accept();
    }


    /**
     * Closes the host's end and waits for the program to end.
     * 
     * @throws Exception On a pipe error.
     */
    @After
    public void stop() throws Exception
    {
        _host.close();
        _program.join(5000);
        _listener.close();
    }


    /**
     * Sends a request and returns the reply.
     * 
     * @param request Request text.
     * @return Reply.
     * @throws Exception On a pipe error.
     */
    protected DdpString _call(String request) throws Exception
    {
        _host.send(request);
        return new DdpString(_host.receive());
    }


    /**
     * Opens the test's in-memory database.
     * 
     * @return Reply.
     * @throws Exception On a pipe error.
     */
    protected DdpString _open() throws Exception
    {
        return _call("op=open;cstr=jdbc:h2:mem:" + _name + ";class=org.h2.Driver;uid=sa;password=;");
    }


    /**
     * Creates a statement and runs it with an op.
     * 
     * @param op Op: execute, query or single.
     * @param sql SQL.
     * @return Reply.
     * @throws Exception On a pipe error.
     */
    protected DdpString _run(String op, String sql) throws Exception
    {
        return _call("op=" + op + ";h=" + _call("op=stcreate;sql=" + sql + ";").getString("h") + ";");
    }


    /**
     * Opens the database and creates table t with column x and three rows.
     * 
     * @throws Exception On a pipe error.
     */
    protected void _table() throws Exception
    {
        _open();
        _run("execute", "create table t(x int)");
        _run("execute", "insert into t values (1), (2), (3)");
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void answersUnknownOpAndEndsWithThePipe() throws Exception
    {
        assertEquals("success=false;message=Operation not supported.;", _call("op=nothing;").toString());
        _host.close();
        _program.join(5000);
        assertFalse(_program.isAlive());
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void opensAndClosesTheConnection() throws Exception
    {
        assertEquals("success=true;", _open().toString());
        DdpString reply = _call("op=open;cstr=jdbc:h2:mem:x;class=no.such.Driver;uid=sa;password=;");
        assertEquals("false", reply.getString("success"));
        assertNotNull(reply.getString("message"));
        assertEquals("success=true;", _call("op=close;").toString());
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void bindsEveryTypeAndExecutes() throws Exception
    {
        _open();
        _run("execute", "create table v(s varchar(9), b tinyint, f boolean, i smallint, j int, k bigint, d double, t timestamp, n int)");
        String h = _call("op=stcreate;sql=insert into v values (:s, :b, :f, :i, :j, :k, :d, :t, :n);").getString("h");
        String[] binds = { "s;type=string;value=a\\;b", "b;type=byte;value=7", "f;type=bool;value=true", "i;type=int16;value=-3", "j;type=int32;value=100000",
            "k;type=int64;value=9000000000", "d;type=double;value=2.5", "t;type=datetime;value=2026-12-17 10:20:30.456", "n;type=int32|NULL" };
        for(String bind : binds) { assertEquals("success=true;", _call("op=bind;h=" + h + ";name=" + bind + ";").toString()); }
        assertEquals("success=true;result=1;", _call("op=execute;h=" + h + ";").toString());

        h = _run("query", "select * from v").getString("h");
        assertEquals("success=true;eof=false;value[]=a\\;b;value[]=7;value[]=true;value[]=-3;value[]=100000;value[]=9000000000;value[]=2.5;"
            + "value[]=2026-12-17 10:20:30.456;value[]=<<\u00b0---->&NULL>>;", _call("op=read;h=" + h + ";").toString());
        assertEquals("success=false;message=Invalid statement.;", _call("op=bind;h=nothing;name=s;type=string;value=x;").toString());
        assertEquals("success=true;", _run("stclose", "select 1").toString());
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void executeCountsChangedRows() throws Exception
    {
        _table();
        assertEquals("success=true;result=2;", _run("execute", "update t set x = x * 10 where x > 1").toString());
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void queryReadsRowsUntilEof() throws Exception
    {
        _table();
        _run("execute", "insert into t values (null)");
        String h = _run("query", "select x, 'a' || x as y from t where x <> 2 or x is null order by x nulls last").getString("h");
        assertEquals("success=true;type[]=int32;type[]=string;name[]=X;name[]=Y;", _call("op=rmeta;h=" + h + ";").toString());
        assertEquals("success=true;eof=false;value[]=1;value[]=a1;", _call("op=read;h=" + h + ";").toString());
        assertEquals("success=true;eof=false;value[]=3;value[]=a3;", _call("op=read;h=" + h + ";").toString());
        assertEquals("success=true;eof=false;value[]=<<\u00b0---->&NULL>>;value[]=<<\u00b0---->&NULL>>;", _call("op=read;h=" + h + ";").toString());
        assertEquals("success=true;eof=true;value[]=;value[]=;", _call("op=read;h=" + h + ";").toString());
        assertEquals("success=true;", _call("op=rclose;h=" + h + ";").toString());
        assertEquals("success=false;message=Invalid result set.;", _call("op=read;h=" + h + ";").toString());
    }


    /** @throws Exception On a database error. **/
    @Test
    public void rcloseClosesTheCursorAndItsStatement() throws Exception
    {
        JdbcServer server = new JdbcServer();
        server.openConnection(new DdpString("cstr=jdbc:h2:mem:;class=org.h2.Driver;uid=sa;password=;"));
        String h = server.executeQuery(new DdpString("h=" + server.createStatement(new DdpString("sql=select 1;")).getString("h") + ";")).getString("h");
        ResultSet re = server._results.get(h);
        Statement st = re.getStatement();
        assertEquals("success=true;", server.closeResultSet(new DdpString("h=" + h + ";")).toString());
        assertTrue(re.isClosed() && st.isClosed());
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void singleGivesFirstValueWithItsType() throws Exception
    {
        _open();
        _run("execute", "create table f(x float)");
        _run("execute", "insert into f values (1234567.891)");
        assertEquals("success=true;result=1234567.891;type=double;", _run("single", "select x, 1 from f").toString());
        assertEquals("success=true;result=;type=NULL;", _run("single", "select 1 where false").toString());
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void rollbackDropsAndCommitKeepsRows() throws Exception
    {
        _table();
        assertEquals("success=true;", _call("op=trstart;il=8;").toString());
        _run("execute", "insert into t values (4)");
        assertEquals("success=true;", _call("op=rollback;").toString());
        assertEquals("success=true;result=3;type=int64;", _run("single", "select count(*) from t").toString());
        assertEquals("success=true;", _call("op=trstart;il=0;").toString());
        _run("execute", "insert into t values (4)");
        assertEquals("success=true;", _call("op=commit;").toString());
        assertEquals("success=true;result=4;type=int64;", _run("single", "select count(*) from t").toString());
    }


    /** @throws Exception On a pipe error. **/
    @Test
    public void namedParametersSkipCastsAndQuotes() throws Exception
    {
        _open();
        String h = _call("op=stcreate;sql=select concat(:a, ':x', :a, 2::varchar);").getString("h");
        assertEquals("success=true;", _call("op=bind;h=" + h + ";name=a;type=string;value=y;").toString());
        assertEquals("false", _call("op=bind;h=" + h + ";name=x;type=string;value=z;").getString("success"));
        assertEquals("success=true;result=y:xy2;type=string;", _call("op=single;h=" + h + ";").toString());
    }
}

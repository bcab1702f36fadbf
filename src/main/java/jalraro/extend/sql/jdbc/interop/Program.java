package jalraro.extend.sql.jdbc.interop;

import org.jalraro.extend.namedpipes.NpStringListener;

/** This class implements the program.**/ 
class Program
{
    /** Pipe listener. **/
    protected static NpStringListener _listener;

    /** Server. **/
    protected static JdbcServer _server;

    


    /**
     * Main program method.
     * 
     * @param args Arguments.
     */
    public static void main(String[] args)
    {
        // args[0] is the pipe name and must be given.
        _server = new JdbcServer();
        _server.run(args[0]);
    }
}

// Stand-in for the maker's named pipe listener, which is not to be fetched: the listening end of a
// pipe, as the host program has it, at the Unix domain socket that NpStringConsole connects to.
package org.jalraro.extend.namedpipes;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;

/** Listening end of a pipe. **/
public class NpStringListener
{
    /** Server channel. **/
    protected ServerSocketChannel _server;



    /**
     * Listens on a pipe, removing a stale socket file first.
     * 
     * @param pipeName Pipe name.
     * @throws IOException On a failed bind.
     */
    public NpStringListener(String pipeName) throws IOException
    {
        UnixDomainSocketAddress address = NpStringConsole.address(pipeName);
        Files.deleteIfExists(address.getPath());
        _server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        _server.bind(address);
    }


    /**
     * Accepts the next client.
     * 
     * @return Console of the client.
     * @throws IOException On a failed accept.
     */
    public NpStringConsole accept() throws IOException
    {
        return new NpStringConsole(_server.accept());
    }


    /**
     * Stops listening.
     * 
     * @throws IOException On a failed close.
     */
    public void close() throws IOException
    {
        _server.close();
    }
}

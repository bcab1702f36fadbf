// Stand-in for the maker's named pipe console, which is not to be fetched: a pipe is a Unix domain
// socket at CoreFxPipe_<name> in java.io.tmpdir, where a .NET pipe of that name listens on Linux, and
// each message is one line of UTF-8 text.
package org.jalraro.extend.namedpipes;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** One connected end of a pipe, sending and receiving string messages. **/
public class NpStringConsole
{
    /** Socket channel. **/
    protected SocketChannel _channel;

    /** Line reader. **/
    protected BufferedReader _reader;

    /** Output stream. **/
    protected OutputStream _output;



    /**
     * Wraps a connected channel.
     * 
     * @param channel Connected channel.
     */
    protected NpStringConsole(SocketChannel channel)
    {
        _channel = channel;
        _reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
        _output = Channels.newOutputStream(channel);
    }


    /**
     * Gets the socket address of a pipe.
     * 
     * @param pipeName Pipe name.
     * @return Address.
     */
    static UnixDomainSocketAddress address(String pipeName)
    {
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), "CoreFxPipe_" + pipeName));
    }


    /**
     * Connects as a client to a pipe that is already listening.
     * 
     * @param pipeName Pipe name.
     * @return Console.
     */
    public static NpStringConsole createClient(String pipeName)
    {
        try
        { return new NpStringConsole(SocketChannel.open(address(pipeName))); }
        catch(IOException ex)
        { throw new UncheckedIOException(ex); }
    }


    /**
     * Sends one message.
     * 
     * @param message Message.
     * @throws IOException On a failed write.
     */
    public void send(String message) throws IOException
    {
        _output.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        _output.flush();
    }


    /**
     * Receives one message.
     * 
     * @return Message.
     * @throws IOException On a failed read or at the end of the stream.
     */
    public String receive() throws IOException
    {
        String rval = _reader.readLine();
        if(rval == null) { throw new EOFException("Pipe closed."); }
        return rval;
    }


    /**
     * Closes this end of the pipe.
     * 
     * @throws IOException On a failed close.
     */
    public void close() throws IOException
    {
        _channel.close();
    }
}

/*
 * Adapts a GameConnection to the InputStream interface by passing available, read and close to
 * static GameConnection helpers keyed by the owning connection. Single-byte reads reuse a one-byte
 * buffer and mask the byte to 0..255. The closed flag starts true, and reads throw EOFException
 * while it is set. Closing marks the stream closed and wakes threads waiting on the connection's
 * monitor.
 */
package app.poker.network;

import java.io.EOFException;
import java.io.InputStream;

class SocketInputStream extends InputStream
{

    public final int available()
    {
        return GameConnection.getPendingTotal(connection);
    }

    public final int read()
            throws EOFException
    {
        if(closed)
            throw new EOFException();
        // Any count other than 1, such as -1 at end of stream or 0, is returned unchanged instead
        // of a byte value.
        int count = GameConnection.readResponseFrom(connection, buffer, 0, 1);
        if(count == 1)
            return buffer[0] & 0xff;
        else
            return count;
    }

    public final int read(byte bytes[], int offset, int length)
            throws EOFException
    {
        if(closed)
            throw new EOFException();
        else
            return GameConnection.readResponseFrom(connection, bytes, offset, length);
    }

    public final void close()
    {
        GameConnection.closeAllFrom(connection);
        closed = true;
        // notifyAll must hold the connection's monitor; it wakes every thread blocked in wait on
        // that connection.
        synchronized(connection)
        {
            connection.notifyAll();
        }
    }

    private SocketInputStream(GameConnection owner)
    {
        connection = owner;
        buffer = new byte[1];
        // Reads throw EOFException until code with package access clears this flag.
        closed = true;
    }

    SocketInputStream(GameConnection owner, ProtocolMarker marker)
    {
        this(owner);
    }

    private final GameConnection connection;
    boolean closed;
    byte buffer[];

}

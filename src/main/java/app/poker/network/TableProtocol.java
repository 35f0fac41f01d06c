/*
 * Client side of a binary poker-table protocol built on the shared GameConnection. Each send
 * method calls ensureOpen, writes an opcode byte and its fields into an in-memory buffer, and
 * calls flushPacket, which appends a terminator, runs PacketCipher over the buffer with an 8-byte
 * key taken from the connection payload, and writes it out. Request/response sends then call
 * readUntil with the same opcode. readUntil handles every incoming message by its leading id,
 * storing results in the public seat, name and amount fields or forwarding them to PlayerState and
 * TableState. Seats cross the wire as absolute numbers and are mapped through rotation to and from
 * the player's relative view of six seats.
 */
package app.poker.network;

import com.magmic.poker.ByteUtil;
import com.magmic.poker.PlayerState;
import cards.CardSlot;
import crypto.PacketCipher;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import ui.TableState;

public class TableProtocol extends ConnectionBase
{
    private static TableProtocol instance;
    private TableState table;
    private PlayerState player;
    private GameConnection socket;
    private OutputStream output;
    private DataOutputStream out;
    private DataInputStream in;
    private ByteArrayOutputStream buffer;
    /**
     * Cipher key for flushPacket; null makes ensureOpen derive it again from the connection
     * payload.
     */
    private byte[] key;

    /**
     * Number of valid entries in the seat arrays after the last reply; set to 0 when some requests
     * fail.
     */
    public int playerCount = 0;
    /**
     * readSeat fills these at indices 0..playerCount-1, and single-result replies use index 0.
     */
    public int[] seatIds = new int[10];
    public int[] seatStates = new int[10];
    public int[] seatFlags = new int[10];
    public int[] seatBets = new int[10];
    public int[] seatStacks = new int[10];
    public int[] seatTimes = new int[10];
    /**
     * Result lists from the last list reply; their lengths come from counts sent by the server.
     */
    public String[] names;
    public int[] values;
    public long[] amounts;

    /**
     * Community cards filled in arrival order by message 15 at cardIndex; slots are created on
     * first use.
     */
    public CardSlot[] cardSlots = new CardSlot[5];
    /**
     * Two card slots for each of six relative seats, created once in the constructor and later
     * updated in place.
     */
    public CardSlot[][] slotGrid = new CardSlot[6][2];

    /**
     * Status byte from the last checkStatus; getErrorMessage turns it into text when the
     * connection status is not a listed code.
     */
    public int lastStatus;
    public int stack;
    public int seat;
    public int round;
    public int actionValue;
    public boolean ackFlag = false;

    public int cardIndex = 0;

    /**
     * Absolute seat shown as relative seat 0; used by relativeSeat and absoluteSeat, set by
     * message 13 and cleared by reply 2.
     */
    private int rotation;

    /**
     * Set by message 14 and echoed at the start of each sendIntByte body.
     */
    private int tableCode;

    /**
     * Action code from the last sendAction; reply 6 is forwarded to the table only when this is 0.
     */
    private byte lastAction = -1;

    /**
     * Binds the shared connection, player and table singletons and pre-creates the card slots that
     * later messages fill in place.
     */
    private TableProtocol()
    {
        socket = GameConnection.getInstance();
        player = PlayerState.getInstance();
        table = TableState.getInstance();

        for(int i = 0; i < 6; i++)
            for(int j = 0; j < 2; j++)
                slotGrid[i][j] = new CardSlot((byte) 0);
    }

    /**
     * Lazily creates and returns the single shared instance.
     */
    public static final TableProtocol getInstance()
    {
        if(instance == null)
        {
            instance = new TableProtocol();
        }

        return instance;
    }

    /**
     * Closes the input and raw output, ignoring close failures, then wakes a thread waiting in
     * readUntil, which sees the null input and throws EOFException.
     */
    public final void disconnect()
    {
        if(in != null)
        {
            try
            {
                in.close();
            }
            catch(IOException e)
            {}

            in = null;
        }

        if(output != null)
        {
            try
            {
                output.close();
            }
            catch(IOException e)
            {}

            output = null;
            // Drops any unsent packet bytes; out itself stays, so the next ensureOpen reuses it.
            buffer.reset();
        }

        synchronized(this)
        {
            notify();
        }
    }


    /**
     * Ensures the input, raw output, packet buffer and key exist, then clears the buffer and
     * writes header bytes 26 and 2 straight to the raw output, unencrypted, ahead of the packet
     * body. Because every call emits a header, each send calls it exactly once before writing its
     * body.
     */
    private void ensureOpen()
            throws IOException
    {
        // Dropping the key and streams here makes the code below rebuild them from the current
        // connection.
        if(!socket.isOk())
        {
            key = null;
            output = null;
            in = null;
        }

        if(in == null)
            in = new DataInputStream(socket.openInputStream());

        if(output == null)
            output = socket.openOutputStream();

        if(out == null)
        {
            buffer = new ByteArrayOutputStream(128);
            out = new DataOutputStream(buffer);
        }

        if(key == null)
        {
            key = makeKey();
        }

        // Anything written to the buffer before this point is discarded, so callers write their
        // opcode only after ensureOpen returns.
        buffer.reset();
        output.write(26);
        output.write(2);
    }


    /**
     * Discards every byte already buffered on the input without blocking on more; IOExceptions are
     * ignored.
     */
    public final synchronized void drainInput()
    {
        try
        {
            if(in != null)
                while(in.available() > 0)
                    in.read();
        }
        catch(IOException e)
        {}
    }


    /**
     * Null arguments become empty strings; all three strings go lower-cased through the
     * connection's payload request with type 2.
     */
    public final synchronized void connect(String name, String password, String payload, boolean payloadOnly)
            throws IOException
    {
        if(name == null)
            name = "";
        if(password == null)
            password = "";
        if(payload == null)
            payload = "";

        socket.sendRequestWithPayload(2, name.toLowerCase(), password.toLowerCase(), payload.toLowerCase(), payloadOnly);
    }


    /**
     * Both arguments must be non-null, since toLowerCase is called on each before the two-string
     * request.
     */
    public final synchronized void sendStrings(String name, String password)
            throws IOException
    {
        socket.sendRequest(2, name.toLowerCase(), password.toLowerCase());
    }


    /**
     * Closes and drops the data streams, forgets the key and disconnects the shared connection, so
     * the next send rebuilds them through ensureOpen.
     */
    public final synchronized void reset()
    {
        if(in != null)
        {
            try
            {
                in.close();
                in = null;
            }
            catch(IOException e)
            {}
        }

        if(out != null)
        {
            try
            {
                out.close();
                out = null;
            }
            catch(IOException e)
            {}
        }

        key = null;
        socket.disconnect();
    }


    public final synchronized void sendString(String message)
            throws IOException
    {
        socket.sendMessage(2, message.toLowerCase());
    }


    /**
     * Reply 0 fills seat 0 with a full record plus ackFlag; any failure, including a nonzero
     * status, is swallowed and sets playerCount to 0.
     */
    public final synchronized void sendName(String s) {
        try {
            ensureOpen();
            out.write(0);
            out.writeUTF(s.toLowerCase());
            flushPacket();
            readUntil(0);
        } catch(Exception e) {
            playerCount = 0;
        }
    }


    /**
     * Opcode 1 has no body; reply 1 refills playerCount full seat records.
     */
    public final synchronized void sendAck()
            throws IOException
    {
        ensureOpen();
        out.write(1);
        flushPacket();
        readUntil(1);
    }


    /**
     * Reply 30 refills only the bet, stack and time fields of each seat, leaving ids, states and
     * flags from earlier replies.
     */
    public final synchronized void sendQuit()
            throws IOException
    {
        ensureOpen();
        out.write(30);
        flushPacket();
        readUntil(30);
    }


    /**
     * Reply 2 also resets rotation to 0, so relative and absolute seats coincide afterwards.
     */
    public final synchronized void sendInt(int i)
            throws IOException
    {
        ensureOpen();
        out.write(2);
        out.writeInt(i);
        flushPacket();
        readUntil(2);
    }


    /**
     * DataOutputStream writes each boolean as one byte; reply 29 stores a returned id in
     * seatIds[0].
     */
    public final synchronized void sendSettings(int i, int j, int k, boolean firstFlag, boolean secondFlag, boolean thirdFlag)
            throws IOException
    {
        ensureOpen();
        out.write(29);
        out.writeInt(i);
        out.writeInt(j);
        out.writeInt(k);
        out.writeBoolean(firstFlag);
        out.writeBoolean(secondFlag);
        out.writeBoolean(thirdFlag);
        flushPacket();
        readUntil(29);
    }


    /**
     * Seat 0 is pre-filled with the requested values because reply 3 only sets playerCount to 1
     * and overwrites seatIds[0].
     */
    public final synchronized void sendCreateTable(String s, String s1, int i, int j, int k, boolean option)
            throws IOException
    {
        ensureOpen();
        seatBets[0] = i;
        seatStacks[0] = j;
        seatTimes[0] = k;
        seatStates[0] = 0;
        seatFlags[0] = 0;
        out.write(3);
        out.writeUTF(s.toLowerCase());
        out.writeUTF(s1.toLowerCase());
        out.writeInt(i);
        out.writeInt(j);
        out.writeInt(k);
        out.writeBoolean(option);
        flushPacket();
        readUntil(3);
    }


    /**
     * Reply 4 reads one full seat record into slot 0; a failed status sets playerCount to 0
     * instead of throwing.
     */
    public final synchronized void sendMessage(String s, String s1)
            throws IOException
    {
        ensureOpen();
        out.write(4);
        out.writeUTF(s.toLowerCase());
        out.writeUTF(s1.toLowerCase());
        flushPacket();
        readUntil(4);
    }


    /**
     * Opcode 5 with sub-code 0 carries the flag; no reply is awaited here.
     */
    public final synchronized void sendFlag(boolean value)
            throws IOException
    {
        ensureOpen();
        out.write(5);
        out.write(0);
        out.write(value ? 1 : 0);
        flushPacket();
    }


    /**
     * Sub-code 1 carries a seat converted from the player's relative numbering to the server's
     * absolute one.
     */
    public final synchronized void sendByte(int seat)
            throws IOException
    {
        ensureOpen();
        out.write(5);
        out.write(1);
        out.writeByte(absoluteSeat(seat));
        flushPacket();
    }


    /**
     * action 2 clears the pending-action flag before sending; foldMode is sent inverted, true as 0
     * and false as 1.
     */
    public final synchronized void sendAction(byte action, boolean foldMode, int raise)
            throws IOException
    {
        lastAction = action;

        if(action == 2)
            player.actionPending = false;

        ensureOpen();
        out.write(6);
        out.write(action);
        out.write(foldMode ? 0 : 1);
        out.writeInt(raise);
        flushPacket();
    }


    /**
     * write(int) sends only the low byte of j.
     */
    public final synchronized void sendSeatPair(int seat, int j)
            throws IOException
    {
        ensureOpen();
        out.write(7);
        out.write(absoluteSeat(seat));
        out.write(j);
        flushPacket();
    }


    /**
     * Body is the absolute seat, a fixed int 4096, then j and k; no reply is awaited.
     */
    public final synchronized void sendAmount(int seat, int j, int k)
            throws IOException
    {
        ensureOpen();
        out.write(32);
        out.write(absoluteSeat(seat));
        out.writeInt(4096);
        out.writeInt(j);
        out.writeInt(k);
        flushPacket();
    }


    /**
     * Reply 8 carries only a status byte.
     */
    public final synchronized void sendNamedByte(String s, byte value)
            throws IOException
    {
        ensureOpen();
        out.write(8);
        out.writeUTF(s.toLowerCase());
        out.write(value);
        flushPacket();
        readUntil(8);
    }


    /**
     * Command 1 is never sent; it only clears lastStatus locally. Other commands wait for reply 9,
     * which replaces names with the server's list.
     */
    public final synchronized void sendCommand(byte command)
            throws IOException
    {
        if(command == 1) {
            lastStatus = 0;
        } else {
            ensureOpen();
            out.write(9);
            out.write(command);
            flushPacket();
            readUntil(9);
        }
    }


    /**
     * Null or empty text sends nothing. The text is written without the lower-casing most string
     * fields get, after the current rotation byte.
     */
    public final synchronized void sendChatText(String text)
            throws IOException
    {
        if(text == null || text.length() < 1)
            return;

        ensureOpen();
        out.write(20);
        out.write(rotation);
        out.writeUTF(text);
        flushPacket();
    }


    /**
     * Prefixed by the rotation byte like chat text; no reply is awaited.
     */
    public final synchronized void sendByteInt(byte value, int i)
            throws IOException
    {
        ensureOpen();
        out.write(21);
        out.write(rotation);
        out.write(value);
        out.writeInt(i);
        flushPacket();
    }


    /**
     * Echoes tableCode from the last message 14 before the index, rotation and value bytes.
     */
    public final synchronized void sendIntByte(int i, byte value)
            throws IOException
    {
        ensureOpen();
        out.write(31);
        out.writeInt(tableCode);
        out.write(i);
        out.write(rotation);
        out.write(value);
        flushPacket();
    }


    /**
     * Reply 22 replaces names, values and amounts with one entry per server record.
     */
    public final synchronized void sendLeave()
            throws IOException
    {
        ensureOpen();
        out.write(22);
        flushPacket();
        readUntil(22);
    }


    /**
     * Two filler blocks derived from callAmount surround the body. Reply 23 puts the player's own
     * value at values[0] with a null name.
     */
    public final synchronized void sendRaise(int raise, int callAmount)
            throws IOException
    {
        ensureOpen();
        writeFiller(callAmount, true);
        out.write(23);
        out.writeInt(raise);
        out.writeInt(callAmount);
        writeFiller(callAmount, false);
        flushPacket();
        readUntil(23);
    }


    /**
     * Username and password are sent as typed; after reply 27 fills values and amounts, names
     * becomes a one-element array holding the username so the three arrays line up.
     */
    public final synchronized void sendLogin(String username, String password)
            throws IOException
    {
        ensureOpen();
        out.write(27);
        out.writeUTF(username);
        out.writeUTF(password);
        flushPacket();
        readUntil(27);
        names = new String[1];
        names[0] = username;
    }


    /**
     * Reply 28 replaces names with the list returned by the server.
     */
    public final synchronized void sendSeat(int i)
            throws IOException
    {
        ensureOpen();
        out.write(28);
        out.writeInt(i);
        flushPacket();
        readUntil(28);
    }


    /**
     * Filler lengths use only the low 32 bits of amount, while the body carries the full long.
     */
    public final synchronized void sendBetAmount(long amount)
            throws IOException
    {
        ensureOpen();
        writeFiller((int) amount, true);
        out.write(24);
        out.writeLong(amount);
        writeFiller((int) amount, false);
        flushPacket();
        readUntil(24);
    }


    // Writes a filler block whose length is derived from the nibbles of the amount.
    private void writeFiller(int amount, boolean lowNibbles)
            throws IOException
    {
        int count = 0;

        // Each of the three terms is masked to one nibble, so count stays within 0..45 even for
        // negative amounts. Example: amount 0x1234 gives 4 + 2 + 0 = 6 for the low pass and 3 + 1
        // + 0 = 4 for the high pass.
        if(lowNibbles)
            count = (amount & 0xf) + (amount >> 8 & 0xf) + (amount >> 16 & 0xf);
        else
            count = ((amount & 0xf0) >> 4) + ((amount >> 8 & 0xf0) >> 4) + ((amount >> 16 & 0xf0) >> 4);
        // A block is marker byte 33, the length byte, then that many bytes from
        // ByteUtil.nextByte(255).
        out.write(33);
        out.write(count);
        for(int i = 0; i < count; i++)
            out.write(ByteUtil.nextByte(255));
    }


    /**
     * Appends terminator 19, runs the cipher over the whole buffer, writes it after the header
     * ensureOpen sent, and clears the buffer for the next packet.
     */
    private synchronized void flushPacket()
            throws IOException
    {
        out.write(19);
        out.flush();
        byte[] data = buffer.toByteArray();
        // The cipher covers the opcode, body and terminator together, using the key current at
        // flush time.
        PacketCipher.apply(key, data, 0, data.length);
        output.write(data);
        output.flush();
        buffer.reset();
    }


    // Processes incoming server messages until the one with the given id arrives.
    public final synchronized void readUntil(int id)
            throws IOException
    {
        // Starting at -1, which no caller passes, makes the loop read at least one message.
        int c = -1;
        while(c != id)
        {
            // With nothing buffered, the thread releases this monitor and waits until about the
            // connection's expiry or a notify from disconnect; the wait is skipped when less than
            // a second remains.
            if(in.available() < 1)
            {
                if(System.currentTimeMillis() + 1000L < socket.expiry)
                    try
                {
                    wait(socket.expiry - System.currentTimeMillis());
                }
                catch(InterruptedException e)
                {}
                // If input still exists, a packet holding only a header and terminator is sent; a
                // null input means disconnect ran, so waiting ends with EOFException.
                if(in != null)
                {
                    ensureOpen();
                    flushPacket();
                }
                else
                    throw new EOFException();
            }
            // Messages carry no length, so each case must consume exactly its own fields; ids
            // without a case read nothing further.
            c = in.read();
            switch(c)
            {
                case -1:
                    throw new EOFException();
                // A nonzero status throws out of readUntil here; replies 1 and 4 instead catch it
                // and set playerCount to 0.
                case 0:
                    checkStatus();
                    readSeat(0, true);
                    ackFlag = in.readBoolean();
                    playerCount = 1;
                    break;
                case 1:
                    try
                    {
                        checkStatus();
                        playerCount = in.read();
                        for(int j = 0; j < playerCount; j++)
                            readSeat(j, true);

                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        playerCount = 0;
                    }
                    break;
                case 2:
                    checkStatus();
                    rotation = 0;
                    break;
                case 3:
                    checkStatus();
                    playerCount = 1;
                    seatIds[0] = in.readInt();
                    break;
                case 4:
                    try
                    {
                        checkStatus();
                        playerCount = 1;
                        readSeat(0, true);
                    }
                    catch(IOException e)
                    {
                        playerCount = 0;
                    }
                    break;
                case 5:
                    // Only sub-code 1 carries a seat byte.
                    if(in.readByte() == 1)
                    {
                        player.onSeatChosen(relativeSeat(in.read()));
                    }
                    break;
                case 6:
                    checkStatus();
                    actionValue = in.read();
                    if(lastAction == 0)
                        table.onActionResult(actionValue);
                    break;
                case 8:
                    checkStatus();
                    break;
                case 9:
                    checkStatus();
                    int nameCount = in.readInt();
                    names = new String[nameCount];
                    for(int j = 0; j < nameCount; j++)
                        names[j] = in.readUTF();
                    break;
                case 11:
                    player.seatChanged(relativeSeat(in.read()));
                    break;
                case 12:
                    int playerSeat = relativeSeat(in.read());
                    String playerName = in.readUTF();
                    int chips = in.readInt();
                    int state = in.read();
                    boolean joined = in.readBoolean();
                    player.updatePlayer(playerSeat, playerName, chips, state, joined);
                    break;
                case 13:
                    updateSeat(in.read());
                    break;
                // Starts a hand: resets the card index, stores tableCode and the hand seat, reads
                // two card bytes for relative seat 0 and clears the other five seats' slots.
                case 14:
                    cardIndex = 0;
                    tableCode = in.readInt();
                    player.handSeat = relativeSeat(in.read());
                    for(int i = 0; i < 6; i++)
                        for(int j = 0; j < 2; j++)
                            slotGrid[i][j].set(i == 0 ? in.readByte() : 0);

                    break;
                case 15:
                    // cardSlots has five entries, so message 14 must reset cardIndex before a
                    // sixth card arrives.
                    if(cardSlots[cardIndex] == null)
                        cardSlots[cardIndex] = new CardSlot((byte) 0);
                    cardSlots[cardIndex].set(in.readByte());
                    cardIndex++;
                    break;
                case 16:
                    player.actionPending = false;
                    player.handleError(null);
                    break;
                case 17:
                    // Each entry is a seat and two card bytes; the player's seatCards are pointed
                    // at the same slot objects, so later set calls on slotGrid show there too.
                    for(int count = in.read(); count > 0; count--)
                    {
                        int pos = relativeSeat(in.read());
                        slotGrid[pos][0].set(in.readByte());
                        slotGrid[pos][1].set(in.readByte());
                        player.seatCards[pos][0] = slotGrid[pos][0];
                        player.seatCards[pos][1] = slotGrid[pos][1];
                    }

                    break;
                case 18:
                    player.actionPending = true;
                    player.actionOption = in.readBoolean();
                    break;
                case 20:
                    // Java evaluates arguments left to right, so the seat byte is read before the
                    // text.
                    table.onChatMessage(relativeSeat(in.read()), in.readUTF());
                    break;
                case 21:
                    seat = relativeSeat(in.read());
                    round = in.read();
                    stack = in.readInt();
                    break;
                case 22:
                    // amounts are read as ints and widened, unlike reply 24, which reads longs.
                    int entryCount = in.read();
                    names = new String[entryCount];
                    values = new int[entryCount];
                    amounts = new long[entryCount];
                    for(int j = 0; j < entryCount; j++)
                    {
                        names[j] = in.readUTF();
                        values[j] = in.readInt();
                        amounts[j] = in.readInt();
                    }

                    break;
                case 23:
                    checkStatus();
                    int ownValue = in.readInt();
                    int valueCount = in.read();
                    // Index 0 is reserved for the player's own value, so a count of 2 yields three
                    // entries with server entries at 1 and 2.
                    names = new String[valueCount + 1];
                    values = new int[valueCount + 1];
                    names[0] = null;
                    values[0] = ownValue;
                    for(int j = 1; j <= valueCount; j++)
                    {
                        names[j] = in.readUTF();
                        values[j] = in.readInt();
                    }

                    break;
                case 24:
                    // Same layout as reply 23 but without a status byte and with long amounts.
                    int ownAmount = in.readInt();
                    int amountCount = in.read();
                    names = new String[amountCount + 1];
                    amounts = new long[amountCount + 1];
                    names[0] = null;
                    amounts[0] = ownAmount;
                    for(int j = 1; j <= amountCount; j++)
                    {
                        names[j] = in.readUTF();
                        amounts[j] = in.readLong();
                    }

                    break;
                case 25:
                    // Six ints are read and discarded to keep the stream aligned with the next
                    // message.
                    for(int j = 0; j < 6; j++)
                        in.readInt();

                    break;
                case 27:
                    checkStatus();
                    values = new int[1];
                    amounts = new long[1];
                    values[0] = in.readInt();
                    amounts[0] = in.readInt();
                    break;
                case 28:
                    int seatedCount = in.read();
                    names = new String[seatedCount];
                    for(int j = 0; j < seatedCount; j++)
                        names[j] = in.readUTF();

                    break;
                case 29:
                    checkStatus();
                    seatIds[0] = in.readInt();
                    break;
                case 30:
                    checkStatus();
                    playerCount = in.read();
                    for(int j = 0; j < playerCount; j++)
                        readSeat(j, false);
                    break;
                case 32:
                    try
                    {
                        // Any failure while reading or handing over the avatar is ignored and the
                        // loop goes on.
                        int pos = relativeSeat(in.read());
                        int size = in.readInt();
                        byte[] avatar = new byte[size];
                        in.read(avatar);
                        table.onAvatarData(pos, size, avatar);
                    } 
                    catch(Exception e){}
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Reads the status byte that begins most replies; any nonzero value, including -1 at end of
     * stream, throws an IOException without a message.
     */
    private void checkStatus()
            throws IOException
    {
        lastStatus = in.read();
        if(lastStatus != 0)
            throw new IOException();
    }


    /**
     * Moves rotation to the new absolute seat and passes the shift modulo 6 to the player;
     * rotation 4 and seat 1 give 1 - 4 + 6 = 3. An unchanged seat passes 0.
     */
    private void updateSeat(int i)
    {
        int j = 0;
        if(i != rotation)
        {
            j = i - rotation;
            if(j < 0)
                j += 6;
            rotation = i;
        }
        player.rotateSeats(j);
    }


    /**
     * Inputs 0..5 map to 0..5; with rotation 2, absolute 1 becomes 1 - 2 + 6 = 5.
     */
    private int relativeSeat(int absoluteSeat)
    {
        int i = absoluteSeat - rotation;
        if(i < 0)
            i += 6;
        return i;
    }


    /**
     * Inverse of relativeSeat; with rotation 2, relative 5 becomes 7 - 6 = 1.
     */
    private int absoluteSeat(int relativeSeat)
    {
        int i = relativeSeat + rotation;
        if(i >= 6)
            i -= 6;
        return i;
    }


    /**
     * Full records put id, state and flags before the bet, stack and time ints; short records
     * carry only the three ints.
     */
    private void readSeat(int i, boolean full)
            throws IOException
    {
        if(full)
        {
            seatIds[i] = in.readInt();
            seatStates[i] = in.read();
            seatFlags[i] = in.read();
        }
        seatBets[i] = in.readInt();
        seatStacks[i] = in.readInt();
        seatTimes[i] = in.readInt();
    }


    /**
     * Copies the eight payload bytes just before the last one; a 20-byte payload gives bytes
     * 11..18. A payload under 9 bytes makes arraycopy throw, and with no payload the array is
     * returned unfilled.
     */
    private byte[] makeKey()
    {
        byte[] key = new byte[8];
        String payload = socket.getPayload();
        if(payload != null)
        {
            byte[] raw = payload.getBytes();
            System.arraycopy(raw, raw.length - 9, key, 0, 8);
        }
        return key;
    }


    /**
     * A listed connection status wins; any other, 0 and 2 included, lets lastStatus choose, and
     * unknown values of both get the generic connection message.
     */
    public final String getErrorMessage()
    {
        switch(socket.status)
        {
            case 1:
                return "Username Override";

            case 3:
                return "Invalid name";

            case 4:
                return "Invalid name/password combination";

            case 5:
                return "Name already in use";

            case 6:
                return "Unable to connect to the server, please try again";

            case 7:
                return "Not logged in";

            case 8:
                return "Invalid Email";

            default:
                switch( lastStatus )
                {
                case 1:
                    return "Request Not Possible";
                case 2:
                    return "Invalid name/password combination";
                case 3:
                    return "Name already in use";
                case 4:
                    return "You are banned from the table";
                case 5:
                    return "The tournament has ended";
                default:
                    return "Unable to connect to the server, please try again";
                }
        }
    }
}

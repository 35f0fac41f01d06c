/*
 * Client for a request/response game protocol carried over HTTP POST, kept as one shared instance.
 * Every exchange has three steps: openConnection writes a common header, the caller writes its own
 * body, and finishRequest sends it and parses the reply into payload, ok, status and expiry.
 * Replies of type 3 carry stream data; finishRequest parks their input and connection in a
 * five-slot ring at writeIndex. readResponse drains that ring from readIndex, and when no slot is
 * filled it polls with empty id-3 requests through waitForData. ConnectionStream and the response
 * stream reach the private methods through the static package-level accessors.
 */
package app.poker.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class GameConnection extends ConnectionBase {

	private String url;
	private static GameConnection instance;
	private HttpConnection connection;
	private DataOutputStream output;

	//DataInputStreams are wrapped around the Connections 
	private DataInputStream[] inputStreams;
	private HttpConnection[] connections;
	//bytes left to read from each stream
	private int[] available;
	/**
	 * Positions in the five-slot ring: finishRequest fills at writeIndex and readResponse empties
	 * at readIndex, and each wraps from 4 back to 0.
	 */
	private int writeIndex, readIndex;
	private ConnectionStream requestStream;
	private SocketInputStream responseStream;
	private boolean ok;
	private String firstParam;
	private String secondParam;
	private boolean payloadOnly;
	private int requestId;
	private String payload;
	/**
	 * Written into every request header and incremented after each use, so it goes from 127 to
	 * -128 as a byte.
	 */
	private byte sequence;
	/**
	 * Absolute time in milliseconds until which waitForData sleeps before it polls. finishRequest
	 * sets it from the relative value in each successful reply, and zero or less turns the wait
	 * off.
	 */
	public long expiry;
	/**
	 * Failure code of the last exchange: -1 while a request is in progress or after it succeeds,
	 * the server's value for a type-4 reply, 6 or 9 for transport or security failures, and 7 when
	 * no login data is stored.
	 */
	public int status;
	
	

	/**
	 * Created on the first call; each later call returns the same object.
	 */
	public static final GameConnection getInstance() {
		if (instance == null) {
			instance = new GameConnection();
		}
		return instance;
	}

	private GameConnection() {
		inputStreams = new DataInputStream[5];
		connections = new HttpConnection[5];
		available = new int[5];
		writeIndex = 0;
		readIndex = 0;
		ok = false;
		payload = null;
		sequence = 0;
		setUrl("http://gameserver.example/gameserver/gateway");
	}

	public final void setUrl(String s) {
		if (s != null) {
			url = s;
		}
	}

	public final String getFirstParam() {
		return firstParam;
	}

	public final String getSecondParam() {
		return secondParam;
	}

	public final boolean isOk() {
		return ok;
	}

	public final String getPayload() {
		return payload;
	}

	/**
	 * Login-style exchange with header id 2. A reply of type 1 or 2 stores the payload and sets
	 * ok, which ensureConnected relies on. The parameters are kept so the same request can be sent
	 * again if ok is lost.
	 */
	public final synchronized void sendRequest(int requestId, String firstParam, String secondParam) throws IOException {
		this.requestId = requestId;
		this.firstParam = firstParam;
		this.secondParam = secondParam;

		openConnection((byte) 2);
		output.writeInt(871);
		output.writeInt(55);
		output.writeInt(requestId);
		output.writeInt(1931967972);
		output.writeUTF(this.firstParam);
		output.writeUTF(this.secondParam);
		finishRequest();
	}

	/**
	 * Frees all parked response slots and any open request, then clears the stored login data.
	 * After this, ensureConnected throws with status 7 until a send method is called again.
	 */
	public final synchronized void disconnect() {
		closeAll();

		if (connection != null) {
			try {
				connection.close();
			} catch (IOException exc) {
			}
			connection = null;
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException exc) {
			}
			output = null;
		}

		firstParam = null;
		secondParam = null;
		payloadOnly = false;
		payload = null;
		ok = false;
	}

	/**
	 * Close errors are ignored because each slot is emptied either way; resetting both indices
	 * returns the ring to its start.
	 */
	private void closeAll() {
		for (int i = 0; i < 5; i++) {
			available[i] = 0;
			if (inputStreams[i] != null) {
				try {
					inputStreams[i].close();
				} catch (IOException exc) {
				}
				inputStreams[i] = null;
			}
			if (connections[i] != null) {
				try {
					connections[i].close();
				} catch (IOException exc) {
				}
				connections[i] = null;
			}
		}

		readIndex = 0;
		writeIndex = 0;
	}

	/**
	 * Uses the same header fields as sendRequest, but with id 1 and a flag byte. With payloadOnly
	 * set, only the flag is sent, and the flag is stored so ensureConnected repeats this form.
	 */
	public final synchronized void sendRequestWithPayload(int requestId, String firstParam, String secondParam,
			String payload, boolean payloadOnly) throws IOException {
		this.payloadOnly = payloadOnly;

		this.requestId = requestId;
		this.firstParam = firstParam;
		this.secondParam = secondParam;
		openConnection((byte) 1);
		output.writeInt(871);
		output.writeInt(55); 
		output.writeInt(requestId);
		output.writeInt(1931967972);
		output.writeByte(payloadOnly ? 1 : 0);
		if (!payloadOnly) {
			output.writeUTF(this.firstParam);
			output.writeUTF(this.secondParam);
			output.writeUTF(payload == null ? "" : payload);
		}
		finishRequest();
	}

	/**
	 * The request id in the header comes from the field set by the last send method, which
	 * openConnection writes for id 5; the requestId parameter is not read.
	 */
	public final synchronized void sendMessage(int requestId, String message) throws IOException {
		openConnection((byte) 5);
		output.writeInt(1931967972);
		output.writeUTF(message == null ? "" : message);
		finishRequest();
	}

	/**
	 * Needs a logged-in state and repeats the stored request if there is none. One response stream
	 * is reused across calls and reopened by clearing its closed flag, which readResponse checks
	 * to end blocking reads.
	 */
	public final InputStream openInputStream() throws IOException {
		ensureConnected();
		if (responseStream == null) {
			responseStream = new SocketInputStream(this, null);
		}
		responseStream.closed = false;
		return responseStream;
	}

	public final OutputStream openOutputStream() throws IOException {
		ensureConnected();

		if (requestStream == null) {
			requestStream = new ConnectionStream(this);
		}
		requestStream.closed = false;

		return requestStream;
	}

	/**
	 * Sends buffered output as an id-3 request: a length, then the bytes. The reply may carry
	 * response data of its own, which finishRequest parks in the ring.
	 */
	private synchronized void sendBytes(byte[] bytes, int index, int length) throws IOException {
		ensureConnected();
		openConnection((byte) 3);
		output.writeInt(1931967972);
		output.writeInt(length);
		if (length > 0) {
			output.write(bytes, index,length);
		}
		finishRequest();
	}

	/**
	 * Adds only positive counts, giving the number of bytes that can be read without another round
	 * trip.
	 */
	private synchronized int availableBytes() {
		int total = 0;
		for (int i = 0; i < 5; i++) {
			if (available[i] > 0) {
				total += available[i];
			}
		}
		return total;
	}

	/**
	 * Blocks until exactly length bytes are copied, moving through the slots in ring order.
	 * Example: asking for 10 bytes with 6 left in slot 0 and 20 in slot 1 reads 6, releases slot 0
	 * and moves readIndex to 1, then reads 4 from slot 1, leaving 16.
	 */
	private synchronized int readResponse(byte[] bytes, int offset, int length) {
		try {
			int total = 0;

			while (length > 0) {
				while (inputStreams[readIndex] == null) {
					// A closed response stream turns an empty slot into end of stream instead of
					// another poll.
					if (responseStream.closed) {
						throw new EOFException(); //Disconnected.
					}
					waitForData();
				}
				int count = inputStreams[readIndex].read(bytes, offset, length);

				if (count > 0) {
					offset += count;
					length -= count;

					available[readIndex] -= count;
					total += count;
				}
				// Once a slot's announced count is used up, its stream and connection are released
				// so finishRequest can fill that slot again.
				if (available[readIndex] < 1) {
					try {
						inputStreams[readIndex].close();
					} catch (IOException exc) {
					}
					inputStreams[readIndex] = null;

					if (connections[readIndex] != null) {
						try {
							connections[readIndex].close();
						} catch (IOException exc) {
						}
						connections[readIndex] = null;
					}

					if (++readIndex == 5) {
						readIndex = 0;
					}
				}
			}

			return total;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The wait releases the monitor, so notifyAll in finishRequest can wake this thread before
	 * expiry.
	 */
	private synchronized void waitForData() throws IOException {

		if (expiry > 0) {
			long milliseconds = System.currentTimeMillis();
			if (expiry > milliseconds) {
				try {
					wait(expiry - milliseconds);
				} catch (InterruptedException ie) {
				}
			}
		}
		// If nothing arrived, an id-3 request with zero length polls the server; a type-3 reply to
		// it fills the slot at writeIndex.
		if (inputStreams[readIndex] == null && !responseStream.closed) {
			ensureConnected();

			openConnection((byte) 3);

			output.writeInt(0);
			finishRequest();
		}
	}

	/**
	 * Any previous connection is closed first because each request uses its own HTTP connection.
	 * The header holds a version string, a constant byte, the kind byte id, then the sequence
	 * byte.
	 */
	private synchronized void openConnection(byte id) {
		try {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException exc) {
				}
				connection = null;
			}
			
			//opens a connection to a resource "url"
			//
			// mode: Connector.READ_WRITE + timeouts: true
			// timeouts: should timeout checks be made if the implementation supports them?
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			output = connection.openDataOutputStream();
			output.writeUTF("2.1");
			output.write(1);
			output.write(id);
			
			//writes sequence byte
			output.write(sequence++);
			// Kinds 3 and 5 also carry the payload string from the last type 1 or 2 reply and the
			// stored requestId.
			if (id == 3 || id == 5) {
				output.writeUTF(payload == null ? "" : payload);
				output.writeInt(requestId);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Ends the body with byte 5, sends it and reads the HTTP response code. Transport failures
	 * become code 6 and security refusals code 9, so both land in the non-200 branch.
	 */
	private synchronized void finishRequest() {
		try {
			boolean failed = false;
			status = -1;
			int responseCode = -1;
			try {
				output.write(5);
				output.flush();
				output.close();
				output = null;

				responseCode = connection.getResponseCode();
			} catch (IOException ex) {
				responseCode = 6;
			} catch (SecurityException exSec) {
				responseCode = 9;
			}

			//HTTP_OK is 200 
			if (responseCode == HttpConnection.HTTP_OK) {
				DataInputStream input = connection.openDataInputStream();
				// The first reply field is a relative delay, turned into an absolute time when it
				// is positive.
				expiry = readInt(input);
				if (expiry > 0) {
					expiry += System.currentTimeMillis();
				}
				int type;
				// Type 2 falls through to type 1: both carry a payload and mark the exchange
				// successful. Type 4 carries an error status and one extra byte, and makes this
				// method throw.
				switch (type = input.read()) {
				case 2:

				case 1:
					payload = input.readUTF();
					ok = true;
					break;
				case 4:
					status = readInt(input);
					input.readByte(); //Ignored
					ok = false;
					failed = true;
					break;
				}

				// Type 3 carries stream data: a byte count follows, and the open input and its
				// connection are parked in the next ring slot. If that slot is still in use, or
				// the count is zero or less, both are closed without reading.
				if (type == 3) {
					if (inputStreams[writeIndex] == null) {
						available[writeIndex] = readInt(input);
						if (available[writeIndex] > 0) {
							inputStreams[writeIndex] = input;
							connections[writeIndex++] = connection;
							if (writeIndex == 5) {
								writeIndex = 0;
							}
							// Wakes readers that are sleeping in waitForData.
							notifyAll();
						} else {
							input.close();
							try {
								connection.close();
							} catch (IOException exc) {
							}
						}
					}
					else {
						input.close();
						try {
							connection.close();
						} catch (IOException exc) {
						}
					}
				} else {
					input.close();
					try {
						connection.close();
					} catch (IOException exc) {
					}
				}
			} else {
				try {
					connection.close();
				} catch (IOException exc) {
				}
				status = responseCode == 9 ? 9 : 6;
				failed = true;
			}

			// The connection is now either parked in a slot or closed, so the field is cleared.
			// The IOException thrown below passes through the catch unchanged via rethrow.
			connection = null;
			if (failed) {
				throw new IOException();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Builds an int from four bytes in big-endian order; for example, bytes 0, 0, 1, 44 give 300.
	 */
	private int readInt(InputStream in) throws IOException {
		return ((in.read() & 255) << 24) | ((in.read() & 255) << 16) | ((in.read() & 255) << 8) | (in.read() & 255);
	}

	/**
	 * When ok is false, repeats the last login: the payload-only form, or sendRequest with the
	 * stored parameters. If neither is available it fails with status 7.
	 */
	private synchronized void ensureConnected() throws IOException {
		if (!ok) {
			if (firstParam == null || secondParam == null || payloadOnly) {
				if (!payloadOnly) {
					status = 7;
					throw new IOException();
				}
				sendRequestWithPayload(requestId, "", "", "", true);
			} else {
				sendRequest(requestId, firstParam, secondParam);
			}
		}
	}

	/**
	 * Saves the login so readState can restore it. requestId is packed into the low 16 bits with
	 * bit 16 set as a marker; for example, requestId 300 is written as 65836.
	 */
	public final synchronized void writeState(DataOutputStream os) throws IOException {
		os.writeBoolean(ok);
		if (ok) {
			os.writeUTF(firstParam);
			os.writeUTF(secondParam);
			os.writeUTF(payload);
		}
		os.writeInt((requestId & 65535) | 65536);
		if (ok) {
			os.writeBoolean(payloadOnly);
		}
	}

	/**
	 * Must read fields in the order writeState wrote them. Example: 65836 splits into marker 1 and
	 * id 300. A marker of zero means no payloadOnly flag follows, so the flag becomes false.
	 */
	public final synchronized void readState(DataInputStream is) throws IOException {
		ok = is.readBoolean();
		if (ok) {
			firstParam = is.readUTF();
			secondParam = is.readUTF();
			payload = is.readUTF();
		}

		requestId = readInt(is);
		int key = (requestId >> 16) & 65535;
		requestId = requestId & 65535;
		if (key == 0) {
			payloadOnly = false;
		} else if (ok) {
			payloadOnly = is.readBoolean();
		}
	}

	/**
	 * Package-level bridges that let ConnectionStream and the response stream reach private
	 * members.
	 */
	static final void sendBytesTo(GameConnection connection, byte[] bytes, int index, int length) throws IOException {
		connection.sendBytes(bytes, index, length);
	}

	static final DataOutputStream getOutput(GameConnection connection) {
		return connection.output;
	}

	static final DataOutputStream setOutput(GameConnection connection, DataOutputStream output) {
		return connection.output = output;
	}

	static final int getPendingTotal(GameConnection connection) {
		return connection.availableBytes();
	}

	static final int readResponseFrom(GameConnection connection, byte[] bytes, int index, int length) {
		return connection.readResponse(bytes, index, length);

	}

	static final void closeAllFrom(GameConnection connection) {
		connection.closeAll();
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable propagates unchanged. Callers write
		// throw rethrow(...) so the compiler treats that branch as ending there.
		throw (T) thrown;
	}
}

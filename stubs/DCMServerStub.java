/*
 * A stand-in for the search server, not part of the library.
 * It speaks the wire format that DCMClient uses and computes plain replies from each request.
 * usage: java stubs/DCMServerStub.java PORT
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DCMServerStub implements Runnable
{
	public static void main(String[] args) throws IOException {
		DCMServerStub stub = new DCMServerStub(Integer.parseInt(args[0]));
		System.out.println("DCMServerStub: listening on port " + stub.GetPort());
		stub.run();
	}

	public DCMServerStub(int port) throws IOException {
		m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int GetPort() {
		return m_server.getLocalPort();
	}

	public void run() {
		for (;;) {
			try (Socket socket = m_server.accept()) {
				Serve(socket);
			} catch (IOException e) {
				System.out.println("DCMServerStub: " + e);
			}
		}
	}

	/*
	 * one request per connection
	 */
	private void Serve(Socket socket) throws IOException {
		DataInputStream ins = new DataInputStream(socket.getInputStream());

		int packet_size = ins.readInt();
		if (ins.readInt() != (packet_size ^ g_xor_key)) {
			System.out.println("wrong magic number, connection closed");
			return;
		}
		int code = ins.readInt();
		ins.readInt();		// extension id (not used)

		byte body[] = new byte[packet_size - 16];
		ins.readFully(body);
		ByteBuffer req = ByteBuffer.wrap(body);

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream outs = new DataOutputStream(reply);
		String error = null;

		if (code == REQUEST_PING) {
			System.out.println("ping");
			outs.writeBytes("PONG\0");
		} else if (code == REQUEST_EXEC) {
			int page_no = req.getInt();
			int page_size = req.getInt();
			String statement = ReadString(req);
			System.out.println("exec: statement=" + statement + " timeout=" + ReadString(req)
				+ " random_sql_id=" + ReadString(req) + " page_no=" + page_no + " page_size=" + page_size);
			if (statement.isEmpty()) {
				error = "empty statement";
			} else {
				outs.writeInt(++m_last_exec_no);
				outs.writeInt(1);		// f_eop: one page only
				outs.write(("exec " + m_last_exec_no + ": " + statement + " (page_no=" + page_no + ", page_size=" + page_size + ")\0").getBytes());
			}
		} else if (code == REQUEST_EXTRACT_KEYWORD) {
			req.getInt();		// stem2nd (not used)
			req.getInt();		// word_order (not used)
			System.out.println("extract keyword: " + req.getInt() + " characters");
			// split at ASCII white space and punctuation; other bytes are never decoded
			boolean in_word = false;
			for (byte b; req.hasRemaining() && (b = req.get()) != 0; ) {
				if (b >= 0 && (Character.isWhitespace(b) || IsPunctuation(b))) {
					in_word = false;
					continue;
				}
				if (!in_word && reply.size() > 0)
					outs.write(' ');
				in_word = true;
				outs.write(b);
			}
			outs.write(0);
		} else if (code == REQUEST_LAST_EXEC_STATUS) {
			int exec_no = req.getInt();
			System.out.println("last exec status: exec_no=" + exec_no);
			if (exec_no < 1 || exec_no > m_last_exec_no) {
				error = "unknown exec_no " + exec_no;
			} else {
				outs.writeInt(0);
				outs.write(0);
			}
		} else if (code == REQUEST_RELOAD) {
			System.out.println("reload: options=" + ReadString(req));
			outs.writeBytes("OK\0");
		} else {
			System.out.println("unknown request code " + code);
			error = "unknown request code " + code;
		}

		byte data[] = error == null ? reply.toByteArray() : error.getBytes();
		DataOutputStream sock = new DataOutputStream(socket.getOutputStream());
		sock.writeInt(16 + data.length);
		sock.writeInt((16 + data.length) ^ g_xor_key);
		sock.writeInt(error == null ? 0 : -1);
		sock.writeInt(0);
		sock.write(data);
		sock.flush();
	}

	private static String ReadString(ByteBuffer req) {
		int start = req.position();
		while (req.hasRemaining() && req.get() != 0);
		return new String(req.array(), start, Math.max(0, req.position() - start - 1));
	}

	private static boolean IsPunctuation(byte b) {
		return (b > ' ' && b < '0') || (b > '9' && b < 'A') || (b > 'Z' && b < 'a') || (b > 'z' && b < 127);
	}

	private final ServerSocket m_server;
	private int m_last_exec_no = 0;						// exec_no given out last

	private static final int g_xor_key = 0xA9CD1981;		// packet magic number

	private static final int REQUEST_PING = 2;
	private static final int REQUEST_EXEC = 7;
	private static final int REQUEST_EXTRACT_KEYWORD = 17;
	private static final int REQUEST_LAST_EXEC_STATUS = 18;
	private static final int REQUEST_RELOAD = 22;
}

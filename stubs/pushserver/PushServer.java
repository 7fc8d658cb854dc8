// Stand-in for the push server LJShellService keeps its connection to (a server that can't be had).
// Frames: 4-byte big-endian length, message name, 0, JSON, 0. It answers User.Login, pushes what it is given
// and prints every message it receives. Run: java stubs/pushserver/PushServer.java PORT TOKEN
// then type one Push.Notification JSON a line, or "close" to send Net.Close.
package pushserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PushServer
{
	private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final ServerSocket m_server;
	private final String m_strToken;
	private final List<Socket> m_listLogined = new ArrayList<Socket>();
	private final List<String> m_listReceived = new ArrayList<String>();

	/** Listens on 127.0.0.1:nPort (0: a free port) and accepts logins with strToken. */
	public PushServer(int nPort, String strToken) throws IOException
	{
		m_server = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
		m_strToken = strToken;
		startDaemon(this::acceptClients);
	}

	public int getPort()
	{
		return m_server.getLocalPort();
	}

	/** Every message received so far: its name, then a space and its JSON when it has one. */
	public synchronized List<String> received()
	{
		return new ArrayList<String>(m_listReceived);
	}

	/** Sends a Push.Notification with this JSON to every logged-in client; answers how many got it. */
	public int push(String strJson)
	{
		return sendToLogined(frame("Push.Notification", strJson));
	}

	/** Sends Net.Close to every logged-in client. */
	public int sendClose()
	{
		return sendToLogined(frame("Net.Close", "{}"));
	}

	public static byte[] frame(String strName, String strJson)
	{
		byte[] name = strName.getBytes(UTF_8);
		byte[] json = strJson.getBytes(UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(4 + name.length + json.length + 2);
		buf.putInt(name.length + json.length + 2).put(name).put((byte) 0).put(json).put((byte) 0);
		return buf.array();
	}

	/** Writes these bytes as they are to every logged-in client; answers how many got them. */
	public synchronized int sendToLogined(byte[] data)
	{
		int cn = 0;
		for (Socket client : new ArrayList<Socket>(m_listLogined))
		{
			try
			{
				client.getOutputStream().write(data);
				++cn;
			}
			catch (IOException e)
			{
				m_listLogined.remove(client);
			}
		}
		return cn;
	}

	public synchronized void close() throws IOException
	{
		m_server.close();
		for (Socket client : m_listLogined)
			client.close();
	}

	private static void startDaemon(Runnable r)
	{
		Thread thread = new Thread(r, "PushServer");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptClients()
	{
		try
		{
			while (true)
			{
				Socket client = m_server.accept();
				startDaemon(() -> serve(client));
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	private void serve(Socket client)
	{
		try (Socket s = client)
		{
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true)
			{
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				int nNameLen = 0;
				while (nNameLen < body.length && body[nNameLen] != 0)
					++nNameLen;
				String strName = new String(body, 0, nNameLen, UTF_8);
				String strJson = nNameLen + 2 < body.length ? new String(body, nNameLen + 1, body.length - nNameLen - 2, UTF_8) : "";
				String strMsg = strJson.isEmpty() ? strName : strName + " " + strJson;
				System.out.println("received: " + strMsg);
				synchronized (this)
				{
					m_listReceived.add(strMsg);
					if (strName.equals("User.Login"))
					{
						Matcher m = TOKEN.matcher(strJson);
						boolean bOk = m.find() && m.group(1).replaceAll("\\\\(.)", "$1").equals(m_strToken);
						client.getOutputStream().write(frame("User.LoginAckS", "{\"result\":" + (bOk ? 0 : 10101) + "}"));
						if (bOk)
							m_listLogined.add(client);
					}
				}
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
		synchronized (this)
		{
			m_listLogined.remove(client);
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("usage: java stubs/pushserver/PushServer.java PORT TOKEN");
			System.exit(2);
		}
		PushServer server = new PushServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("push server on 127.0.0.1:" + server.getPort() + ", token " + args[1]
				+ ". Type a Push.Notification JSON a line, or close:");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = stdin.readLine()) != null; )
		{
			line = line.trim();
			if (line.isEmpty())
				continue;
			int cn = line.equals("close") ? server.sendClose() : server.push(line);
			System.out.println("sent to " + cn + " logged-in client(s)");
		}
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of the jobs of User, on the ports of User.main : run one after another, each user closes its two threads
 */
public class UserTest
{
	/**
	 * The real streams, put back after each test.
	 */
	private final InputStream           console     = System.in;
	private final PrintStream           screen      = System.out;
	private final ByteArrayOutputStream printed     = new ByteArrayOutputStream();

	@Before
	public void capture()
	{
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restore()
	{
		System.setIn(console);
		System.setOut(screen);
	}

	/**
	 * System.in as a terminal gives it : one typed line per read
	 */
	private static InputStream typed(String... lines)
	{
		// Each read returns at most the rest of one line. A Scanner that buffers ahead therefore
		// takes one line at a time and leaves the later lines for the next Scanner on System.in.
		Iterator<String> next = Arrays.asList(lines).iterator();
		return new InputStream()
		{
			InputStream line = InputStream.nullInputStream();

			public synchronized int read(byte[] b, int off, int len) throws IOException
			{
				// The next line is taken only once the current one is used up. After the last
				// line, read returns -1 as end of input.
				if (line.available() == 0 && next.hasNext())
					line = new ByteArrayInputStream((next.next() + "\n").getBytes());
				return line.read(b, off, len);
			}

			public int read() throws IOException
			{
				byte[] b = new byte[1];
				// The & 0xff keeps the byte in 0..255, so 0xFF is not mistaken for end of input.
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}
		};
	}

	private void assertPrinted(String... texts)
	{
		for (String text : texts)
			assertTrue("missing \"" + text + "\" in:\n" + printed, printed.toString().contains(text));
	}

	/**
	 * Frees the fixed ports so the next test can bind them again.
	 */
	private static void close(User... users) throws IOException
	{
		for (User user : users)
		{
			user.threadListeningUDP.close();
			user.threadListeningTCP.close();
		}
	}

	/**
	 * The whole program as typed on the console : nickname, chat with the user at index 1 (Mike or Alice, as they answered), nickname change, end
	 */
	@Test(timeout = 60000)
	public void mainRunsAllTheJobs() throws Exception
	{
		// The second "Bob" is refused, so "Robert" is typed as the new nickname.
		System.setIn(typed("Bob", "1", "hello", "world", "end", "Bob", "Robert"));
		User.main(new String[0]);
		assertPrinted("Your nickname : Bob is valid !", "New chat with ", "client_recoit:hello", "client_recoit:world",
		              "Already exist, enter another nickname :", "Your new nickname : Robert is valid !",
		              "(Mike) - MAJ, IP(port) of user : Robert", "(Alice) - MAJ, IP(port) of user : Robert", "End");
	}

	/**
	 * The nickname check asks Mike and Alice, and Alice's announcement stands in Mike's list
	 */
	@Test(timeout = 60000)
	public void nicknameCheckedAndPresenceAnnounced() throws Exception
	{
		User mike   = new User(12226, User.portUDPlistening_remoteUsr2, 22222, "Mike");
		User alice  = new User(12224, User.portUDPlistening_remoteUsr3, 22223, "Alice");
		User bob    = new User(12225, 20001, 22221, "Bob");
		try
		{
			assertFalse(bob.validatePseudo("Mike"));
			assertPrinted("Nickname : Mike is taken !");
			assertTrue(bob.validatePseudo("Zoe"));
			assertEquals(2, bob.remoteUserList.size());
			// The search key holds only the address and TCP port, with the pseudo left null.
			int index = mike.remoteUserList.indexOf(new RemoteUser(alice.getAddIP(), 22223, null));
			assertEquals("Alice", mike.remoteUserList.get(index).getPseudo());
			// a nickname of two-byte letters goes whole in the announcement and in the answer, which Mike sends after it
			String mikhail = "\u041c\u0438\u0445\u0430\u0438\u043b";
			bob.pseudo  = mikhail;
			bob.notify_remote_user();
			mike.pseudo = mikhail;
			assertFalse(bob.validatePseudo(mikhail));
			index = mike.remoteUserList.indexOf(new RemoteUser(bob.getAddIP(), 22221, null));
			assertEquals(mikhail, mike.remoteUserList.get(index).getPseudo());
		}
		finally
		{
			close(mike, alice, bob);
		}
	}

	/**
	 * TCPmessage receives the lines that Mike types, until end
	 */
	@Test(timeout = 60000)
	public void chatReceivesTypedLinesUntilEnd() throws Exception
	{
		User mike   = new User(12226, User.portUDPlistening_remoteUsr2, 22222, "Mike");
		User bob    = new User(12225, 20001, 22221, "Bob");
		try
		{
			System.setIn(typed("hello", "world", "end"));
			bob.userChatList.add(new RemoteUser(mike.getAddIP(), 22222, "Mike"));
			bob.TCPmessage(0);
			assertPrinted("client_recoit:hello", "client_recoit:world");
			// "end" is sent but the receiver does not print it.
			assertFalse(printed.toString().contains("client_recoit:end"));
			// Mike stopped : the chat says so and opens nothing
			close(mike);
			// Waits until the TCP thread has left its loop, so the port is shut before the second
			// chat is tried.
			mike.threadListeningTCP.join();
			bob.TCPmessage(0);
			assertPrinted("Server is not listening on port");
		}
		finally
		{
			close(mike, bob);
		}
	}

	/**
	 * A user whose ports are taken still closes its threads
	 */
	@Test(timeout = 60000)
	public void userOnTakenPortsCloses() throws Exception
	{
		// Holding both ports first makes Bob's sockets fail and stay null, yet close() must not
		// throw.
		try (DatagramSocket udp = new DatagramSocket(20001, InetAddress.getLocalHost()); ServerSocket tcp = new ServerSocket(22221))
		{
			close(new User(12225, 20001, 22221, "Bob"));
		}
	}

	/**
	 * A wrong index opens no chat
	 */
	@Test(timeout = 60000)
	public void wrongIndexOpensNoChat() throws Exception
	{
		User bob    = new User(12225, 20001, 22221, "Bob");
		try
		{
			// Bob knows no remote user, so index 7 is out of range.
			System.setIn(typed("7"));
			bob.getOneActiveUser();
			assertPrinted("Wrong index (no active at index number 7 )");
			assertTrue(bob.userChatList.isEmpty());
		}
		finally
		{
			close(bob);
		}
	}
}

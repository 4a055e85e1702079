import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

/**
 * TCP listening thread of a local user :
 * accepts the chats opened by TCPmessage, one after another, and sends them the lines typed on the console until "end"
 */
public class UserListeningThreadTCP extends Thread
{
	/**
	 * Null when the port could not be bound; run() and close() both check for that.
	 */
	protected User              user;
	protected ServerSocket      serverSocket;

	////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////
	/**
	 * Constructor : opens the TCP port of the user, so it listens before the user is announced
	 * 
	 * @param name : name of the thread
	 * @param user : local user behind this thread
	 */
	public UserListeningThreadTCP(String name, User user)
	{
		super(name);
		this.user = user;
		try
		{
			serverSocket = new ServerSocket(user.getPortTCP());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////////
	// Thread Functions
	////////////////////////////////////////////////
	/**
	 * Accept the chats until close() : each one gets the console lines, "end" included
	 */
	public void run()
	{
		while (serverSocket != null && !serverSocket.isClosed())
		{
			// close() makes accept() throw, and the loop test then ends the thread. The link is
			// closed after each chat, which ends the remote side's stream.
			try (Socket link = serverSocket.accept())
			{
				// Auto-flush sends each line as soon as it is typed.
				PrintWriter out     = new PrintWriter(link.getOutputStream(), true);
				Scanner     sc4     = new Scanner(System.in);
				String      line    = "";
				System.out.println(user.getPseudo() + ", type the lines to send (end stops the chat) :");
				// "end" is itself sent, because the check comes after println. An ended console
				// also stops the chat.
				while (!line.equals("end") && sc4.hasNextLine())
				{
					line = sc4.nextLine();
					out.println(line);
				}
			}
			catch (IOException e)
			{
				// the server socket is closed by close(), or the chat is broken : wait for the next one
			}
		}
	}

	/**
	 * Close the TCP listening socket, which ends the thread
	 */
	public void close() throws IOException
	{
		if (serverSocket != null)
			serverSocket.close();
	}
}

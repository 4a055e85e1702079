import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * UDP listening thread of a local user :
 * answers the nickname checks "addIP:portUDPsend:test" with "addIP:portTCP:pseudo:test"
 * and adds (or updates) the remote users that announce themselves by "addIP:portTCP:pseudo:test"
 */
public class UserListeningThreadUDP extends Thread
{
	protected User              user;
	protected DatagramSocket    dgramSocket;

	////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////
	/**
	 * Constructor : binds the UDP listening port of the user, so it listens before the user is announced
	 * 
	 * @param name : name of the thread
	 * @param user : local user behind this thread
	 */
	public UserListeningThreadUDP(String name, User user)
	{
		super(name);
		this.user = user;
		try
		{
			// Bound here, before run(), to the user's own address. On failure dgramSocket stays
			// null and run() ends at once.
			dgramSocket = new DatagramSocket(user.getPortUDPlistening(), user.getAddIP());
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
	 * Receive the UDP requests until close()
	 */
	public void run()
	{
		// A datagram longer than 256 bytes is cut to that size, which can change its fields.
		byte[]  buffer  = new byte[256];
		while (dgramSocket != null && !dgramSocket.isClosed())
		{
			DatagramPacket  inPacket    = new DatagramPacket(buffer, buffer.length);
			// close() makes receive() throw, which ends the thread.
			try {	dgramSocket.receive(inPacket);	}
			catch (IOException e) {	break;	}

			// The field count picks the kind: 3 is a check and 4 a presence. Any other count is
			// dropped, e.g. an announcement whose nickname holds ":".
			String[]        tabrequest  = new String(inPacket.getData(), 0, inPacket.getLength()).split(":");
			if (tabrequest.length == 3)
			{   // Nickname check : answer "addIP:portTCP:pseudo:test" to the sender
				String          toSend      = user.getAddIP() + ":" + user.getPortTCP() + ":" + user.getPseudo() + ":test";
				// Replies to the sender's source address and port. The length is counted in bytes,
				// not chars, so six two-byte letters give 12 bytes.
				DatagramPacket  outPacket   = new DatagramPacket(toSend.getBytes(), toSend.getBytes().length, inPacket.getAddress(), inPacket.getPort());
				try {	dgramSocket.send(outPacket);	}
				catch (IOException e) {	e.printStackTrace(); }
			}
			else if (tabrequest.length == 4)
			{   // Presence : tabrequest[0] = X.X.X.X/IPaddress ; tabrequest[1] = RemotePortTCP ; tabrequest[2] = Pseudo
				try
				{
					// Field 0 is the "name/address" text of an InetAddress. Only the literal
					// address after "/" is resolved.
					user.addRemoteUser(InetAddress.getByName(tabrequest[0].split("/")[1]), Integer.parseInt(tabrequest[1]), tabrequest[2]);
				}
				catch (NumberFormatException | UnknownHostException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Close the UDP listening socket, which ends the thread
	 */
	public void close()
	{
		if (dgramSocket != null)
			dgramSocket.close();
	}
}

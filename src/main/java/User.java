import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

/**
 * One peer of the chat. Several instances can run in one process on the same host, and each needs
 * its own UDP send, UDP listening and TCP ports.
 */
public class User
{
    // Static attributes
	static final int portUDPlistening_remoteUsr2 = 20002;
    /**
     * Probes and announcements go only to these two fixed listening ports, so a peer is reached
     * only if it listens on one of them.
     */
    static final int portUDPlistening_remoteUsr3 = 20003;
    
	// ATTRIBUTES of USER
    protected InetAddress       addIP;
 	protected String            pseudo;
    
	protected int               portUDPsend;
	protected int		        portUDPlistening;
	protected int	            portTCP;
	
	// Active flag : active(true) / not active (false) 
	protected boolean	        actif;
	// List of other remote active user
	protected ArrayList<RemoteUser>     remoteUserList      = new ArrayList<RemoteUser>();
	// List of other remote active user (in chat state)
	protected ArrayList<RemoteUser>     userChatList        = new ArrayList<RemoteUser>();
	
	// UDP and TCP USER listening Thread 
	protected UserListeningThreadUDP    threadListeningUDP;
	protected UserListeningThreadTCP    threadListeningTCP;
	
	////////////////////////////////////////////////
	// Constructors 
	////////////////////////////////////////////////
	/**
	 * Constructor asking the nickname on the console
	 * 
	 * @param portUDPsend
	 * @param portUDPlistening
	 * @param portTCP
	 * @throws IOException 
	 */
    public User(int portUDPsend, int portUDPlistening, int portTCP) throws IOException 
	{
		try 
		{
			// If the lookup fails, addIP stays null and construction carries on.
			addIP = InetAddress.getLocalHost();
		} catch(UnknownHostException e)  {
			System.out.println("Could not find local address!");
		}

		this.portUDPsend       	= portUDPsend;
        this.portUDPlistening  	= portUDPlistening;
		this.portTCP	       	= portTCP;
		// The nickname is checked before this user's own listening threads start and before it
		// announces itself.
		initPseudo();
		active();
	}

	/**
	 * All arguments constructor
	 * 
	 * @param portUDPsend
	 * @param portUDPlistening
	 * @param portTCP
	 * @param pseudo
	 */
	public User(int portUDPsend, int portUDPlistening, int portTCP, String pseudo) 
	{
	    
	    // Get the IP address
	    try {
			addIP = InetAddress.getLocalHost();
		} catch(UnknownHostException e)  {
			System.out.println("Could not find local address!");
		}
        
		this.portUDPsend		= portUDPsend;
		this.portUDPlistening	= portUDPlistening;
		this.portTCP       		= portTCP;
		// This constructor takes the pseudo as given, with no network check.
		this.pseudo				= pseudo;
		active();
	}

	////////////////////////////////////////////////
	// Getters / Setters
	////////////////////////////////////////////////
	/**
	 * Getter and Setter
	 * 
	 */
	public InetAddress getAddIP() 
	{
		return addIP;
	}

	public String getPseudo() 
	{
		return pseudo;
	}

	public int getPortTCP() 
	{
		return portTCP;
	}

	public int getPortUDPlistening() 
	{
		return portUDPlistening;
	}
	
	public int getPortUDPsend() 
	{
		return portUDPsend;
	}
	
	public boolean isActif() 
	{
		return actif;
	}

	public void setAddIP(InetAddress addIP) 
	{
		this.addIP = addIP;
	}

	public void setPortTCP(int portTCP)
	{
		this.portTCP = portTCP;
	}

	public void setPortUDPlistening(int portUDPlistening)
	{
		this.portUDPlistening = portUDPlistening;
	}
	
	public void setPortUDPsend(int portUDPsend) 
	{
		this.portUDPsend = portUDPsend;
	}
    
    /**
	 * Set user nickname function
	 * 
	 * @throws IOException 
	 */
    private void setPseudo() throws IOException
    {
        String oldPseudo    = this.pseudo;
        String tmpPseudo    = "";
        Scanner sc3         = new Scanner(System.in);
        
        System.out.println("Enter new nickname :");
        tmpPseudo   = sc3.nextLine(); 
         // Loops until the name is both unclaimed and different from the current one; the same
         // prompt is shown for either failure.
         while(!( validatePseudo(tmpPseudo) && !tmpPseudo.equals(oldPseudo) ))
         {
            System.out.println("Already exist, enter another nickname :");
            tmpPseudo = sc3.nextLine();
         }
         
        this.pseudo = tmpPseudo;
        System.out.println("Your new nickname : " + tmpPseudo + " is valid !");
        
        // Notify the remote users of the new nickname
        notify_remote_user();
    }
    
    /**
	 * Set user nickname function
	 * 
	 * @throws IOException 
	 */
    public void initPseudo() throws IOException
    {
        String tmpPseudo    = "";
        Scanner sc1         = new Scanner(System.in);
        
        System.out.println("Enter nickname :"); 
        tmpPseudo   = sc1.nextLine();
         // Each attempt may block for about five seconds inside validatePseudo.
         while(!( validatePseudo(tmpPseudo) ))
         {
            System.out.println("Enter another nickname :");
            tmpPseudo   =   sc1.nextLine();
         }
         
        this.pseudo = tmpPseudo;
        System.out.println("Your nickname : " + tmpPseudo + " is valid !");
    }
    
    ////////////////////////////////////////////////
	// TCP Functions
	////////////////////////////////////////////////
	/**
	 * TCP 
	 * 
	 * @param index : index of the remote user in the chat list
	 */
    public void TCPmessage(int index) throws IOException
	{
		Socket link 	= null;
		try
		{
			// The index refers to userChatList, not remoteUserList; the target is the peer's TCP
			// port.
			link = new Socket(userChatList.get(index).addIP , userChatList.get(index).portTCP);
			System.out.println("Server is listening on port" + portTCP + "of localhost");
		}
		catch(IOException e)
		{
			System.out.println("Server is not listening on port" + portTCP + " of localhost");
			return;
		}

		BufferedReader in 	= null;
		
		try 
		{
		    in = new BufferedReader(new InputStreamReader(link.getInputStream()));
		}
		catch (IOException e)
		{
		    e.printStackTrace();
	    }
	    
		PrintWriter out   	= null;
		try
		{
		    out = new PrintWriter(link.getOutputStream(), true);
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		}
		String input;
		
		System.out.println(this.getPseudo() + " reçoit un message");
	    
		try 
        {
          // Reads lines until the peer sends "end" or closes the stream.
          while ((input = in.readLine()) != null) 
          {
			if (input.equals("end"))
			{
				break;
			}
			System.out.print("client_recoit:" + input );
          }
            
        } catch (IOException e)
		{
           e.printStackTrace();
        }
        try
        {
	    	link.close();
        } catch (IOException e)
		{
      		e.printStackTrace();
        }
        
	}
    
    ////////////////////////////////////////////////
	// UDP Functions
	////////////////////////////////////////////////	
	/**
	 * Nickname validation function by UDP "addIP:portUDPsend:test"
	 * 
	 * @param tmpPseudo : pseudo to validate with other remote user  
	 */
    public Boolean validatePseudo(String tmpPseudo) throws IOException
    {
        InetAddress     broadcastIP		= InetAddress.getLocalHost();
        // Binds the same local port that notify_remote_user uses, so the two must never hold it at
        // once; this socket is closed before returning.
        DatagramSocket  dgramSocket 	= new DatagramSocket(this.portUDPsend, this.addIP);		// Bind the UDP send port to the local address
        byte[] 	        buffer			= new byte[256];
        // Probe format "<addIP>:<portUDPsend>:test", where addIP prints as "hostname/literal".
        String	        toSend		    = getAddIP() + ":" + portUDPsend + ":test";
		// The probe goes to the local host only, on the two fixed listening ports.
		DatagramPacket  outPacket	    = new DatagramPacket(toSend.getBytes(), toSend.length(), broadcastIP, portUDPlistening_remoteUsr2);
		dgramSocket.send(outPacket);
		outPacket	    				= new DatagramPacket(toSend.getBytes(), toSend.length(), broadcastIP, portUDPlistening_remoteUsr3);
		dgramSocket.send(outPacket);
		
		Boolean         valid           = true;
		String	        response		= null;
		String[]	    tabresponse 	= new String[4] ;
		
		// The one-second receive timeout lets the loop recheck the five-second deadline; with no
		// replies the wait lasts from five to about six seconds.
		dgramSocket.setSoTimeout(1000);
		System.out.print("Wait for pseudo validation ...\n");
		int nbReponse = 0;
		
		Date oldDate = new Date();
		Date newDate = new Date();
		
		// Listen on the UDP port for up to 5 sec while the nickname is still valid
		while( (newDate.getTime() - oldDate.getTime()) < 5000 && valid )
		{
			// Counts loop turns, timeouts included, so the printed number is not a count of
			// replies.
			nbReponse++;
			DatagramPacket inPacket     = new DatagramPacket(buffer, buffer.length);
			
			Boolean arecu = true;
			
			try {	dgramSocket.receive(inPacket);	}
			catch (Exception e) {	arecu = false;	}
			
			buffer   			 = inPacket.getData();
			response 			 = new String(buffer, 0, inPacket.getLength());
			
			// If a response has been received then we split the buffer on ':' to parse its fields
			if(arecu)
			{
			    tabresponse = response.split(":");
			    String[]    ipField     = tabresponse[0].split("/");
			    InetAddress remoteIP    = null;
			    int         remotePort  = -1;
			    // Replies with fewer than three fields, no '/', a non-numeric or out-of-range
			    // port, or an unresolvable host are ignored.
			    if (tabresponse.length >= 3 && ipField.length >= 2)
			    {
			        try
			        {
			            remotePort = Integer.parseInt(tabresponse[1]);
			            remoteIP   = InetAddress.getByName(ipField[1]);
			        }
			        catch (NumberFormatException | UnknownHostException e)
			        {
			            remoteIP = null;
			        }
			    }
			    if (remoteIP != null && remotePort >= 0 && remotePort <= 65535)
			    {
        		    System.out.println("Remote user n°" + nbReponse );
        	        System.out.println("	IP : " + tabresponse[0] );
        	        System.out.println("	n°Port : " + tabresponse[1] );
        	        System.out.println("	pseudo : " + tabresponse[2] );
        	        
        	        // Add remote User to the internal list of remote user
			        addRemoteUser(remoteIP, remotePort, tabresponse[2] );
			        
			        // tabres[0] = X.X.X.X/IPaddress ; tabres[1] = RemotePortTCP ; tabres[2] = Pseudo ; tabres[3] = MessageTest
			        // Not valid if a remote user has the same pseudo
				    valid = (tmpPseudo.compareTo(tabresponse[2]) !=0 );
			    }
			}
			newDate = new Date();
		}
		// Must close here, because setPseudo calls notify_remote_user next and that rebinds
		// portUDPsend.
		dgramSocket.close();
		
		if( !valid )
		    System.out.println("Nickname : " + tmpPseudo + " is taken !");
		return valid;
    }
    
    /**
     * Add the remote user to internal list 
     * 
     * @param remoteUserIP
     * @param remoteUserPortTCP
     * @param remoteUserPseudo
     */
	public void addRemoteUser(InetAddress remoteUserIP, int remoteUserPortTCP, String remoteUserPseudo)
	{
		RemoteUser tmpRemoteUser   = new RemoteUser(remoteUserIP, remoteUserPortTCP, remoteUserPseudo);
		// Lookup uses RemoteUser.equals (IP and port only), so a known endpoint with a new pseudo
		// replaces its entry instead of adding a second one.
		int index                  = this.remoteUserList.indexOf( tmpRemoteUser );
		if (index != -1)
		{   // remoteUser is already in List
			System.out.println("("+ pseudo + ") - " + "MAJ, IP(port) of user : " + remoteUserPseudo + " => " + remoteUserIP +"(" + remoteUserPortTCP + ")" );
			remoteUserList.set(index, tmpRemoteUser);
		}
		else
		{   // new remote user
			System.out.println("(" + pseudo + ") - " + "Add new user IP(port) of user : " + remoteUserPseudo + " => " + remoteUserIP + "(" + remoteUserPortTCP + ")" );
			remoteUserList.add( tmpRemoteUser );
		}
	}


    /**
	 * Notify remote user function
	 * Sends "addIP:portTCP:pseudo:test" by UDP to the other users' listening ports
	 */
    public void notify_remote_user()
    {
	    DatagramSocket          dgramSocket = null;
		try
		{
			dgramSocket 				= new DatagramSocket(portUDPsend, addIP);
		} 
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		// Unlike the probe, the announcement carries portTCP so receivers can open a chat
		// connection.
		String			        toSend      =  addIP.toString() + ":" + portTCP + ":" + pseudo + ":test";
		DatagramPacket	        outPacket   = null;
		// Skips the fixed port this user listens on itself, so it never announces to itself.
		if ( portUDPlistening != portUDPlistening_remoteUsr2 ) 
		{
			outPacket = new DatagramPacket(toSend.getBytes(), toSend.getBytes().length, addIP, portUDPlistening_remoteUsr2);
			try {	dgramSocket.send(outPacket);	} 
			catch (IOException e) {	e.printStackTrace(); }
		}
		if ( portUDPlistening != portUDPlistening_remoteUsr3 ) 
		{
			outPacket	= new DatagramPacket(toSend.getBytes(), toSend.getBytes().length, addIP, portUDPlistening_remoteUsr3);
			try {	dgramSocket.send(outPacket);	} 
			catch (IOException e) {	e.printStackTrace(); }
		}
		
		dgramSocket.close();
    }
    
    ////////////////////////////////////////////////
	// User Functions
	////////////////////////////////////////////////
	/**
	 * Activate push presence on network function
	 */
	private void active()
	{
		// Create and run the UDP listening Local peer thread
	    threadListeningUDP		= new UserListeningThreadUDP("UDP Listening thread", this);
	    // Listeners start before the announcement so that replies to it can be received; actif is
	    // set only afterwards.
	    threadListeningUDP.start();
	    
	    // Create and run the TCP listening Local peer thread
	    threadListeningTCP		= new UserListeningThreadTCP("TCP main Listening thread", this);
	    threadListeningTCP.start();
	    
	    notify_remote_user();
	    actif = true;
	}
	
	public void printRemoteUserList()
	{
		System.out.println("\nInternal list of active remote users:");
		for(int i=0; i<remoteUserList.size() ; i++)
		{
			System.out.println("- ("+ i +") " + "Username: "+ remoteUserList.get(i).getPseudo());
		}
	}
	
	public void getOneActiveUser() throws IOException
	{
		printRemoteUserList();
		
		// Choose the user to chat with
		Scanner sc2 = new Scanner(System.in);
		System.out.println("Please, enter index of one active user that you saw on the list to start a conversation with:");
		// Non-numeric input throws NumberFormatException.
		int index = Integer.parseInt(sc2.nextLine());
		if ( index >=0 && index < remoteUserList.size())
		{
			// contains uses RemoteUser.equals, so an endpoint already in chat is not added twice.
			if (userChatList.contains(remoteUserList.get(index)))
				System.out.println("User " + remoteUserList.get(index).getPseudo() + " is already in chat with you");
			else
			{
				userChatList.add(remoteUserList.get(index));
				System.out.println("New chat with " + remoteUserList.get(index).getPseudo());
			}
			// The position in userChatList can differ from the index just entered.
			TCPmessage(userChatList.indexOf(remoteUserList.get(index)));
		}
		else
		{
			System.out.println("Wrong index (no active at index number " + index + " )" );
		}
	}
	
	
	//////////////////////////////////////////////////////////
	// MAIN 
	/////////////////////////////////////////////////////////
	public static void main(String[] args) throws IOException, InterruptedException
	{	
		// usr2 and usr3 listen on the two fixed ports and are built first, so their threads can
		// answer usr1's nickname probe.
		User usr2	= new User( 12226, portUDPlistening_remoteUsr2, 22222, "Mike");
		User usr3	= new User( 12224, portUDPlistening_remoteUsr3, 22223, "Alice");

		User usr1   = new User( 12225, 20001, 22221 );
		
		usr1.getOneActiveUser();
		usr1.setPseudo();

		// Sleep 5 sec to let the other Thread's UDP come and do the job
		System.out.println("Sleep mode for 5 seconds");
		// Gives the listening threads time to handle the nickname announcement before shutdown.
		Thread.sleep(5000);

		usr1.threadListeningUDP.close();
		usr2.threadListeningUDP.close();
		usr3.threadListeningUDP.close();
		
		usr1.threadListeningTCP.close();
		usr2.threadListeningTCP.close();
		usr3.threadListeningTCP.close();
		
		System.out.println("End");
		
	}
}

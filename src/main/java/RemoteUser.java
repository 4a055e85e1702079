import java.net.InetAddress;

/**
 * One entry per remote peer as the local list stores it; portTCP is the peer's TCP chat port.
 */
public class RemoteUser {

	InetAddress		addIP;
	int				portTCP;
	String			pseudo;
	
	/**
	 * Constructeur
	 */
	public RemoteUser(InetAddress remoteUserIP, int remoteUserPortTCP, String pseudo) {
		this.addIP   	= remoteUserIP;
		this.portTCP 	= remoteUserPortTCP;
		this.pseudo		= pseudo;
	}
	/**
	 * getter function to get the IP of remote user
	 */
	public InetAddress getRemoteUserIP() {
		return addIP;
	} // getter function
	
	/**
	 * getter function to get the portTCP of remote user
	 */
	public int getRemoteUserPort() {
		return portTCP;
	} // getter function
	
	/**
	 * getter function to get the pseudo of remote user
	 */
	public String getPseudo() {
		return pseudo;
	} // getter function
	
	/**
	 * setter function to set the IP of remote user
	 * @param remoteUserIP
	 */
	public void setRemoteUserIP(InetAddress remoteUserIP) {
		addIP   	= remoteUserIP;
	} // setter function
	
	/**
	 * setter function to set the portTCP of remote user
	 * @param remoteUserPort
	 */
	public void setRemoteUserPort(int remoteUserPort) {
		portTCP 	= remoteUserPort;
	} // setter function
	
	/**
	 * setter function to set the pseudo of remote user
	 * @param remoteUserpseudo
	 */
	public void setRemotePseudo(String remoteUserpseudo) {
		pseudo	=	remoteUserpseudo;
	} // setter function
	
	
	/**
	 * function equals (compares IP address and TCP port)
	 * @return Boolean true or false
	 */
	@Override
	public boolean equals(Object obj) 
	{	if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RemoteUser other = (RemoteUser) obj;
		// Two null addresses count as equal, and a null address never equals a non-null one.
		if (addIP == null) {
			if (other.addIP != null)
				return false;
		} else if (!addIP.equals(other.addIP))
			return false;
		// The pseudo takes no part in equality, so a peer keeps its identity across a nickname
		// change as long as its IP and port stay the same.
		if (portTCP != other.portTCP)
			return false;
		return true;
	}
	
}

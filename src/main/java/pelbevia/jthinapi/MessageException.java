/*
 * Exception carrying only a message, as a subtype of JThinClientException.
 */
package pelbevia.jthinapi;

public class MessageException extends JThinClientException {
	
	public MessageException(String msg)
	{
		super(msg);
	}

}

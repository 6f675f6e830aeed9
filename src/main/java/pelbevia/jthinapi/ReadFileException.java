/*
 * Signals a file-read failure as a MessageException subtype carrying only a message.
 */
package pelbevia.jthinapi;

public class ReadFileException extends MessageException{

	public ReadFileException(String message) {
		super(message);
	}
	
}

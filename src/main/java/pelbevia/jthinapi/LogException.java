/*
 * Checked exception that Log.start throws when logging cannot be started.
 */
package pelbevia.jthinapi;

public class LogException extends Exception{

	
	public LogException(String msg)
	{
		super(msg);
	}
}

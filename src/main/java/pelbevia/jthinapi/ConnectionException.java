/*
 * Checked exception for connection failures in the client, carrying only message text.
 */
package pelbevia.jthinapi;

/**
 * 连接异常
 * <p/>
 */
public class ConnectionException extends JThinClientException {

    public ConnectionException(String msg) {
        super(msg);
    }
}

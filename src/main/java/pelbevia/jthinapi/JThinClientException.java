/*
 * Common checked base exception for the client; its subclasses pass only a message here.
 */
package pelbevia.jthinapi;

/**
 * JThinClient异常父类
 */
public class JThinClientException extends Exception {

    public JThinClientException(String msg) {
        super(msg);
    }
}

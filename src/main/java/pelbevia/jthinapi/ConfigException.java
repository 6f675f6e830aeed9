/*
 * Checked exception for a missing or invalid client configuration, carrying only message text.
 */
package pelbevia.jthinapi;

/**
 * 配置文件异常
 * <p/>
 */
public class ConfigException extends JThinClientException {

    public ConfigException(String msg) {
        super(msg);
    }
}

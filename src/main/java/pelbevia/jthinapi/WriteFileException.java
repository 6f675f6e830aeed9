/*
 * Exception thrown when writing a file fails, carrying its message.
 */
package pelbevia.jthinapi;

/**
 * 写文件出错时抛出的消息异常
 */
public class WriteFileException extends MessageException {

	public WriteFileException(String message) {
		super(message);
	}
}

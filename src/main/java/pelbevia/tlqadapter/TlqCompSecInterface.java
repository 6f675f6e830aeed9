/*
 * Loads the jtlq_adapter native library when the class initialises and exposes native routines
 * that compress, decompress, encrypt and decrypt a source buffer into a destination buffer.
 * Because they are static synchronized, calls run one at a time on the class lock.
 */
package pelbevia.tlqadapter;

public class TlqCompSecInterface {
    
    static {
   
        System.loadLibrary("jtlq_adapter");
    }
    
    
    public synchronized native static int tlqCompData(byte[]  srcBuf, 
            int srcLen, byte[]  dstBuf,  byte[] dstLenBuf);
    
    public synchronized native static int tlqDeCompData(byte[] srcBuf, 
            int srcLen, byte[] dstBuf,  byte[] dstLenBuf);
    
    public synchronized native static int tlqEncryptData(String  pass,  
            byte[]  srcBuf, int srcLen, byte[] dstBuf,  byte[] dstLenBuf);
    
    public synchronized native static int tlqDecryptData(String  pass, 
            byte[]  srcBuf, int srcLen, byte[] dstBuf,  byte[] dstLenBuf);
}

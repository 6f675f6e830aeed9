/*
 * Describes a publish/subscribe topic handed to the native tlqPub, tlqSub and related calls: name
 * bytes, a persistence flag and a publish flag. The default is an empty, non-persistent topic. The
 * copy constructor, which clone uses, duplicates the name array.
 */
package pelbevia.tlqadapter;

public class TlqPSInfo implements Cloneable
{
		public static final int FULLTOPICLEN = 256;
		public static final int T_N_PERSIST     = 0;
		public static final int T_Y_PERSIST     = 1;
		
		public byte[] topicName;
		public int persistFlag;
		public int pubFlag;
		private int delFlag;
		
		public TlqPSInfo()
		{
			this.topicName = new byte[0];
			this.persistFlag = T_N_PERSIST;
			this.pubFlag = 0;
			this.delFlag = 0;
		}
		
		public TlqPSInfo(TlqPSInfo other)
		{
			if( other.topicName == null )
				topicName = null;
			else
				topicName = other.topicName.clone();
			persistFlag = other.persistFlag;
			pubFlag = other.pubFlag;
			delFlag = other.delFlag;
		}
		
		// 拷贝 : 对象
		public Object clone() 
		{
			return new TlqPSInfo(this);
		}
}

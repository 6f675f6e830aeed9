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
			try
			{
				if( other.topicName == null )
					topicName = null;
				else
					topicName = (byte[])other.topicName.clone();
				persistFlag = other.persistFlag;
				pubFlag = other.pubFlag;
				delFlag = other.delFlag;
			}
			catch(Throwable e)
			{
				throw sneakyThrow(e);
			}
		}
		
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
		{
			throw (T)t;
		}
		
		// 拷贝 : 对象
		public Object clone() 
		{
			return new TlqPSInfo(this);
		}
}

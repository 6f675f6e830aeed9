/*
 * Holds one int identifier, which is set with setID and read back with gerID.
 */
package pelbevia.jthinapi;

/**
 * 
 *轻量级总线取消投递所使用的Id
 */
public class NetTlqId {

	private int clientId;
	
	/**
	 *设置取消投递的Id 
	 */
	public void setID(int id)
	{
		this.clientId = id;
	}
	        
	/**
	 *得到取消投递的Id 
	 */
	public int gerID()
	{
		return this.clientId;
	}
}

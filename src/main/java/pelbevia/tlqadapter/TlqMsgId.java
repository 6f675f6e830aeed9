/*
 * Message identifier made of time, id and rgsLoc, which TlqInterface.tlqGetMsg fills from the text
 * id. clone copies each field through the copy constructor.
 */
package pelbevia.tlqadapter;

public class TlqMsgId implements Cloneable
{
    public int time;
    public short id;
    public short rgsLoc;

    public TlqMsgId()
    {
        time = 0;
        id = 0;
        rgsLoc = 0;
    }

    public TlqMsgId(TlqMsgId other)
    {
        time = other.time;
        id = other.id;
        rgsLoc = other.rgsLoc;
    }

    // 拷贝 : 对象
    public Object clone()
    {
        return new TlqMsgId(this);
    }
}

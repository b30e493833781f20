/*
 * Holds one object and a link to the following element; Queue chains these, and a null link marks
 * the tail.
 */
package cnrg.itx.datax.jaudio;

class QueueElement 
{
    private Object mObj;
    private QueueElement mNext;

    public QueueElement() 
    {
        mObj = null;
        mNext = null;
    }    
    public void SetObject(Object obj) {
        mObj = obj;
    }
    public Object GetObject() {
        return mObj;
    }
    public void SetNext(QueueElement elem) {
        mNext = elem;
    }
    public QueueElement GetNext() {
        return mNext;
    }
    
}

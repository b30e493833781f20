/*
 * A FIFO of linked elements guarded by the object's monitor. Push appends at mTail and wakes one
 * waiter, Pop unlinks mHead, and WaitAndPop blocks once on an empty list before popping. mHead and
 * mTail are both null exactly when the queue is empty.
 */
package cnrg.itx.datax.jaudio;

/**
 * A thread-safe queue built from linked {@code QueueElement}s. Provides the
 * functionality of the C++ Standard Template Library's queue.
 */
class Queue
{
    /**
     * mHead is the oldest element and mTail the newest; a single element is both.
     */
    QueueElement mHead, mTail;
    int mNumElements;

    public Queue()
    {
        mHead = null;
        mTail = null;
        mNumElements = 0;
    }

    /**
     * Wraps obj in a new element and appends it; returns false only if the exception handler is
     * reached.
     */
    public synchronized boolean Push(Object obj)
    {
        try
        {
            if(mHead == null && mTail == null)
            {
                mHead = new ElementInternal(obj);
                mTail = mHead;
                notify();
                mNumElements++;
                return true;
            }

            mTail.SetNext(new ElementInternal(obj));
            mTail = mTail.GetNext();
            notify();
            mNumElements++;
            return true;
        }
        catch(Exception e)
        {
            System.out.println("Queue.Push() notify() threw exception: " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Links the given element itself rather than a wrapper; it stores itself as its object, so Pop
     * hands back the element.
     */
    public synchronized boolean Push(QueueElement elem)
    {
        try
        {
            if(mHead == null && mTail == null) {
                elem.SetObject(elem);
                mHead = elem;
                mTail = mHead;
                notify();
                mNumElements++;
                return true;
            }

            elem.SetObject(elem);
            mTail.SetNext(elem);
            mTail = mTail.GetNext();
            notify();
            mNumElements++;
            return true;
        }
        catch(Exception e)
        {
            System.out.println("Queue.Push() notify() threw exception: " + e);
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean IsEmpty() {
        return mHead == null && mTail == null;
    }

    /**
     * Empties the queue and wakes one waiter, whose Pop then finds the list empty and returns null.
     */
    public synchronized void Close() {
        mHead = null;
        mTail = null;
        mNumElements = 0;
        notify();
    }

    public synchronized int Size() {
        return mNumElements;
    }

    /**
     * Returns null on an empty queue without touching the count; otherwise detaches the head and
     * returns its object. Example: with A then B queued, Pop returns A's object and leaves mHead
     * == mTail == B.
     */
    public synchronized Object Pop()
    {
        QueueElement e = mHead;
        if(mHead == null && mTail == null) {
            return null;
        }
        else if(mHead == mTail)
        {
            mHead.SetNext(null);
            mHead = null;
            mTail = null;
        }
        else
        {
            mHead = mHead.GetNext();
            e.SetNext(null);
        }
        
        mNumElements = mNumElements - 1;
        return e.GetObject();
    }
    
    /**
     * Waits at most once, so after Close, or any wakeup that leaves the list empty, this returns
     * null.
     */
    public synchronized Object WaitAndPop() 
    {
        try
        {
            if(mHead == null)
                wait();
            
            return Pop();
        }
        catch(Exception e)
        {
            System.out.println("Queue.WaitAndPop() wait threw exception: " + e);
            e.printStackTrace();
            return null;
        }
    }
}

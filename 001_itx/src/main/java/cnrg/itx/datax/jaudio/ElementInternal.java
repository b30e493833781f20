package cnrg.itx.datax.jaudio;

/**
 * The queue's own node around an object pushed with {@code Queue.Push(Object)}.
 */
class ElementInternal extends QueueElement
{
    public ElementInternal(Object obj)
    {
        SetObject(obj);
    }
}

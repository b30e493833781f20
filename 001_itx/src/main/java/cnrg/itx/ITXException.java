package cnrg.itx;

/**
 * Base class for all exceptions thrown by {@code ITXS}.
 */
public abstract class ITXException
       extends Exception
{
    /**
     * @param message The details of this exception.
     */
    public ITXException(String message)
    {
        // Abstract, so only subclasses are thrown; Exception keeps the message text.
        super(message);
    }
}

/*
 * Checked exception, so callers must catch or declare it. Its four constructors mirror those of
 * Exception.
 */
package se.velrivio.synchronization;

public class LockNotAcquiredException extends Exception
{

	/**
	 * Explicit id for Java serialization, used instead of an id computed from the class.
	 */
	private static final long serialVersionUID = 7905867930201246339L;

    public LockNotAcquiredException()
    {
        super();
    }

    public LockNotAcquiredException(String detailMessage)
    {
        super(detailMessage);
    }

    public LockNotAcquiredException(Throwable throwable)
    {
        super(throwable);
    }

    public LockNotAcquiredException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}

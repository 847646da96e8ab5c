/*
 * Checked exception for failed Clockwise calls; each constructor passes its message and cause
 * straight to Exception.
 */
package nl.teltemex.ventureplan2;

/**
 * Clockwise Exception
 */
public class ClockWiseException extends Exception
  {

  private static final long serialVersionUID = 1L;

  public ClockWiseException()
    {
    super();
    }

  /**
   * @param pMessage
   * @param pCause
   */
  public ClockWiseException(String pMessage, Throwable pCause)
    {
    super(pMessage, pCause);
    }

  /**
   * @param pMessage
   */
  public ClockWiseException(String pMessage)
    {
    // Used with the error JSON text as its message when Clockwise answers with httpStatus.
    super(pMessage);
    }

  /**
   * @param pCause
   */
  public ClockWiseException(Throwable pCause)
    {
    super(pCause);
    }

  }

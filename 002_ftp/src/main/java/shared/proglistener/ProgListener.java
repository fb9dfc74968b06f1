package shared.proglistener;

/**
 * Receives the progress notifications of a running operation.
 */
public interface ProgListener
{
  /**
   * @param progNotify the notification
   * @return false to abort the operation
   */
  boolean notify(ProgNotify progNotify);
}

package shared.misc;

/**
 * Sleeps without having to handle InterruptedException.
 */
public class JSleepHelper
{
  /**
   * Sleeps the current thread; an interrupt ends the sleep and stays set on the thread
   * @param ms milliseconds
   */
  public static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}

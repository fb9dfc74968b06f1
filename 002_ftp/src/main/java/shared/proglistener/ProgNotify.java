package shared.proglistener;

/**
 * A progress notification: the kind of operation and the reason it was sent.
 */
public class ProgNotify
{
  private final int m_type;
  private final int m_reason;

  public ProgNotify(int type, int reason)
  {
    m_type = type;
    m_reason = reason;
  }

  public int getType()
  {
    return m_type;
  }

  public int getReason()
  {
    return m_reason;
  }
}

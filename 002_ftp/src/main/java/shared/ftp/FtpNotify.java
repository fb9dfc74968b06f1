package shared.ftp;

import shared.proglistener.ProgNotify;

/**
 * A progress notification of JFtp with the data that belongs to it.
 * Types: 1 = list, 2 = retrieve, 3 = store, 4 = fxp.
 * Reasons: 0 = start, 1 = progress, 2 = end, -1 = failed, -2 = abort.
 */
public class FtpNotify<T> extends ProgNotify
{
  private final T m_data;

  public FtpNotify(int type, int reason)
  {
    this(type, reason, null);
  }

  public FtpNotify(int type, int reason, T data)
  {
    super(type, reason);
    m_data = data;
  }

  public T getData()
  {
    return m_data;
  }
}

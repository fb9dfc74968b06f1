package shared.ftp;

import java.util.Calendar;

/**
 * One entry of a directory listing, as parsed by JFtp.parseListLine.
 * File types: 1 = file, 2 = directory, 3 = link.
 */
public class JFtpFile
{
  private int m_type;
  private String m_rights;
  private int m_numberOfHardLinks;
  private String m_user;
  private String m_group;
  private long m_size;
  private Calendar m_timeStamp;
  private String m_name;

  public int getType()
  {
    return m_type;
  }

  public void setType(int type)
  {
    m_type = type;
  }

  public String getRights()
  {
    return m_rights;
  }

  public void setRights(String rights)
  {
    m_rights = rights;
  }

  public int getNumberOfHardLinks()
  {
    return m_numberOfHardLinks;
  }

  public void setNumberOfHardLinks(int numberOfHardLinks)
  {
    m_numberOfHardLinks = numberOfHardLinks;
  }

  public String getUser()
  {
    return m_user;
  }

  public void setUser(String user)
  {
    m_user = user;
  }

  public String getGroup()
  {
    return m_group;
  }

  public void setGroup(String group)
  {
    m_group = group;
  }

  public long getSize()
  {
    return m_size;
  }

  public void setSize(long size)
  {
    m_size = size;
  }

  public Calendar getTimeStamp()
  {
    return m_timeStamp;
  }

  /**
   * Keeps the calendar itself: parseListLine completes the time of day after handing it over
   */
  public void setTimeStamp(Calendar timeStamp)
  {
    m_timeStamp = timeStamp;
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }
}

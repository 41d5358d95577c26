/*
 * Looks up driver messages by number, first from this class's bundle. When that bundle has no
 * entry, it uses the shared cloud message bundle, which is loaded once when the class initializes.
 */
package com.ellefen.jdbc.cassandra;

import com.ellefen.jdbc.cassandracloud.BaseMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CassandraLocalMessages extends BaseMessages
{
  public CassandraLocalMessages()
  {
    super();
  }

  /////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Fields
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  private static String footprint= "$Revision$";
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  private static BaseMessages fallbackMessages;
  /**
   * If the cloud bundle cannot be found, getBundle throws and the class fails to initialize.
   */
  static
  {
    ResourceBundle res = ResourceBundle.getBundle("com.ellefen.jdbc.cassandracloud.CloudLocal");
    fallbackMessages = new BaseMessages();
    fallbackMessages.setBundle(res);
  }
  
  // Falls back to the cloud messages when this bundle has no entry for the number
  @Override
  public String getMessage(int number, String args[]) throws MissingResourceException 
  {
    String msg;
    try 
    {
      msg = super.getMessage(number, args);
    }
    catch (MissingResourceException mre) 
    {
      // Only a MissingResourceException triggers this fallback. If the fallback also lacks the
      // number, its exception reaches the caller.
      msg = fallbackMessages.getMessage(number, args);
    }
    return msg;
  }
}

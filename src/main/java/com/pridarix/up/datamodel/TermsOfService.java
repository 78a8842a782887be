/*
 * Terms-of-service record, built empty or from a JSON object.
 */
package com.pridarix.up.datamodel;

import org.json.JSONObject;

public class TermsOfService
{
  public boolean accepted;
  public long   date;
  public String url;
  public String xid;

  public TermsOfService()
  {
    // Empty.
  }

  public TermsOfService( JSONObject json )
  {
    if ( json != null )
    {
      // Missing keys give accepted true, date 0 and empty url and xid; a null JSON leaves every
      // field at its default.
      accepted = json.optBoolean( "accepted", true );
      date     = json.optLong( "date" );
      url      = json.optString( "url", "" );
      xid      = json.optString( "xid", "" );
    }
  }
}

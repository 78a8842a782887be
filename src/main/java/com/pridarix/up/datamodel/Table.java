/*
 * Base for the app's stored models. It adds shared column-name constants, and its default save and
 * delete throw, so each subclass that is saved or deleted must override them.
 */
package com.pridarix.up.datamodel;

import com.pridarix.up.utils.JSONDef;

public abstract class Table extends com.pridarix.framework.orm.Table implements JSONDef
{
  public static final String BACKGROUND = "background";
  public static final String REQUEST_ID = "request_id";
  public static final String SYNC_STATE = "sync_state";

  public boolean save()
  {
    throw new RuntimeException( "Attempting to save an object that do not have a save implementation" );
  }

  public boolean delete()
  {
    throw new RuntimeException( "Attempting to delete an object that do not have a delete implementation" );
  }
}

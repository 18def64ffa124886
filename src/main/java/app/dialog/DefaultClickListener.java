/*
 * Logs the index of the pressed dialog button at debug level under the tag "log", and does nothing
 * else.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Log;

class DefaultClickListener implements DialogInterface.OnClickListener
{

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Log.d("log", "default - " + which);
  }

}

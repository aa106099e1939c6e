/*
 * Forwards each dialog button click to DialogHelper together with the context given at
 * construction.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
  public final Context context;

  public DialogClickListener(final Context context)
  {
    this.context = context;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which)
  {
    DialogHelper.access$13900(context, dialog, which);
  }
}

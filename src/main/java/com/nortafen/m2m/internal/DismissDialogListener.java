/*
 * Dialog button handler that only dismisses its dialog, whichever button was pressed.
 */
package com.nortafen.m2m.internal;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
  public void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}

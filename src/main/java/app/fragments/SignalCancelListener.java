/*
 * Handles the negative button of the report or delete confirmation by dismissing the dialog stored
 * when SignalClickListener built it, not the interface passed to onClick.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class SignalCancelListener implements DialogInterface.OnClickListener
{
	public final SignalClickListener clickListener;
	public final AlertDialog dialog;

	public SignalCancelListener( SignalClickListener clickListener
		, AlertDialog dialog
		) {
		this.clickListener = clickListener;
	    this.dialog = dialog;
    }

    @Override
    public void onClick( DialogInterface dialog
	    , int which
	    ) {
		this.dialog.dismiss();
    }
}

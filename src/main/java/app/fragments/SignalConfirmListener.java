/*
 * Runs the confirmed action. Mode 1 shows a deleting toast, closes the adapter's list dialog and,
 * only when a network is connected, starts DeleteObservationTask with the owner id, user email,
 * password hash and flag 1. Any other mode does the same with flag 0 and a signaling toast, but
 * only when a user email is set; with an empty email it shows the signcon toast, and the list
 * dialog stays open. In both cases where the task can start, selectMenuItem(3, 0) runs even when
 * there is no network, so the activity switches view whether or not anything was sent.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.braleno.meteo60.R;

public class SignalConfirmListener implements DialogInterface.OnClickListener
{
	public final SignalClickListener clickListener;
	public final AlertDialog dialog;

	public SignalConfirmListener( SignalClickListener clickListener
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

		if( clickListener.mode == 1 )
		{
			Toast.makeText( clickListener.adapter.contextOf( clickListener.adapter ), clickListener.adapter.activityOf( clickListener.adapter ).getResources().getString( R.string.deleting ), Toast.LENGTH_LONG ).show();
			clickListener.adapter.dialogOf( clickListener.adapter ).dismiss();

			ConnectivityManager conn_man = (ConnectivityManager)clickListener.adapter.activityOf( clickListener.adapter ).getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo net_info = conn_man.getActiveNetworkInfo();
			if( ( net_info != null ) && net_info.isConnected() )
			{
				DeleteObservationTask task = new DeleteObservationTask( clickListener.adapter.activityOf( clickListener.adapter )
					, clickListener.observation.getOwnerId()
					, clickListener.adapter.activityOf( clickListener.adapter ).getUserEmail()
					, clickListener.adapter.activityOf( clickListener.adapter ).getPasswordHash()
					, 1
				);
				task.execute();
			}
			clickListener.adapter.activityOf( clickListener.adapter ).selectMenuItem( 3, 0 );
		}
		else
		{
			if( !clickListener.adapter.activityOf( clickListener.adapter ).getUserEmail().equalsIgnoreCase( "" ) )
			{
				Toast.makeText( clickListener.adapter.contextOf( clickListener.adapter ), clickListener.adapter.activityOf( clickListener.adapter ).getResources().getString( R.string.signaling ), Toast.LENGTH_LONG ).show();
				clickListener.adapter.dialogOf( clickListener.adapter ).dismiss();

				ConnectivityManager conn_man = (ConnectivityManager)clickListener.adapter.activityOf( clickListener.adapter ).getSystemService( Context.CONNECTIVITY_SERVICE );
				NetworkInfo net_info = conn_man.getActiveNetworkInfo();
				if( ( net_info != null ) && net_info.isConnected() )
				{
					DeleteObservationTask task = new DeleteObservationTask( clickListener.adapter.activityOf( clickListener.adapter )
						, clickListener.observation.getOwnerId()
						, clickListener.adapter.activityOf( clickListener.adapter ).getUserEmail()
						, clickListener.adapter.activityOf( clickListener.adapter ).getPasswordHash()
						, 0
					);
					task.execute();
				}
				clickListener.adapter.activityOf( clickListener.adapter ).selectMenuItem( 3, 0 );
			}
			else
			{
				Toast.makeText( clickListener.adapter.contextOf( clickListener.adapter ), clickListener.adapter.activityOf( clickListener.adapter ).getResources().getString( R.string.signcon ), Toast.LENGTH_LONG ).show();
			}
		}
	}
}

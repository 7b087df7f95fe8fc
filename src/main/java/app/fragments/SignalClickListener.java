/*
 * Opens a confirmation for reporting or deleting one observation. Mode 1 uses the delete wording
 * and any other mode the report wording, each followed by the observation's summary in quotes. The
 * positive button goes to SignalConfirmListener and the negative one to SignalCancelListener, and
 * both receive this listener, so they can read its adapter, mode and observation.
 */
package app.fragments;

import android.app.AlertDialog;
import android.view.View;

import com.braleno.meteo60.ObservationAmmateur;
import com.braleno.meteo60.R;

public class SignalClickListener implements View.OnClickListener
{
	public final ObservationListAdapter adapter;
	public final int mode;
	public final ObservationAmmateur observation;

	public SignalClickListener( ObservationListAdapter adapter
		, int mode
		, ObservationAmmateur observation
		) {
		this.adapter = adapter;
	    this.mode = mode;
	    this.observation = observation;
    }

	@Override
	public void onClick( View v )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( adapter.activityOf( adapter ) );
		final String title = adapter.activityOf( adapter ).getResources().getString( R.string.signalement );

		final String pos;
		final String neg;
		final String msg;
		pos = adapter.activityOf( adapter ).getResources().getString( R.string.ok );
		neg = adapter.activityOf( adapter ).getResources().getString( R.string.annuler );
		if( mode == 1 )
		{
			msg = adapter.activityOf( adapter ).getResources().getString( R.string.sursup ) + "\"" + observation.buildSummaryText( adapter.activityOf( adapter ) ) + "\"";
		}
		else
		{
			msg = adapter.activityOf( adapter ).getResources().getString( R.string.sursign ) + "\"" + observation.buildSummaryText( adapter.activityOf( adapter ) ) + "\"";
		}

		final AlertDialog dialog = builder.create();
		builder.setTitle( title );
		builder.setMessage( msg ).setPositiveButton( pos, new SignalConfirmListener( this, dialog ) );
		builder.setNegativeButton( neg, new SignalCancelListener( this, dialog ) );

		builder.show();
	}
}

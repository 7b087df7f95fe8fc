/*
 * Fills a dialog's list with one row per observation. Position 0 shows the main observation, and
 * each later position shows the sub-observation one index before it. A row shows either its text
 * with a weather icon picked by setWeatherIcon, or, when the observation names an image, a WebView
 * that loads the image and a button that hands the observation and the dialog back to the
 * activity. Every row also gets a report or delete button. That button's SignalClickListener reads
 * the context, dialog and activity back through the static accessors.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braleno.meteo60.ObservationAmmateur;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.util.Calendar;

public class ObservationListAdapter extends ArrayAdapter
{
	public final Context context;
	/**
	 * This is the dialog that holds the list; the image button passes it to the activity, and a
	 * confirmed report or delete dismisses it.
	 */
	public final Dialog dialog;

	public final ObservationAmmateur observation;
	public final UltraMainActivity activity;

	/**
	 * The values array only sets how many rows the list has, since getView takes each row's
	 * content from observation and its sub-observations.
	 */
	public ObservationListAdapter( Context context, ObservationAmmateur observation, UltraMainActivity activity, String[] values, Dialog dialog )
	{
		super( context, R.layout.obs_list_cont, values );
		this.context = context;
		this.observation = observation;
		this.activity = activity;
		this.dialog = dialog;
	}

	/**
	 * These accessors take the adapter as an argument; SignalClickListener and
	 * SignalConfirmListener call them to reach the stored context, dialog and activity.
	 */
	public static Context contextOf( ObservationListAdapter adapter )
	{
		return adapter.context;
	}

	public static Dialog dialogOf( ObservationListAdapter adapter )
	{
		return adapter.dialog;
	}

	public static UltraMainActivity activityOf( ObservationListAdapter adapter )
	{
		return adapter.activity;
	}

	/**
	 * Chooses the drawable for the observation from its kind, its age, day or night
	 * and whether it is automatic or has a photo.
	 */
	public final void setWeatherIcon( ImageView view
								, ObservationAmmateur obs
								)
	{
		activity.getTempsObs();
		Calendar cal = Calendar.getInstance();
		cal.get( Calendar.HOUR_OF_DAY );
		cal.get( Calendar.MINUTE );

		// The two levels combine into one code, so levelOne 3 and levelTwo 2 give 32, which
		// selects the "neigeforte" family in the switch below.
		int niveau = obs.getLevelOne() * 10 + obs.getLevelTwo();
		// The first four characters are read as an HHMM number, so the string must have at least
		// four characters or substring throws; a non-numeric value leaves hm_i at 0, which counts
		// as night.
		String hm = obs.getHourMinute().substring( 0, 4 );
		int hm_i = 0;
		try
		{
			hm_i = Integer.parseInt( hm );
		}
		catch( NumberFormatException nfe )
		{}

		String modifJour;
		String iconeName;
		String just_icon;
		int temp_dizaine = 0;
		int temp_unite = 0;
		int temp_decimale = 0;
		int moist_dizaine = 0;
		int moist_unite = 0;
		int moist_decimale = 0;
		int temp;
		int moisture;
		Boolean minus = false;
		char dir_deg_dizaine = ' ';
		char dir_deg_unite = ' ';
		int dir_deg = 0;

		// cal now steps forward an hour at a time, from six hours ago to now, and each later match
		// overwrites heure1. An observation 2.5 hours old passes the -6, -5, -4 and -3 checks and
		// keeps 3, one under an hour old ends at 1, one older than six hours keeps 4, and one
		// later than now also gets 4.
		int heure1 = 4;
		cal.add( Calendar.HOUR, -6 );
		if( obs.getCalendar().after( cal ) )
		{
			heure1 = 6;
		}
		cal.add( Calendar.HOUR, 1 );
		if( obs.getCalendar().after( cal ) )
		{
			heure1 = 5;
		}
		cal.add( Calendar.HOUR, 1 );
		if( obs.getCalendar().after( cal ) )
		{
			heure1 = 4;
		}
		cal.add( Calendar.HOUR, 1 );
		if( obs.getCalendar().after( cal ) )
		{
			heure1 = 3;
		}
		cal.add( Calendar.HOUR, 1 );
		if( obs.getCalendar().after( cal ) )
		{
			heure1 = 2;
		}
		cal.add( Calendar.HOUR, 1 );
		if( obs.getCalendar().after( cal ) )
		{
			heure1 = 1;
		}
		cal.add( Calendar.HOUR, 1 );
		if( obs.getCalendar().after( cal ) )
		{
			heure1 = 4;
		}

		// The bounds are inclusive, so 0700 through 2000 count as day and every other value counts
		// as night.
		if( ( hm_i >= 700 ) && ( hm_i <= 2000 ) )
		{
			modifJour = "_jour";
		}
		else
		{
			modifJour = "_nuit";
		}

		// Quality 1 forces the day variant and 2 forces the night variant; any other value keeps
		// the result from the clock time.
		switch( obs.getQuality() )
		{
			case 1:
				modifJour = "_jour";
				break;

			case 2:
				modifJour = "_nuit";
				break;

			case 3:
			default:
				break;
		}

		// Each name is built as family + "_0" + heure1 + day/night suffix, for example
		// "nuageux_03_jour"; a code with no case falls back to the "degage" family.
		switch( niveau )
		{
			case 0: // degage
				iconeName = "degage" + "_0" + heure1 + modifJour;
				break;

			case 1: // voile
				iconeName = "voile" + "_0" + heure1 + modifJour;
				break;

			case 2: // peu_nuageux
				iconeName = "peunuageux" + "_0" + heure1 + modifJour;
				break;

			case 3: // nuageux
				iconeName = "nuageux" + "_0" + heure1 + modifJour;
				break;

			case 4: // tres_nuageux
				iconeName = "tresnuageux" + "_0" + heure1 + modifJour;
				break;

			case 5: // couvert
				iconeName = "couvert" + "_0" + heure1 + modifJour;
				break;

			case 6: // brouillard
				iconeName = "brouillard" + "_0" + heure1 + modifJour;
				break;

			case 7: // brouilars_givrant
				iconeName = "brouillardgivrant" + "_0" + heure1 + modifJour;
				break;

			case 10: // pluie_faible
				iconeName = "pluiefaible" + "_0" + heure1 + modifJour;
				break;

			case 11: // pluie_forte
				iconeName = "pluieforte" + "_0" + heure1 + modifJour;
				break;

			case 12: // averse_faible
				iconeName = "aversefaible" + "_0" + heure1 + modifJour;
				break;

			case 13: // averse_forte
				iconeName = "averseforte" + "_0" + heure1 + modifJour;
				break;

			case 14: // bruine
				iconeName = "bruine" + "_0" + heure1 + modifJour;
				break;

			case 15: // inondation
				iconeName = "inondation" + "_0" + heure1 + modifJour;
				break;

			case 20: // orage_isole
				iconeName = "orageisole" + "_0" + heure1 + modifJour;
				break;

			case 21: // orage_organise
				iconeName = "orageorganise" + "_0" + heure1 + modifJour;
				break;

			case 22: // grele
				iconeName = "grele" + "_0" + heure1 + modifJour;
				break;

			case 23: // gresil
				iconeName = "gresil" + "_0" + heure1 + modifJour;
				break;

			case 24: // cumulonimbus
				iconeName = "cumulonimbus" + "_0" + heure1 + modifJour;
				break;

			case 25: // tornade
				iconeName = "tornadetrombetuba" + "_0" + heure1 + modifJour;
				break;

			case 30: // averse_de_neige
				iconeName = "averseneige" + "_0" + heure1 + modifJour;
				break;

			case 31: // neige_faible
				iconeName = "neigefaible" + "_0" + heure1 + modifJour;
				break;

			case 32: // neige_forte
				iconeName = "neigeforte" + "_0" + heure1 + modifJour;
				break;

			case 33: // pluie_verglacante
				iconeName = "pluieverglacante" + "_0" + heure1 + modifJour;
				break;

			case 34: // bruine_verglacante
				iconeName = "bruineverglacante" + "_0" + heure1 + modifJour;
				break;

			case 35: // depot_glace
				iconeName = "glacesol" + "_0" + heure1 + modifJour;
				break;

			case 36: // pluie_neige
				iconeName = "pluieneige" + "_0" + heure1 + modifJour;
				break;

			case 37: // averse_pluie_neige
				iconeName = "aversepluieneige" + "_0" + heure1 + modifJour;
				break;

			case 40: // vent et direction du vent
			case 41: // vent et direction du vent

				// For wind the humidity text carries the direction index, one or two digits; 48 is
				// the code of '0'. An empty string throws here; a one-character one is a single digit.
				dir_deg_dizaine = obs.getHumidity().charAt( 0 );
				dir_deg_unite = obs.getHumidity().length() > 1 ? obs.getHumidity().charAt( 1 ) : ' ';
				// The index is parsed as one or two digits: "12" gives 1 then 1*10+2 = 12, which
				// maps to "o", while "5" or "5x" stays 5.
				dir_deg = ( dir_deg_dizaine - 48 );
				if( ( dir_deg_unite > 47 ) && ( dir_deg_unite < 58 ) )
				{	//il y   la dizaine

					dir_deg_unite -= 48;
					dir_deg = ( dir_deg * 10 ) + dir_deg_unite;
				}

				// Indexes 0 to 15 step through the compass points; any other value, including a
				// non-digit first character that gives a negative number, falls back to "degage".
				switch( dir_deg )
				{
					case 0:
						iconeName = "n_0" + heure1 + modifJour; // Vent du Nord
						break;

					case 1:
						iconeName = "nne_0" + heure1 + modifJour; // Vent du Nord Nord-Est
						break;

					case 2:
						iconeName = "ne_0" + heure1 + modifJour; // Vent du Nord-Est
						break;

					case 3:
						iconeName = "ene_0" + heure1 + modifJour; // Vent du Est Nord-Est
						break;

					case 4:
						iconeName = "e_0" + heure1 + modifJour; // Vent d'Est
						break;

					case 5:
						iconeName = "ese_0" + heure1 + modifJour; // Vent du Est Sud-Est
						break;

					case 6:
						iconeName = "se_0" + heure1 + modifJour; // Vent du Sud-Est
						break;

					case 7:
						iconeName = "sse_0" + heure1 + modifJour; // Vent du Sud Sud-Est
						break;

					case 8:
						iconeName = "s_0" + heure1 + modifJour; // Vent du Sud
						break;

					case 9:
						iconeName = "sso_0" + heure1 + modifJour; // Vent du Sud Sud-Ouest
						break;

					case 10:
						iconeName = "so_0" + heure1 + modifJour; // Vent du Sud-Ouest
						break;

					case 11:
						iconeName = "oso_0" + heure1 + modifJour; // Vent du Ouest Sud-Ouest
						break;

					case 12:
						iconeName = "o_0" + heure1 + modifJour; // Vent d'Ouest
						break;

					case 13:
						iconeName = "ono_0" + heure1 + modifJour; // Vent du Ouest Nord-Ouest
						break;

					case 14:
						iconeName = "no_0" + heure1 + modifJour; // Vent du Nord-Ouest
						break;

					case 15:
						iconeName = "nno_0" + heure1 + modifJour; // Vent du Nord Nord-Ouest
						break;

					default:
						iconeName = "degage" + "_0" + heure1 + modifJour;
				}
				break;

			case 50: // gelee
				iconeName = "gelee" + "_0" + heure1 + modifJour;
				break;
			case 51: // canicule
				iconeName = "canicule" + "_0" + heure1 + modifJour;
				break;

			case 99: // temperature et moisture
				//-------------Thermometer
				if( obs.getTemperature().length() > 0 )
				{
					// Reads up to three leading digits as one integer with the decimal point
					// dropped, so "215" gives 215 and "2.5" gives 2, and a leading '-' only
					// sets the sign, so "-5" gives -5.
					temp_dizaine = obs.getTemperature().charAt( 0 );
					if( temp_dizaine == '-' )
					{
						minus = true;
						temp_dizaine = 0;
					}
					else
					{
						if( ( temp_dizaine > 47 ) && ( temp_dizaine < 58 ) )
						{
							temp_dizaine -= 48;
						}
						else
						{
							temp_dizaine = 0;
						}
					}

					//--------Checking for units
					if( obs.getTemperature().length() > 1 )
					{
						temp_unite = obs.getTemperature().charAt( 1 );
						if( ( temp_unite > 47 ) && ( temp_unite < 58 ) )
						{	//il y   la dizaine

							temp_unite -= 48;
							temp_dizaine = ( temp_dizaine * 10 ) + temp_unite;
						}

						// The third character is only read when the second one is a digit, so a
						// decimal point in second place stops parsing after the first digit.
						if( ( obs.getTemperature().length() > 2 ) && Character.isDigit( obs.getTemperature().charAt( 1 ) ) )
						{
							temp_decimale = obs.getTemperature().charAt( 2 );
							if( ( temp_decimale > 47 ) && ( temp_decimale < 58 ) )
							{	//il y   la dizaine

								temp_decimale -= 48;
								temp_dizaine = ( temp_dizaine * 10 ) + temp_decimale;
							}
						}
					}
				}
				else
				{
					// With no temperature text the value defaults to 10.
					temp_dizaine = 10;
				}

				if( minus )
				{
					temp_dizaine = -temp_dizaine;
				}

				//-------------Hydrometer
				moist_dizaine = 40;

				if( obs.getHumidity().length() > 0 )
				{
					moist_dizaine = obs.getHumidity().charAt( 0 );
					if( ( moist_dizaine > 47 ) && ( moist_dizaine < 58 ) )
					{
						moist_dizaine -= 48;
					}
					else
					{
						moist_dizaine = 0;
					}

					//--------Checking for units
					if( obs.getHumidity().length() > 1 )
					{
						moist_unite = obs.getHumidity().charAt( 1 );
						if( ( moist_unite > 47 ) && ( moist_unite < 58 ) )
						{	//il y   la dizaine

							moist_unite -= 48;
							moist_dizaine = ( moist_dizaine * 10 ) + moist_unite;
						}

						if( ( obs.getHumidity().length() > 2 ) && Character.isDigit( obs.getHumidity().charAt( 1 ) ) )
						{
							moist_decimale = obs.getHumidity().charAt( 2 );
							if( ( moist_decimale > 47 ) && ( moist_decimale < 58 ) )
							{	//il y   la dizaine

								moist_decimale -= 48;
								moist_dizaine = ( moist_dizaine * 10 ) + moist_decimale;
							}
						}
					}
				}

				moisture = moist_dizaine;
				temp = temp_dizaine;
				just_icon = "";
				// These checks run in order and later matches overwrite earlier ones. Moisture 60
				// with temp 20 ends as "couvert", and moisture 85 with temp 3 ends as
				// "neigeforte". Moisture 30 to 50 with temp above 25 matches none, so the name is
				// empty, no field matches, and the starting drawable stays.
				if( moisture < 30 && temp > 25 )
				{
					just_icon = "degage" + "_0" + heure1 + modifJour;
				}

				if( moisture < 51 && temp < 26 )
				{
					just_icon = "voile" + "_0" + heure1 + modifJour;
				}

				if( moisture < 81 && moisture > 50 )
				{
					just_icon = "couvert" + "_0" + heure1 + modifJour;
				}

				if( moisture > 80 && temp < 5 )
				{
					just_icon = "neigeforte" + "_0" + heure1 + modifJour;
				}

				if( moisture > 80 && temp > 4 )
				{
					just_icon = "pluiefaible" + "_0" + heure1 + modifJour;
				}

				iconeName = just_icon;
				break;

			default:
				iconeName = "degage" + "_0" + heure1 + modifJour;
		}

		// This is the drawable shown when every reflective lookup below fails.
		int id = R.drawable.degage_04_jour;
		Boolean use_default_icon = true;
		// Each lookup reads a static int field on DrawableIds by its exact name, for example
		// "nuageux_03_jour_auto", and a missing name only logs the exception.
		if( obs.getSourceType() > 1 )
		{
			try
			{
				id = DrawableIds.class.getField( iconeName + "_auto" ).getInt( null );
				use_default_icon = false;
			}
			catch( IllegalArgumentException e )
			{
				use_default_icon = true;
				e.printStackTrace();
			}
			catch( IllegalAccessException e )
			{
				use_default_icon = true;
				e.printStackTrace();
			}
			catch( NoSuchFieldException e )
			{
				use_default_icon = true;
				e.printStackTrace();
			}
		}

		// The photo variant is tried after the auto one and overrides it. If auto succeeds but
		// photo fails, use_default_icon becomes true again, so the plain name wins over the auto
		// id.
		if( !obs.getImageName().equalsIgnoreCase( "" ) )
		{
			try
			{
				id = DrawableIds.class.getField( iconeName + "_photo" ).getInt( null );
				use_default_icon = false;
			}
			catch( IllegalArgumentException e )
			{
				use_default_icon = true;
				e.printStackTrace();
			}
			catch( IllegalAccessException e )
			{
				use_default_icon = true;
				e.printStackTrace();
			}
			catch( NoSuchFieldException e )
			{
				use_default_icon = true;
				e.printStackTrace();
			}
		}

		// The plain name is used when no suffixed variant applied. If it is missing too, id keeps
		// whatever value was last set.
		if( use_default_icon )
		{
			try
			{
				id = DrawableIds.class.getField( iconeName ).getInt( null );
			}
			catch( IllegalArgumentException e )
			{
				e.printStackTrace();
			}
			catch( IllegalAccessException e )
			{
				e.printStackTrace();
			}
			catch( NoSuchFieldException e )
			{
				e.printStackTrace();
			}
		}
		view.setImageResource( id );
	}

	/**
	 * A new row is inflated for every call; a position past the sub-observation list leaves obs
	 * null, and every part of that row is hidden.
	 */
	@Override
	public View getView( int position
						, View convertView
						, ViewGroup parent
						)
	{
		ObservationAmmateur obs = null;
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View rowView = inflater.inflate( R.layout.obs_list_cont, parent, false );
		final WebView web_view = rowView.findViewById( R.id.imageobs );

		if( position == 0 )
		{
			obs = observation;
		}
		else
		{
			// Position n reads sub-observation n-1, so the guard allows positions up to the list
			// size.
			if( ( observation.getSubObservations() != null ) && ( position <= observation.getSubObservations().size() ) )
			{
				obs = (ObservationAmmateur)observation.getSubObservations().get( position - 1 );
			}
		}

		if( obs != null )
		{
			//----Set signaler listener

			int admin_level = activity.getAdminLevel();

			// admin_level is passed as the listener mode. Level 1 relabels the button for
			// deletion, and SignalClickListener and SignalConfirmListener treat mode 1 as delete
			// and any other value as report.
			Button button = rowView.findViewById( R.id.signaler );
			if( admin_level == 1 )
			{
				button.setText( activity.getResources().getString( R.string.supprimer ) );
			}
			button.setOnClickListener( new SignalClickListener( this, admin_level, obs ) );

			// This copy exists because obs is assigned more than once, so the anonymous click
			// listener below cannot capture obs itself.
			ObservationAmmateur fobs = obs;
			Boolean no_image = obs.getImageName().equalsIgnoreCase( "" );
			Button butt = rowView.findViewById( R.id.showimage );
			TextView message = rowView.findViewById( R.id.message );
			TextView messagebis = rowView.findViewById( R.id.messagebis );
			ImageView icone = rowView.findViewById( R.id.iconeobs );

			String mess = obs.buildDetailText( activity );
			if( no_image )
			{
				web_view.setVisibility( View.GONE );
				butt.setVisibility( View.GONE );

				message.setText( mess );
				messagebis.setVisibility( View.GONE );

				setWeatherIcon( icone, obs );
			}
			else
			{
				// The first line goes to messagebis and the rest, after the newline, goes to
				// message. With no newline inx is -1 and substring(0, -1) throws.
				int inx = mess.indexOf( '\n' );
				String m1 = mess.substring( inx + 1 );
				message.setText( m1 );
				m1 = mess.substring( 0, inx );
				messagebis.setText( m1 );
				icone.setVisibility( View.GONE );
				int scale;
				// The initial scale depends on display width, for example 84 * 1080 / 1300 = 69 in
				// portrait, or 50 * 1920 / 1300 = 73 in landscape (integer division). scale is
				// assigned exactly once so the inner WebChromeClient can capture it.
				int portraitScale = 84 * activity.getDisplayWidth() / 1300;

				if( activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
				{
					scale = 50 * activity.getDisplayWidth() / 1300;
				}
				else
				{
					scale = portraitScale;
				}

				web_view.getSettings().setLoadWithOverviewMode( true );
				web_view.requestLayout();
				web_view.setInitialScale( scale );
				web_view.loadUrl( "https://www.obs-host.example/images/observations/" + obs.getImageName() );
				web_view.requestLayout();
				web_view.setInitialScale( scale );
				web_view.setBackgroundColor( 12180476 );
				// The scale is applied again once loading reaches 100 percent, so the fully loaded
				// page keeps the chosen zoom.
				web_view.setWebChromeClient(
					new WebChromeClient()
					{
						public void onProgressChanged( WebView view
							, int progress
							)
						{
							if( progress == 100 )
							{
								web_view.requestLayout();
								web_view.setInitialScale( scale );
							}
						}
					}
				);

				butt.setOnClickListener(
					new View.OnClickListener()
					{
						public void onClick( View v )
						{
							activity.showObservation( fobs, dialog );
						}
					}
				);
			}
		}
		else
		{
			// This row has no observation, so the web view, report button, message and icon are
			// all hidden, which leaves an empty row.
			TextView message = rowView.findViewById( R.id.message );
			Button butt = rowView.findViewById( R.id.signaler );
			ImageView icone = rowView.findViewById( R.id.iconeobs );

			web_view.setVisibility( View.GONE );
			butt.setVisibility( View.GONE );
			message.setVisibility( View.GONE );
			icone.setVisibility( View.GONE );
		}

		return rowView;
	}
}

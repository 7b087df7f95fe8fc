/*
 * Drives the screen where a user composes a weather observation and turns the entries into a
 * string array for sending. onStart stamps the current day and hour into dateText and the minute
 * into a hint, hides every step past the first, and restores the chosen levels and photo state
 * from the activity. setLevel1 and setLevel2 reveal the value fields that fit the chosen pair of
 * levels, while setDate and setWindDirection record later picks. buildRecord reads dateText at
 * fixed character positions and validates each field. It returns null on the first bad one,
 * usually after a toast, or returns twelve values.
 */
package app.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DepositFragment extends Fragment
{
    public View rootView;
    public Button dateButton;
    public TextView commentsView;
    public EditText commentEdit;
    public Button sendButton;
    public String userEmail;
    public ImageView displayedImage;
    public ImageButton deleteImageButton;
    public CheckBox imageCheckBox;
    public UltraMainActivity activity;
    public String dateText;

    /**
     * -1 means no level has been chosen yet; onStart then takes both levels and their labels from
     * the activity.
     */
    public int level1 = -1;
    public int level2 = -1;
    public String level1Label = "Niveau un : ";
    public String level2Label = "Niveau deux : ";
    public TextView level3Label;
	public EditText level3Input;
    public TextView degreeLabel;
    public TextView level3bisLabel;
	public EditText level3bisInput;
    public TextView level3bisUnitLabel;
    public Button level3bisButton;
    public Button stepTwoButton;
    /**
     * 42 marks that no wind direction has been picked; buildRecord refuses a wind observation
     * while it still holds 42.
     */
    public int windDirection = 42;

    /**
     * Calculate the sampling size based on reqWidth
     * @param options: decoding options holding the image width
     * @param reqWidth: width
     * @return sampling
     */
    public static int computeInSampleSize(BitmapFactory.Options options, int reqWidth)
    {
        // Doubles the factor until the sampled width fits both reqWidth and 2047 pixels, so the
        // result is always a power of two. Example: width 3000 and reqWidth 1080 try 2 (1500, too
        // wide), then 4 (750), returning 4; width 900 returns 1.
        int width = options.outWidth;

        int inSampleSize = 1;
        if (width > reqWidth || width > 2047)
        {
            inSampleSize = 2;
            while ((width / inSampleSize) > reqWidth || (width / inSampleSize) > 2047)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails unless the host is an UltraMainActivity; every later call through
        // activity relies on this field.
        this.activity = (UltraMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.depos, container, false);
    }

    /**
     * Loads a scaled image from filename keeping ratio and size less or equal reqWidth
     * @param filename: the file to load
     * @param reqWidth: max size of the picture
     * @return the scaled bitmap
     * @throws FileNotFoundException : if file is not found
     */
    public Bitmap loadScaledBitmap(String filename, int reqWidth) throws FileNotFoundException {

        BitmapFactory.Options options = null;

        InputStream is = null;

        // Either openInputStream call throws FileNotFoundException for a missing uri, and that
        // exception propagates to the caller.
        ContentResolver resolver = activity.getContentResolver();

        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // reads only the image size so that the sampling can be computed
        InputStream boundsStream = resolver.openInputStream(Uri.parse(filename));
        BitmapFactory.decodeStream(boundsStream, null, options);
        if (boundsStream != null)
        {
            try
            {
                boundsStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Uses the outWidth filled by the bounds pass; that stream was consumed, so the uri is
        // opened a second time for the real decode.
        options.inSampleSize = computeInSampleSize(options, reqWidth);
        options.inJustDecodeBounds = false;

        is = resolver.openInputStream(Uri.parse(filename));
        // decodeStream returns null when the data cannot be decoded, and that null is returned
        // unchanged.
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        if (is != null)
        {
            try
            {
                is.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
	 * Hide image activity by clearing image name, hiding checkbox and removing ressource.
	 */
	public void resetImage(){
		// The check box and delete button are looked up again, so this works even when onStart has not
		// yet assigned them.
		final TextView pic  = rootView.findViewById(R.id.imginfo);
		pic.setText("");
		pic.setVisibility(View.GONE);
		imageCheckBox = rootView.findViewById(R.id.checkImg) ;
		imageCheckBox.setVisibility(View.GONE);
		deleteImageButton = rootView.findViewById(R.id.delImg);
		deleteImageButton.setVisibility(View.GONE);

		// displayedImage must already be set by onStart or showImageSection; the transparent
		// resource replaces the loaded bitmap.
		displayedImage.setVisibility(View.GONE);
		displayedImage.setImageResource(android.R.color.transparent);
	}

    @Override
    public void onStart() {
        super.onStart();
        // getView is non-null here because onCreateView returned the inflated layout.
        rootView = getView();

        // sets date and hour
        dateButton = rootView.findViewById(R.id.datebutton);

		/*
		 * cale is formated 'new date'
		 * heure is formated 'new hour'
		 */
        Calendar cale = Calendar.getInstance();
        int heure = cale.get(Calendar.HOUR_OF_DAY);
        int jour = cale.get(Calendar.DAY_OF_MONTH);

        // Calendar months count from 0, so 1 is added.
        int mois = cale.get(Calendar.MONTH)+1;

        String moisText = String.valueOf(mois);
        if (mois < 10)
            moisText = "0" + mois;
        String jourText = String.valueOf(jour);
        if (jour < 10)
            jourText = "0" + jour;
        String heureText = String.valueOf(heure);
        if (heure < 10)
            heureText = "0" + heure;
        // Zero padding keeps a fixed layout, e.g. Le 05/03 à 09h: day at characters 3-4, month at
        // 6-7 and hour at 11-12, the positions buildRecord reads.
        dateText = "Le " + jourText + "/" + moisText + " à " + heureText + "h";
        dateButton.setText(dateText);

        // sets time
        EditText time = rootView.findViewById(R.id.editText1);
        // The current minute is only a hint; buildRecord falls back to it when the field is left
        // empty.
        int min = cale.get(Calendar.MINUTE);
        if (min<10)
        	time.setHint("0"+min);
        else
        	time.setHint(String.valueOf(min));
        
        time.clearFocus();
        
        TextView vi = rootView.findViewById(R.id.ville);
        vi.setVisibility(View.GONE);

       stepTwoButton = rootView.findViewById(R.id.buttonetape2);
       level3Label = rootView.findViewById(R.id.niveau3);
	   level3Input = rootView.findViewById(R.id.editText2);
	   degreeLabel = rootView.findViewById(R.id.degre);
	   level3bisLabel = rootView.findViewById(R.id.niveau3bis);
	   level3bisInput = rootView.findViewById(R.id.editTextNiv3bis);
	   level3bisUnitLabel = rootView.findViewById(R.id.textViewNiv3bisUnit);
       level3bisButton = rootView.findViewById(R.id.buttonNiv3bis);
       commentsView = rootView.findViewById(R.id.commentaires);
       commentEdit = rootView.findViewById(R.id.editCommentaire);
       sendButton = rootView.findViewById(R.id.sendObs);
       deleteImageButton = rootView.findViewById(R.id.delImg);
       displayedImage = rootView.findViewById(R.id.imgdisp);
       imageCheckBox = rootView.findViewById(R.id.checkImg);

       // All later steps start hidden; setLevel1 and setLevel2 reveal them as levels are chosen.
       stepTwoButton.setVisibility(View.GONE);
       level3Label.setVisibility(View.GONE);
       level3Input.setVisibility(View.GONE);
       degreeLabel.setVisibility(View.GONE);
       level3bisLabel.setVisibility(View.GONE);
       level3bisInput.setVisibility(View.GONE);
       level3bisUnitLabel.setVisibility(View.GONE);
       level3bisButton.setVisibility(View.GONE);
       commentsView.setVisibility(View.GONE);
       commentEdit.setVisibility(View.GONE);
       sendButton.setVisibility(View.GONE);
       deleteImageButton.setVisibility(View.GONE);

    	if (activity==null)
    	{
    		showImageSection();
    	}
    	else
    	{
        	// When the activity holds a photo, the image section is shown and the activity is
        	// marked not ready.
        	if (activity.hasPhoto())
        	{
        		showImageSection();
        		activity.setReady(false);
        	}
    	}

		// gets the user's email
		userEmail =activity.getUserEmail();
		final TextView w  = rootView.findViewById(R.id.pseudo);
		w.setText(userEmail);

		// Levels already kept by this fragment survive a restart; only the -1 state pulls them
		// from the activity.
		if (level1==-1)
		{
			level1 = activity.getEtapeUn();
			level2 = activity.getEtapeDeux();

			level1Label = activity.getEtapeUnLabel();
			level2Label = activity.getEtapeDeuxLabel();
		}

        // A level 2 is restored only when a level 1 exists.
        if (level1>=0)
        {
			setLevel1( level1, level1Label);
			if (level2>=0)
			{
				setLevel2( level2, level2Label);
			}
        }
    }

	////////////////////////////           RECORD     ////////////////////////////
	public String[] buildRecord()
	{
		// Slots: 0 email, 1 longitude, 2 latitude, 3 date, 4 local time, 5 and 6 levels, 7 level 3
		// value, 8 level 3bis value or wind direction, 9 comment, 10 password hash, 11 UTC date
		// and time.
		String result[] =  new String[12];
		result[0] = userEmail;
		result[10] = activity.getPasswordHash();

		// gets coordinates
		String lat = String.valueOf(activity.getLatitude());
		String lon = String.valueOf(activity.getLongitude());
		// Both coordinates printing as 0.0 is taken as no position, and the record is refused with
		// a toast.
		if (("0.0".equals(lat))&&("0.0".equals(lon)))
		{
			final Toast toast = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.coordsi), Toast.LENGTH_LONG);
			toast.show();
			return null;
		}
		result[1] = lon;
		result[2] = lat;

        final Calendar calendar = Calendar.getInstance();
		// Offset in minutes, daylight saving included, e.g. 3600000 + 3600000 ms divided by 60000
		// gives 120.
		final int fuseau = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))/60000;

		// gets date
		// A December day chosen in January is last year's.
		final int year = calendar.get(Calendar.YEAR) - (Integer.parseInt(dateText.substring(6, 8)) > calendar.get(Calendar.MONTH) + 1 ? 1 : 0);
		String monthDigits = dateText.charAt(6)+""+dateText.charAt(7);
		String dayDigits = dateText.charAt(3)+""+dateText.charAt(4);
		result[3] = year+"-"+monthDigits+"-"+dayDigits;

		// gets hour
		String her = dateText.charAt(11)+""+dateText.charAt(12);
		// Current hour, used below to reject a typed minute later than now within the same hour.
		int ihero = calendar.get(Calendar.HOUR_OF_DAY);
		int ihe;
		try
		{
			// An hour that does not parse ends the build with only a log entry, no toast.
			ihe = Integer.parseInt(her);
		}catch (NumberFormatException e) {
			Log.d("null","parse heure");
			return null;
		}
		
		int ihm;
		EditText minutes = rootView.findViewById(R.id.editText1);
		CharSequence min = minutes.getText();
		// With an empty field the hint's minute is used, and no range check is applied to it.
		if (min.length()==0)
		{
		    min = minutes.getHint();
		    try
		    {
		    	ihm = Integer.parseInt(String.valueOf(min));
		    }catch (NumberFormatException e) {
				Log.d("null","parse minutes");
		    	return null;
		    }	
		    // Hour and minute are packed as HHMM and zero-padded to four digits, e.g. 9:05 gives
		    // 905, then 0905, then 09:05; 0:07 gives 7, then 0007, then 00:07.
		    int heumn = ihe*100+ihm;
		    
		    if (heumn>999)
		    	her=String.valueOf(heumn);
		    if ((heumn<1000)&&(heumn>99))
		    	her = "0"+heumn;
		    if ((heumn<100)&&(heumn>9))
		    	her = "00"+heumn;
		    if (heumn<10)
            	her = "000"+heumn;
		    
		    her = her.substring(0,2)+":"+her.substring(2);
		}
		else
		{
			try
		    {
		    	 ihm = Integer.parseInt(String.valueOf(min));
		    }catch (NumberFormatException e) {
					final Toast toa = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.nbmi), Toast.LENGTH_LONG);
					toa.show();
			    	return null;
		    }
			// A typed minute must be 0-59 and, when the chosen hour is the current hour, not after
			// the current minute.
			if(((ihm < 0) || (ihm >59)) 
				|| ((ihm > calendar.get(Calendar.MINUTE))&&(ihe==ihero)))
			{
					final Toast toa = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.nbmi), Toast.LENGTH_LONG);
			    	toa.show();
			    	return null;
			}
			else
			{
				int heumn = ihe*100+ihm;
			    
			    if (heumn>999)
			    	her=String.valueOf(heumn);
			    if ((heumn<1000)&&(heumn>99))
			    	her = "0"+heumn;
			    if ((heumn<100)&&(heumn>9))
			    	her = "00"+heumn;
			    if (heumn<10)
	            	her = "000"+heumn;
			    
			    her = her.substring(0,2)+":"+her.substring(2);
			}
		}
		// Slot 4 ends as HH:mm:00 in local time.
		her = her+":00";

		String day = dateText.charAt(3)+""+dateText.charAt(4);
		String month = dateText.charAt(6)+""+dateText.charAt(7);
		int dd=0;
		int dm=0;
		try
		{
			// Day and month come from the same fixed positions; a parse failure returns null
			// without a toast.
			dm = Integer.parseInt(month);
			dd = Integer.parseInt(day);
		}catch (NumberFormatException e) {
			return null;
		}
		

		// Shifting the local date and time back by the offset gives UTC wall-clock time, e.g.
		// 14:05 with offset 120 formats as 12:05; the offset used is the current one.
		Calendar time = Calendar.getInstance();
		time.set(year, dm-1 ,dd, ihe, ihm);
		time.add(Calendar.MINUTE, -fuseau);

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.getDefault());
		result[4] = her;
		String utcDateTime = df.format(time.getTime());
		result[11] = utcDateTime + ":00";

		// Slots 5 and 6 start as the raw levels; for level 1 = 5, slot 6 may be overwritten below.
		result[5] = String.valueOf(level1);
		result[6] = String.valueOf(level2);

		result[7] = String.valueOf(level3Input.getText());
		if (level1==5) // Nebulosité et température
		{
			// Level 1 = 5 requires a temperature, so an empty field is refused.
			if (result[7].length()==0)
			{
				final Toast toast = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.notemp), Toast.LENGTH_LONG);
				toast.show();
				return null;
			}
			float f;
			try 
			{
				f = Float.parseFloat(result[7]);
			}catch (NumberFormatException e) {
				final Toast to = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.badtemp), Toast.LENGTH_LONG);
				to.show();
				return null;
			}
			// Only temperatures up to 0 or from 30 pass, so level 2 becomes 0 for f ≤ 0 and 1 for
			// f ≥ 30, e.g. -2 gives 0 and 32 gives 1.
			if ((f > 0) && (f < 30))
			{
				final Toast tost = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.badtempbis), Toast.LENGTH_LONG);
				tost.show();
				return null;
			}
			if ((f < -30)||(f > 50))
			{
				final Toast tos = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.badtemptris), Toast.LENGTH_LONG);
				tos.show();
				return null;
			}
			if (f < 1)/* force level 2 */
				result[6] = "0";
			if (f > 29)/* force level 2 */
				result[6] = "1";
		}	

		// Level 1 = 5 falls into the else branch below, where its temperature is range-checked
		// again and truncated.
		if (level1==4)
		{
			if (result[7].length()==0)
			{
				final Toast toast = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.novit), Toast.LENGTH_LONG);
				toast.show();
				return null;
			}
			float f;
			try 
			{
				f = Float.parseFloat(result[7]);
			}catch (NumberFormatException e) {
				final Toast to = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.badwind), Toast.LENGTH_LONG);
				to.show();
				return null;
			}
			// Wind speed must lie within 49-200 km/h.
			if ((f < 49)||(f > 200))
			{
				final Toast tos = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.badwindbis), Toast.LENGTH_LONG);
				tos.show();
				return null;
			}
			// Truncates to one decimal, e.g. 75.37 becomes 753.7, then 753, then 75.3.
			f *= 10;
			result[7] = String.valueOf(((int)f)/10.0F);
			if (windDirection==42)
			{
				final Toast tos = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.nodir), Toast.LENGTH_LONG);
				tos.show();
				return null;
			}
			// Slot 8 carries the numeric direction chosen through setWindDirection.
			result[8] = String.valueOf(windDirection);
		}
		else
		{
			// Here the level 3 value is optional; when given, it must lie within -30 to 50.
			if (result[7].length()>0)
			{
				float f;
				try 
				{
					f = Float.parseFloat(result[7]);
				}catch (NumberFormatException e) {
					final Toast to = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.badtemp), Toast.LENGTH_LONG);
					to.show();
					return null;
				}
				if ((f < -30)||(f > 50))
				{
					final Toast tos = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.badtemptris), Toast.LENGTH_LONG);
					tos.show();
					return null;
				}
				// Same one-decimal truncation; negative values truncate toward zero, e.g. -5.37
				// becomes -5.3.
				f *= 10;
				result[7] = String.valueOf(((int)f)/10.0F);
			}

			// gets level 3bis
			result[8] = String.valueOf(level3bisInput.getText());
			// An empty 3bis value is sent as an empty string.
			if (result[8].length() >0)
			{
				float f;
				try 
				{
					f = Float.parseFloat(result[8]);
				}catch (NumberFormatException e)
				{
					final Toast to = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.noval), Toast.LENGTH_LONG);
					to.show();
					return null;
				}
				// Same level code as in setLevel2, e.g. level 1 = 3 and level 2 = 1 give 31; for
				// the listed codes the amount may not exceed 500.
				switch(level1*10+level2)
				{
					case 10 :
					case 11 :
					case 12 :
					case 13 :
					case 14 :
					case 20 :
					case 21 :
					case 22 :
					case 23 :
					case 30 :
					case 31 :
					case 32 :
					case 33 :
					case 34 :
					case 36 :
					case 37 :
						if (f > 500)
						{
							final Toast tos = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.milimax), Toast.LENGTH_LONG);
							tos.show();
							return null;
						}
					break;
				}
				f *= 10;
				result[8] = String.valueOf(((int)f)/10.0F);
			}
		}

		// gets comment
		CharSequence comment = commentEdit.getText();
		// Comments of 300 characters or more are refused.
		if (comment.length() >299)
		{
			final Toast toast = Toast.makeText(activity.getApplicationContext(), this.getResources().getString(R.string.commentmax), Toast.LENGTH_LONG);
			toast.show();
			return null;
		}
		// Spaces become underscores one for one, so the length is kept, e.g. gros orage becomes
		// gros_orage.
		char[] tocom = new char[comment.length()];
		for (int p=0;p<comment.length();p++)
		{
			if (comment.charAt(p)==' ')
				tocom[p] = '_';
			else
				tocom[p] = comment.charAt(p);
		}
		result[9] = String.valueOf(tocom);

		Log.d("result",String.valueOf(result));
		return result;
	}
	
	public Boolean isImageChecked()
	{
		 // Needs imageCheckBox set by onStart, resetImage or showImageSection; the result is boxed
		 // into a Boolean.
		 return imageCheckBox.isChecked();
	}
	
	//////////////////    SET WIND DIRECTION    ///////////////////
	public void setWindDirection(String direction, int wind)
	{
		// The numeric direction goes into the record, while the text only labels the button.
		windDirection = wind;
		level3bisButton.setText(direction);
	}

	/**
	 * Sets the dateText variable and the text shown in the dateButton view.
	 * @param newDayHourMinute the new date text
	 */
	public void setDate(String newDayHourMinute)
	{
		// The text must keep the layout built in onStart, because buildRecord reads fixed
		// character positions of dateText.
		dateButton.setText(newDayHourMinute);
		this.dateText = newDayHourMinute;
	}

	/**
	 * Personalizes interface aspect based on the selected levels, hiding or unhiding UI elements.
	 * Shows comments elements and resets level3 texts and units.
	 * @param level2 level 2 selected
	 * @param buttonLevel2Text Text to display in current level 2 button
	 */
	public void setLevel2( int level2,  String buttonLevel2Text)
	{
		this.level2 = level2;
		this.level2Label = buttonLevel2Text;
		final Button lev2 = rootView.findViewById(R.id.buttonetape2);
		lev2.setText(level2Label);
		// Every value field is hidden first so that only the case below decides what shows; each
		// shown field is also emptied, so choosing a level 2 again clears typed values.
		level3Label.setVisibility(View.GONE);
	    level3Input.setVisibility(View.GONE);
	    degreeLabel.setVisibility(View.GONE);
	    level3bisLabel.setVisibility(View.GONE);
	    level3bisInput.setVisibility(View.GONE);
	    level3bisUnitLabel.setVisibility(View.GONE);
	    level3bisButton.setVisibility(View.GONE);
		// The code level1*10+level2 picks the fields, e.g. 31 shows temperature plus snow height
		// in cm, 41 wind speed in km/h plus a direction button, 12 temperature plus rain in mm;
		// unlisted codes show none.
		switch(level1*10+this.level2)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 24:
			case 25:
			case 35:
				level3Label.setVisibility(View.VISIBLE);
				level3Input.setVisibility(View.VISIBLE);
				degreeLabel.setVisibility(View.VISIBLE);
				level3Label.setText(this.getResources().getString(R.string.tempsabis));
				level3Input.setText("");
				degreeLabel.setText("°C");
				break;
			case 30:
			case 31:
			case 32:
				level3Label.setVisibility(View.VISIBLE);
				level3Input.setVisibility(View.VISIBLE);
				degreeLabel.setVisibility(View.VISIBLE);
				level3bisLabel.setVisibility(View.VISIBLE);
				level3bisInput.setVisibility(View.VISIBLE);
				level3bisUnitLabel.setVisibility(View.VISIBLE);
				level3Label.setText(this.getResources().getString(R.string.tempsabis));
				level3Input.setText("");
				degreeLabel.setText("°C");
				level3bisLabel.setText(this.getResources().getString(R.string.hneige));
				level3bisInput.setText("");
				level3bisUnitLabel.setText("cm");
				break;
			case 40:
			case 41:
				level3Label.setVisibility(View.VISIBLE);
				level3Input.setVisibility(View.VISIBLE);
				degreeLabel.setVisibility(View.VISIBLE);
				level3bisLabel.setVisibility(View.VISIBLE);
				level3bisButton.setVisibility(View.VISIBLE);
				level3Label.setText(this.getResources().getString(R.string.windv));
				level3Input.setText("");
				degreeLabel.setText("km/h");
				level3bisLabel.setText(this.getResources().getString(R.string.windir));
				level3bisButton.setText(this.getResources().getString(R.string.select));
				break;
			case 50 :
				level3Label.setVisibility(View.VISIBLE);
				level3Input.setVisibility(View.VISIBLE);
				degreeLabel.setVisibility(View.VISIBLE);
				level3Label.setText(this.getResources().getString(R.string.tempsas));
				level3Input.setText("");
				degreeLabel.setText("°C");
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 33:
			case 34:
			case 36:
			case 37:
				level3Label.setVisibility(View.VISIBLE);
				level3Input.setVisibility(View.VISIBLE);
				degreeLabel.setVisibility(View.VISIBLE);
				level3bisLabel.setVisibility(View.VISIBLE);
				level3bisInput.setVisibility(View.VISIBLE);
				level3bisUnitLabel.setVisibility(View.VISIBLE);
				level3Label.setText(this.getResources().getString(R.string.tempsabis));
				level3Input.setText("");
				degreeLabel.setText("°C");
				level3bisLabel.setText(this.getResources().getString(R.string.qeau));
				level3bisInput.setText("");
				level3bisUnitLabel.setText("mm");
				break;
			default:
				break;
		}

		// Comments and the send button appear only once a level 2 is chosen.
		if ((this.level2 != -1))
		{
			commentsView.setVisibility(View.VISIBLE);
			commentEdit.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Button listener to launch UI elements and data for level1 method. Shows level1 and level2 menus hiding level3 refs.
	 * For level 1 = 5 the temperature level 2 is selected directly.
	 * @param level1 level 1 selected
	 * @param level1Button Text to display in current level 1 button
	 */
	public void setLevel1(int level1,  String level1Button)
	{
		this.level1 = level1;
		this.level1Label = level1Button;
		final Button lev1 = rootView.findViewById(R.id.buttonetape1);
		lev1.setText(level1Button);
    	// Choosing a level 1 hides all later fields, comments and send included, until a level 2
    	// is chosen.
    	stepTwoButton.setVisibility(View.VISIBLE);
        level3Label.setVisibility(View.GONE);
	    level3Input.setVisibility(View.GONE);
	    degreeLabel.setVisibility(View.GONE);
	    level3bisLabel.setVisibility(View.GONE);
	    level3bisInput.setVisibility(View.GONE);
	    level3bisUnitLabel.setVisibility(View.GONE);
	    level3bisButton.setVisibility(View.GONE);
        commentsView.setVisibility(View.GONE);
        commentEdit.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);

        if (level1==5) // nebulosity and temperature
        {
        	// Level 1 = 5 is given level 2 = 0 at once, stored in the activity as well as here.
        	activity.setEtapeDeux(0);
			setLevel2(0, activity.getResources().getString(R.string.temperature));
        }
	}

	public void showImageSection()
	{
		// attache un nom image
        TextView b  = rootView.findViewById(R.id.imginfo);
        b.setVisibility(View.VISIBLE);
        b.setText(getResources().getString(R.string.imgdroit));
        // The checkbox is reset to unchecked each time the section is shown.
        imageCheckBox = rootView.findViewById(R.id.checkImg) ;
        imageCheckBox.setVisibility(View.VISIBLE);
        imageCheckBox.setText(getResources().getString(R.string.imgnom));
        imageCheckBox.setChecked(false);
        deleteImageButton = rootView.findViewById(R.id.delImg);
        deleteImageButton.setVisibility(View.VISIBLE);

		if (activity!=null)
		{
			// The photo path value is used as the uri of the image to load. A missing file
			// only logs, and the image view stays visible but empty.
			String nom = activity.getPhotoPath();
			displayedImage = rootView.findViewById(R.id.imgdisp);
			displayedImage.setVisibility(View.VISIBLE);
			try
			{
				// Loaded with power-of-two sampling so its width fits the display width.
				Bitmap emp = loadScaledBitmap(nom, activity.getDisplayWidth());
				displayedImage.setImageBitmap(emp);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}

        // Focus leaves the minute field, as it does in onStart.
        final EditText time1 = rootView.findViewById(R.id.editText1);
        time1.clearFocus();
	}
}

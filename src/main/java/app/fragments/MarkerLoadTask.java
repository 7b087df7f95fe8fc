/*
 * Turns a list of observations into map markers and also decides which observations the map shows.
 * doInBackground first drops entries without a calendar. When the first entry has merge id -1, it
 * picks a pictogram drawable id for each entry. It then hides entries according to the activity's
 * mode and folds entries at the same coordinates into the newest one. After dropping entries older
 * than the activity's time window, it hands the kept and discarded lists to the activity and
 * builds one MarkerOptions per kept observation. onPostExecute passes the markers on to the
 * activity, or only restores its title when building them failed.
 */
package app.fragments;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.braleno.meteo60.ObservationAmmateur;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The type arguments mean no input, no progress values, and a list of marker options as the
 * result.
 */
public class MarkerLoadTask extends TimedAsyncTask<Void, Void, ArrayList<MarkerOptions>> {

	/**
	 * Starts as the caller's list, which doInBackground filters and prunes in place. Later this
	 * field is pointed at a new list of the kept observations.
	 */
	public ArrayList<ObservationAmmateur> observations;
	public UltraMainActivity activity;
    /**
     * Collects observations hidden by mode, merged into another one, or too old. Each contains
     * check keeps an entry from being added twice.
     */
    public ArrayList<ObservationAmmateur> discarded ;
    /**
     * Set only when building markers throws NoClassDefFoundError; deliverResult reads it to choose
     * between the two activity calls.
     */
    public Boolean failed = false;

    public ArrayList<MarkerOptions> markers ;

    /**
     * Keeps a reference to the caller's list itself, not a copy, and starts discarded empty.
     */
    public MarkerLoadTask(ArrayList<ObservationAmmateur> observations, UltraMainActivity activity){
        this.observations = observations;
        this.activity = activity;
        this.discarded=new ArrayList<ObservationAmmateur>();
    }

    @Override
    public void onPostExecute(ArrayList<MarkerOptions> result) {
        deliverResult(result);
    }

    /**
     * On success the activity receives the marker list. On failure result is null, and the
     * activity is only asked to show its app name title.
     */
    public void deliverResult(ArrayList<MarkerOptions> result) {

        Log.e("initcomm", "post execute");

        if (!failed) {
            activity.updateMarkerOptions(result);
        } else {
            activity.showAppNameTitle();
        }
    }

    /**
     * Predicate for the filter in doInBackground. The age check near the end calls getCalendar on
     * every kept entry, so entries without a calendar must go first.
     */
    public static boolean hasDateTime(ObservationAmmateur i) {
        return i.getCalendar() != null;
    }

    @Override
    public ArrayList<MarkerOptions> doInBackground(Void... params) {
        // CollectionUtils.filter removes in place every element the predicate rejects, so the
        // caller's list loses its entries without a calendar.
        if (CollectionUtils.isNotEmpty(observations)) {

            CollectionUtils.<ObservationAmmateur>filter(observations, i -> hasDateTime(i));
        }

        // Pictograms are computed only when the first entry's merge id is -1. The loop stores a
        // resource id in each entry's merge id, so a list whose first entry already holds one
        // skips this block.
        if(CollectionUtils.isNotEmpty(observations) && observations.get(0).getMergeId()==-1) {
            Log.e("initcomm", "init pictos");

            long currentTimeMillis = new Date().getTime();

            for (int i = 0; i < observations.size(); i++) {

                String result = "";
                int age = 4;
                // Two level digits form one code. levelOne 2 and levelTwo 1 give 21, which picks
                // orageorganise in the switch below.
                int level = 10 * observations.get(i).getLevelOne() + observations.get(i).getLevelTwo();

                long value = observations.get(i).getTimestamp();

                // age bucket of the observation, in hours
                if (value > (currentTimeMillis - 21600000)) {
                    // The checks run from the oldest threshold to the newest, so the last one
                    // passed wins. An observation 90 minutes old passes the 6, 5, 4, 3 and 2 hour
                    // tests and ends with age 2. One that is 6 hours or older keeps the starting
                    // 4, and a timestamp in the future is set back to 4 by the last test.
                    age = 6;
                }

                if (value > (currentTimeMillis - 18000000)) {
                    age = 5;
                }

                if (value > (currentTimeMillis - 14400000)) {
                    age = 4;
                }

                if (value > (currentTimeMillis - 10800000)) {
                    age = 3;

                }

                if (value > (currentTimeMillis - 7200000)) {
                    age = 2;

                }

                if (value > (currentTimeMillis - 3600000)) {
                    age = 1;

                }

                if (value > (currentTimeMillis)) {
                    age = 4;

                }

                // Quality 2 selects the _nuit variant and every other value gives _jour. Names
                // come out like pluiefaible_02_jour.
                String postfix = "_jour";
                if (observations.get(i).getQuality() == 2) {
                    postfix = "_nuit";
                }


                // Codes that no case lists, such as 8 or 16, fall through to degage.
                switch (level) {
                    case 0:
                        result = "degage_0" + age + postfix;
                        break;
                    case 1:
                        result = "voile_0" + age + postfix;
                        break;
                    case 2:
                        result = "peunuageux_0" + age + postfix;
                        break;
                    case 3:
                        result = "nuageux_0" + age + postfix;
                        break;
                    case 4:
                        result = "tresnuageux_0" + age + postfix;
                        break;
                    case 5:
                        result = "couvert_0" + age + postfix;
                        break;
                    case 6:
                        result = "brouillard_0" + age + postfix;
                        break;
                    case 7:
                        result = "brouillardgivrant_0" + age + postfix;
                        break;
                    case 40:
                    case 41:
                        // For these codes the humidity string holds a direction number from one or
                        // two digits, such as "12" giving 12. Values from 0 to 15 map to 16
                        // compass points; anything else falls back to "degage". An empty string
                        // throws here; a one-character one is a single digit.
                        int direction = observations.get(i).getHumidity().charAt(0) - 48;
                        char letter2 = observations.get(i).getHumidity().length() > 1 ? observations.get(i).getHumidity().charAt(1) : ' ';
                        if (letter2 > 47 && letter2 < 58) {
                            direction = 10 * direction + (letter2 - 48);
                        }

                        switch (direction) {
                            case 0:
                                result = "n_0" + age + postfix;
                                break;
                            case 1:
                                result = "nne_0" + age + postfix;
                                break;
                            case 2:
                                result = "ne_0" + age + postfix;


                                break;
                            case 3:
                                result = "ene_0" + age + postfix;
                                break;
                            case 4:
                                result = "e_0" + age + postfix;
                                break;
                            case 5:
                                result = "ese_0" + age + postfix;
                                break;
                            case 6:
                                result = "se_0" + age + postfix;
                                break;
                            case 7:
                                result = "sse_0" + age + postfix;
                                break;
                            case 8:
                                result = "s_0" + age + postfix;
                                break;
                            case 9:
                                result = "sso_0" + age + postfix;
                                break;
                            case 10:
                                result = "so_0" + age + postfix;
                                break;
                            case 11:
                                result = "oso_0" + age + postfix;
                                break;
                            case 12:
                                result = "o_0" + age + postfix;
                                break;
                            case 13:
                                result = "ono_0" + age + postfix;
                                break;
                            case 14:
                                result = "no_0" + age + postfix;
                                break;
                            case 15:
                                result = "nno_0" + age + postfix;
                                break;
                            default:
                                result = "degage_0" + age + postfix;
                                break;
                        }
                        break;





                    case 10:
                        result = "pluiefaible_0" + age + postfix;
                        break;
                    case 11:
                        result = "pluieforte_0" + age + postfix;
                        break;
                    case 12:
                        result = "aversefaible_0" + age + postfix;
                        break;
                    case 13:
                        result = "averseforte_0" + age + postfix;
                        break;
                    case 14:
                        result = "bruine_0" + age + postfix;
                        break;
                    case 15:
                        result = "inondation_0" + age + postfix;
                        break;
                    case 20:
                        result = "orageisole_0" + age + postfix;
                        break;
                    case 21:
                        result = "orageorganise_0" + age + postfix;
                        break;
                    case 22:
                        result = "grele_0" + age + postfix;
                        break;
                    case 23:
                        result = "gresil_0" + age + postfix;
                        break;
                    case 24:
                        result = "cumulonimbus_0" + age + postfix;
                        break;
                    case 25:
                        result = "tornadetrombetuba_0" + age + postfix;
                        break;


                    case 30:
                        result = "averseneige_0" + age + postfix;
                        break;
                    case 31:
                        result = "neigefaible_0" + age + postfix;
                        break;
                    case 32:
                        result = "neigeforte_0" + age + postfix;
                        break;
                    case 33:
                        result = "pluieverglacante_0" + age + postfix;
                        break;
                    case 34:
                        result = "bruineverglacante_0" + age + postfix;
                        break;
                    case 35:
                        result = "glacesol_0" + age + postfix;
                        break;
                    case 36:
                        result = "pluieneige_0" + age + postfix;
                        break;
                    case 37:
                        result = "aversepluieneige_0" + age + postfix;
                        break;




                    case 50:
                        result = "gelee_0" + age + postfix;
                        break;
                    case 51:
                        result = "canicule_0" + age + postfix;
                        break;
                    case 99:

                        // pictogram derived from temperature and humidity
                        int temperature = 10;
                        // Up to three leading characters are read as digits, and a leading minus
                        // sign sets sign. "-12" gives 1, then 12, negated to -12, and "23" gives
                        // 23. An empty string keeps 10. A first character that is neither a digit
                        // nor a minus gives 0, and any following digits still extend it.
                        int sign = 0;
                        String temperatureString = observations.get(i).getTemperature();

                        if (temperatureString.length() > 0) {

                            char letter = temperatureString.charAt(0);
                            if (letter == 45) {
                                sign = 1;
                                temperature = 0;
                            } else {
                                if (letter > 47 && letter < 58)
                                    temperature = (letter - 48);
                                else
                                    temperature = 0;
                            }

                            if (temperatureString.length() > 1) {
                                char secondLetter = temperatureString.charAt(1);
                                if (secondLetter > 47 && secondLetter < 58)
                                    temperature = temperature * 10 + (secondLetter - 48);

                                // The third character counts only after a digit in second place,
                                // so "2x5" stays 2.
                                if (temperatureString.length() > 2 && secondLetter > 47 && secondLetter < 58) {

                                    char thirdLetter = temperatureString.charAt(2);
                                    if (thirdLetter > 47 && thirdLetter < 58)
                                        temperature = thirdLetter - 48 + temperature * 10;
                                }
                            }
                        }

                        if (sign == 1)
                            temperature = -temperature;


                        // Humidity is parsed the same way but without a sign. An empty string
                        // keeps 40, and a non-digit first character gives 0.
                        int humidity = 40;
                        String humidityString = observations.get(i).getHumidity();

                        if (humidityString.length() > 0) {

                            char letter = humidityString.charAt(0);
                            if (letter > 47 && letter < 58)
                                humidity = (letter - 48);
                            else
                                humidity = 0;

                            if (humidityString.length() > 1) {
                                char secondLetter = humidityString.charAt(1);
                                if (secondLetter > 47 && secondLetter < 58)
                                    humidity = humidity * 10 + (secondLetter - 48);

                                if (humidityString.length() > 2 && secondLetter > 47 && secondLetter < 58) {

                                    char thirdLetter = humidityString.charAt(2);
                                    if (thirdLetter > 47 && thirdLetter < 58)
                                        humidity = thirdLetter - 48 + humidity * 10;


                                }
                            }
                        }


                        // Later rules overwrite earlier ones. Humidity 85 with temperature 3 ends
                        // as neigeforte, 40 with 20 gives voile, and 60 gives couvert whatever the
                        // temperature. Humidity from 30 to 50 with a temperature above 25 matches
                        // none of them, so result stays empty.
                        if (humidity < 30 && temperature > 25) {
                            result = "degage_0" + age + postfix;


                        }

                        if (humidity < 51 && temperature < 26) {
                            result = "voile_0" + age + postfix;


                        }

                        if (humidity < 81 && humidity > 50) {
                            result = "couvert_0" + age + postfix;


                        }

                        if (humidity > 80 && temperature < 5) {
                            result = "neigeforte_0" + age + postfix;


                        }

                        if (humidity > 80 && temperature > 4) {
                            result = "pluiefaible_0" + age + postfix;


                        }

                        break;

                    default:
                        result = "degage_0" + age + postfix;
                        break;
                }


                // The drawable is looked up by field name on DrawableIds, and degage_04_jour stays
                // if no field is found. Sources above type 1 try the _auto variant, and a
                // non-empty image name tries the _photo variant, which wins over _auto. The plain
                // name is tried when neither gave an id, or when the photo lookup failed.
                Boolean defaut = true;

                int myDrawableId = R.drawable.degage_04_jour;

                try {
                    if (observations.get(i).getSourceType() > 1) {

                        Field f = app.fragments.DrawableIds.class.getField(result + "_auto");

                        // getInt(null) reads a static field, so no instance is needed.
                        myDrawableId = f.getInt(null);
                        defaut = false;

                    }
                } catch (IllegalArgumentException e) {

                    e.printStackTrace();
                    defaut = true;
                } catch (IllegalAccessException e) {

                    e.printStackTrace();
                    defaut = true;
                } catch (NoSuchFieldException e) {

                    e.printStackTrace();
                    defaut = true;
                }

                try {

                    if (!observations.get(i).getImageName().equalsIgnoreCase("")) {
                        Field f = app.fragments.DrawableIds.class.getField(result + "_photo");

                        myDrawableId = f.getInt(null);
                        defaut = false;
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    defaut = true;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    defaut = true;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    defaut = true;
                }

                if (defaut) {
                try {

                    Field f = app.fragments.DrawableIds.class.getField(result);
                    myDrawableId = f.getInt(null);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();

                } catch (IllegalAccessException e) {
                    e.printStackTrace();

                } catch (NoSuchFieldException e) {
                    e.printStackTrace();

                }
                }

                // Stores the chosen drawable id in the merge id field, the same value tested on
                // the first entry above.
                observations.get(i).setMergeId(myDrawableId);
            }

        }
        Log.e("initcomm", "init pictos done");
        Log.e("initcomm", String.valueOf(observations.size()));

        // Removals run against a copy so that index i still walks every entry while observations
        // shrinks.
        ArrayList<ObservationAmmateur> observationsCopy = new ArrayList<ObservationAmmateur>();

        for(int i = 0 ; i < observations.size();i++){
            observationsCopy.add(observations.get(i));
        }

        int manuAutoMode = activity.getModeManu();

        for(int i=0; i<observationsCopy.size(); i++){

            // Modes 1 and 2 hide sourceType above 1, mode 2 also hides those with no image, and
            // mode 3 hides sourceType 1. Other modes hide nothing here.
            if ((manuAutoMode == 1 || manuAutoMode == 2) && observationsCopy.get(i).getSourceType() > 1){
                // Each hidden entry goes into discarded once, even when several mode rules match
                // it.
                if (!discarded.contains(observationsCopy.get(i))) {
                    discarded.add(observationsCopy.get(i));
                }
                observations.remove(observationsCopy.get(i));
            }

            if (manuAutoMode == 2 && observationsCopy.get(i).getImageName().equalsIgnoreCase("")){
                if (!discarded.contains(observationsCopy.get(i))) {
                    discarded.add(observationsCopy.get(i));
                }
                observations.remove(observationsCopy.get(i));
            }

            if (manuAutoMode == 3 && observationsCopy.get(i).getSourceType() == 1){
                if (!discarded.contains(observationsCopy.get(i))) {
                    discarded.add(observationsCopy.get(i));
                }
                observations.remove(observationsCopy.get(i));
            }

        }


        // Each kept entry starts with an empty sub-list, so the merge below only attaches entries
        // from this run.
        for(int i = 0 ; i<observations.size(); i++){
            observations.get(i).setSubObservations(new ArrayList<ObservationAmmateur>());
        }

        // mergedList starts with every kept entry. The merge removes absorbed entries from it,
        // while observations stays intact for both loops.
        ArrayList<ObservationAmmateur> mergedList = new ArrayList<ObservationAmmateur>();

        for(int i = 0 ; i < observations.size();i++){
            mergedList.add(observations.get(i));
        }

        Log.e("initcomm", "after manu auto : "+observations.size());

        for(int i = 0 ; i<observations.size();i++){

            ObservationAmmateur observation1 = observations.get(i);
            for(int j = 0 ; j<observations.size();j++){

                ObservationAmmateur observation2 = observations.get(j);

                // Coordinates must match exactly with ==. An older entry at the same place is
                // attached to observation1 and leaves mergedList, so the newest entry at each
                // place is the one shown.
                if(observation1.getLatitude() == observation2.getLatitude() && observation1.getLongitude() == observation2.getLongitude() && i!=j){
                    if (observation2.getTimestamp() < observation1.getTimestamp()) {

                        observation1.addObservation(observation2);

                        if (!discarded.contains(observation2)) {
                            discarded.add(observation2);
                        }

                        mergedList.remove(observation2);

                    }
                    // With equal timestamps, only an entry still in mergedList may absorb the
                    // other. If A comes before B at one place, A takes B when i reaches A, and B,
                    // already removed, does not take A back.
                    if (observation2.getTimestamp() == observation1.getTimestamp()) {
                        if (mergedList.contains(observation1)) {

                            observation1.addObservation(observation2);

                            if (!discarded.contains(observation2)) {
                                discarded.add(observation2);
                            }

                            mergedList.remove(observation2);
                        }
                    }


                }
            }
        }

        Log.e("initcomm", "after fusion"+observations.size());
        // The field now points to a fresh list, so the caller's list keeps the entries that were
        // left after the mode filter.
        observations = new ArrayList<ObservationAmmateur>();

        for(int i = 0 ; i < mergedList.size();i++){
            mergedList.get(i).sortByTimestampDesc();
            observations.add(mergedList.get(i));
        }

        // Anything older than getTempsObs()+1 hours is dropped. With 2, an observation from 3 hours
        // and 1 minute ago is removed.
        int interval = activity.getTempsObs()+1;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -interval);
        // The loop walks mergedList but removes from observations, which now holds the same
        // entries, so the removals do not disturb the loop index.
        for(int i = 0 ; i < mergedList.size();i++){
            if (mergedList.get(i).getCalendar().before(c)) {

                if (!discarded.contains(mergedList.get(i))) {
                    discarded.add(mergedList.get(i));
                }
                observations.remove(mergedList.get(i));
            }
        }

        Log.e("initcomm", "after heure"+observations.size());

        // The activity gets the kept list for the map and the discarded list as its item list
        // before any marker exists, so both stay set even if the marker build below fails.
        this.activity.setMapObservations(observations);
        this.activity.setItemList(discarded);


        try {
            markers = new ArrayList<MarkerOptions>();
            for (int i = 0; i < observations.size(); i++) {
                // Markers follow the order of observations, which is also the list given to
                // setMapObservations.
                markers
                        .add(new MarkerOptions().position(new LatLng(
                                observations.get(i)
                                        .getLatitude(), observations
                                .get(i).getLongitude()))
                                .title(observations.get(i)
                                        .getConditionText()));
            }
        }
        catch (NoClassDefFoundError e){
            // The null result reaches deliverResult, which then skips updateMarkerOptions.
            failed = true;
            return null;
        }
        return markers;


    }



}

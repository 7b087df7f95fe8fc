/*
 * Holds one weather observation, from a user report or a station, and turns it into display text.
 * It keeps the position, the time, a two-level condition code, two free-text readings and a list
 * of merged sub-observations. setDateTime fills dayMonth, hourMinute and timestamp, and every text
 * builder reads those through getDayMonthText and getTimeText, so a date must be set first, either
 * by setDateTime or by the Parcel constructor. Label tables start as French literals and are
 * replaced from resources when UltraMainActivity.getRes() returns non-null. The same resources
 * null check decides whether each builder hands off to its localized twin, and the Parcel write
 * and read orders must match field for field.
 */
package com.braleno.meteo60;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Parcelable so whole observations, sub-observations included, can be written to and rebuilt from
 * an Android Parcel through CREATOR.
 */
public class ObservationAmmateur implements Parcelable {
	
	public String								userName		= null;
	public double								latitude		= 0.0;
	public double								longitude		= 0.0;
	public String								dayMonth		= null;
	public String								hourMinute		= null;
	/**
	 * levelOne picks the weatherLabels entry and the conditionTable row, and levelTwo picks the
	 * entry within that row. The pair 9/9 is a special reading shown as temperature and humidity.
	 */
	public int									levelOne		= 0;
	public int									levelTwo		= 0;
	/**
	 * temperature and humidity are raw strings whose meaning depends on the level pair. For wind
	 * codes, temperature holds a speed and humidity a direction index; for rain and snow codes,
	 * humidity holds an amount or a depth.
	 */
	public String								temperature		= null;
	public String								humidity		= null;
	public String								comment			= null;
	/**
	 * Boxed flag that is only carried through the parcel, where it is written as 1 or 0.
	 */
	public Boolean								selected		= false;
	public String								sourceNote		= null;
	/**
	 * Raw string given to setDateTime, kept even when parsing it fails.
	 */
	public String								dateTimeText	= null;
	/**
	 * imageName and thumbName are both derived from one input by setImageName.
	 */
	public String								imageName		= "";
	public String								thumbName		= "";
	public int									viaMode			= 0;		// 1: site, 2: appli (géoloc.), 3: appli (loc. manuelle)
	/**
	 * Shown as a count line in the full and detail texts only when greater than zero.
	 */
	public int									signalCount		= 0;
	public int									quality			= 0;
	public int									sourceType		= 0;		// 1: utilisateur, 2: synop, 3: metar
	/**
	 * Static formatters shared by every instance; they parse and format in the device's default
	 * time zone.
	 */
	public static SimpleDateFormat				dateTimeFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat				dayMonthFormat	= new SimpleDateFormat("ddMM");
	public static SimpleDateFormat				hourMinuteFormat= new SimpleDateFormat("HHmm");
	/**
	 * Milliseconds from calendar, used by sortByTimestampDesc to order sub-observations.
	 */
	public long									timestamp		= 0;
	public Calendar								calendar		= null;
	public int									ownerId			= 0;
	/**
	 * Boxed Integer that writeToParcel unboxes with writeInt, so it must not be null when
	 * parceled.
	 */
	public Integer								mergeId			= -1;
	/**
	 * Raw list of ObservationAmmateur, kept flat by addObservation and rendered after the main
	 * block by the full-text and line builders.
	 */
	public ArrayList							subObservations;
	
	/**
	 * Stays null when UltraMainActivity.getRes() returns null; each builder tests it to choose
	 * between the literal French text and resource strings.
	 */
	public Resources							resources		= null;
	/**
	 * Six labels indexed by levelOne 0 to 5.
	 */
	public String								weatherLabels[]	= {"Soleil - nuageux - brouillard", "Pluie - bruine - averse", "Orage - grêle - tuba", "Neige - verglas", "Vent fort", "Températures extrèmes"};
	/**
	 * Six rows matching weatherLabels, of 8, 6, 6, 8, 2 and 2 entries. loadResources replaces them
	 * row by row, and each instance holds its own copy.
	 */
	public String								conditionTable[][] = {{"Ciel dégagé", "Voilé", "Peu nuageux", "Nuageux", "Très nuageux", "Couvert", "Brouillard", "Brouillard givrant"}, {"Pluie faible", "Pluie modérée/forte", "Averse faible", "Averse  modérée/forte", "Bruine", "Inondation"},
	        {"Orage isolé", "Dégradation orageuse organisée", "Grêle", "Grésil", "Cumulonimbus visible", "Tuba, trombe, tornade"}, {"Averse de neige", "Neige continue faible", "Neige continue forte", "Pluie verglaçante", "Bruine verglaçante", "Glace au sol", "Pluie et neige", "Averse de pluie et neige"}, {"Direction et vitesse mesurées", "Direction et vitesse estimées"}, {"Gel", "Forte chaleur"}};

	/**
	 * Date, time and comment fields stay null until set, so the text builders can only run after
	 * setDateTime and setComment.
	 */
	public ObservationAmmateur() {
		loadResources();
		subObservations = new ArrayList();
	}

	/**
	 * When getRes returns null the literal default arrays are kept. Otherwise each of the six rows
	 * is swapped for a resource array, in the same row order that levelOne uses.
	 */
	public void loadResources() {
		resources = UltraMainActivity.getRes();
		if (resources != null) {
			weatherLabels = resources.getStringArray(R.array.nuna);
			conditionTable[0] = resources.getStringArray(R.array.soleil);
			conditionTable[1] = resources.getStringArray(R.array.pluie);
			conditionTable[2] = resources.getStringArray(R.array.orage);
			conditionTable[3] = resources.getStringArray(R.array.neige);
			conditionTable[4] = resources.getStringArray(R.array.vent);
			conditionTable[5] = resources.getStringArray(R.array.temperatures);
		}
	}

	public void setSubObservations(ArrayList _obs) {
		subObservations = _obs;
	}

	public void setSourceType(int _type) {
		sourceType = _type;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setTemperature(String _temperature) {
		temperature = _temperature;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setHumidity(String _humidity) {
		humidity = _humidity;
	}

	public void setOwnerId(int _ownerId) {
		ownerId = _ownerId;
	}

	public void setViaMode(int _viaMode) {
		viaMode = _viaMode;
	}

	public void setQuality(int _quality) {
		quality = _quality;
	}

	// Le nom de la vignette s'arrête au premier '_', le nom complet au premier caractère non imprimable
	public void setImageName(String name) {
		if (!name.equalsIgnoreCase("")) {
			int c = 0;
			if (name.length() > 0)
				c = name.charAt(0);
			int i = 1;
			String built = "";
			while (c > 32 && c < 127 && i < 40 && c != '_') {
				built += (char) c;
				c = i < name.length() ? name.charAt(i++) : 0;
			}
			thumbName = built + "_thumb";
			while (c > 32 && c < 127 && i < 40) {
				built += (char) c;
				c = i < name.length() ? name.charAt(i++) : 0;
			}
			imageName = built;
		} else
			imageName = "";
	}

	public void setLatitude(double _latitude) {
		latitude = _latitude;
	}

	public void setLongitude(double _longitude) {
		longitude = _longitude;
	}

	public void setSignalCount(int _count) {
		signalCount = _count;
	}
	
	public void setMergeId(Integer _mergeId) {
		mergeId = _mergeId;
	}

	/**
	 * Keeps the tree one level deep: newObservation's own children move here, then newObservation
	 * itself is added. contains compares by reference, since this class does not override equals.
	 * For example, if b holds a and c, then a.addObservation(b) adds c, skips a itself, empties
	 * b's list and adds b.
	 */
	public void addObservation(ObservationAmmateur newObservation) {
		if (newObservation.getSubObservations().size() > 0) {
			for (int i = 0; i < newObservation.getSubObservations().size(); i++) {
				if (newObservation.getSubObservations().get(i) != this && !subObservations.contains(newObservation.getSubObservations().get(i))) {
					this.subObservations.add(newObservation.getSubObservations().get(i));
				}
			}
			// The child's list is replaced rather than cleared, so any holder of the old list
			// keeps its contents.
			newObservation.setSubObservations(new ArrayList());
		}
		if (newObservation != this && !subObservations.contains(newObservation))
			this.subObservations.add(newObservation);
	}

	public void setLevelOne(int _levelOne) {
		levelOne = _levelOne;
	}

	public void setLevelTwo(int _levelTwo) {
		levelTwo = _levelTwo;
	}

	public String getComment() {
		if (comment.length() == 0) {
			return "";
		}
		if (comment.charAt(0) > 31 && comment.charAt(0) != 127) {
			return comment;
		} else {
			return "";
		}
	}

	public String getImageName() {
		return imageName;
	}

	/**
	 * Turns hourMinute "1430" into "14h30". It needs the four characters set by setDateTime or the
	 * parcel.
	 */
	public String getTimeText() {
		return "" + hourMinute.charAt(0) + hourMinute.charAt(1) + "h" + hourMinute.charAt(2) + hourMinute.charAt(3);
	}

	public int getQuality() {
		return quality;
	}

	public Integer getMergeId() {
		return mergeId;
	}
	
	public int getLevelOne() {
		return levelOne;
	}
	
	/**
	 * Checks this observation and its direct children only, which covers the whole flat list that
	 * addObservation builds.
	 */
	public Boolean containsOwner(int user_id) {
		if (ownerId == user_id)
			return true;
		for (ObservationAmmateur obs: (ArrayList<ObservationAmmateur>)subObservations) {
			if (obs.getOwnerId() == user_id)
				return true;
		}		
		return false;
	}

	/**
	 * Turns dayMonth "0503" into "05/03", day first as the "ddMM" format writes it.
	 */
	public String getDayMonthText() {
		return "" + dayMonth.charAt(0) + dayMonth.charAt(1) + "/" + dayMonth.charAt(2) + dayMonth.charAt(3);
	}

	public void setComment(String _comment) {
		comment = _comment;
	}

	/**
	 * On a parse error the stack trace is printed and calendar, dayMonth, hourMinute and timestamp
	 * keep their old values, while dateTimeText is still replaced.
	 */
	public void setDateTime(String source) {
		dateTimeText = source;
		Date utilDate = null;
		try {
			utilDate = dateTimeFormat.parse(source);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (utilDate != null) {
			calendar = Calendar.getInstance();
			// The device's current zone and DST offset is added in minutes to the parsed time. For
			// example, a +1h zone with no DST gives 3600000 / 60000 = 60, so "2020-01-15 12:00:00"
			// becomes 13:00, and dayMonth "1501" and hourMinute "1300".
			int offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
			offset /= 60000;
			calendar.setTime(utilDate);
			calendar.add(Calendar.MINUTE, offset);
			dayMonth = dayMonthFormat.format(calendar.getTime());
			hourMinute = hourMinuteFormat.format(calendar.getTime());
			timestamp = calendar.getTimeInMillis();
		}
	}

	public void setUserName(String _userName) {
		userName = _userName;
	}

	public String getUserName() {
		return userName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Orders only the sub-observations, newest first. Long.compare avoids the overflow that
	 * subtracting two long timestamps into an int could cause.
	 */
	public void sortByTimestampDesc() {
		Collections.sort(subObservations, new Comparator() {
			public int compareDesc(ObservationAmmateur w1, ObservationAmmateur w2) {
				return Long.compare(w2.getTimestamp(), w1.getTimestamp());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareDesc((ObservationAmmateur) o1, (ObservationAmmateur) o2);
			}
		});
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public int getOwnerId() {
		return ownerId;
	}
	
	public int getLevelTwo() {
		return levelTwo;
	}

	public String getTemperature() {
		return temperature;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getHourMinute() {
		return "" + hourMinute.charAt(0) + hourMinute.charAt(1) + hourMinute.charAt(2) + hourMinute.charAt(3);
	}

	public ArrayList getSubObservations() {
		return subObservations;
	}

	/**
	 * Valid only for levelOne 0 to 5, the six labels.
	 */
	public String getWeatherLabel() {

		return weatherLabels[levelOne];
	}

	/**
	 * For wind (levelOne 4), station sources always take entry 0 of the row, because their
	 * levelTwo marks average versus gust speed in buildSensorLines. User reports index the row by
	 * levelTwo.
	 */
	public String getCondition() {
		if (getLevelOne() == 4) {
			if (sourceType == 1)
				return conditionTable[levelOne][levelTwo];
			else
				return conditionTable[levelOne][0];
		} else
			return conditionTable[levelOne][levelTwo];
	}

	/**
	 * Unlike getCondition, this checks bounds before indexing and returns "" when out of range.
	 * Wind gives one fixed label, 9/9 gives "temp°C hum%", and any levelOne from 6 up other than
	 * 9/9 gives "Surprise".
	 */
	public String getConditionText() {
		if (levelOne < 6) {
			if(levelOne == 4)
				return resources == null ? "Vent fort" : resources.getString(R.string.vf);
			if (conditionTable.length > levelOne && conditionTable[levelOne].length > levelTwo)
				return conditionTable[levelOne][levelTwo];
			else
				return "";
		} else {
			if (levelOne == 9 && levelTwo == 9)
				return "" + temperature + "°C " + humidity + "%";
			else
				return "Surprise";
		}
	}

	/**
	 * Returns two lines: [0] temperature or wind speed, and [1] water amount, snow depth or wind
	 * direction. A line stays "" when the code has no such value or the value does not start as a
	 * number. With resources present, the work goes to the localized version.
	 */
	public String[] buildSensorLines(UltraMainActivity activity) {
		if (resources != null)
			return buildLocalizedSensorLines(activity);
		String[] output = new String[] { "", "" };
		// code = niveau un * 10 + niveau deux
		int cid = levelOne * 10 + levelTwo;
		switch (cid) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 33:
		case 34:
		case 36:
		case 37:
			// Accepts a temperature whose first character is a digit ('0' to '9', that is 0x30 to
			// 0x39) or '-' for negatives; humidity below accepts digits only.
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = "Temp sous abri : " + temperature + "°C";
			if (humidity.charAt(0) < 0x3A && humidity.charAt(0) > 0x2F)
				output[1] = "Quantité d'eau : " + humidity + "mm";
			break;
		case 30:
		case 31:
		case 32:
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = "Temp sous abri : " + temperature + "°C";
			if (humidity.charAt(0) < 0x3A && humidity.charAt(0) > 0x2F)
				output[1] = "Epaisseur au sol : " + humidity + "cm";
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = "Temp sous abri : " + temperature + "°C";

			if (humidity.charAt(0) < 0x3A && humidity.charAt(0) > 0x2F)
				output[1] = "Quantité d'eau : " + humidity + "mm";
			break;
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
		case 50:
		case 51:
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = "Temp sous abri : " + temperature + "°C";
			break;
		case 40:
		case 41:
			// vent
			String[] vents = activity.getResources().getStringArray(R.array.vents);
			// For wind, humidity holds a direction index as one or two leading digits. For
			// example, "12" gives 12, and "7" alone or followed by a non-digit gives 7.
			int dirid = humidity.charAt(0) - 0x30;
			// A one-character humidity gets ' ' here, which fails the digit test, so only the
			// first digit counts.
			int c = humidity.length() > 1 ? humidity.charAt(1) : ' ';
			if (c > 0x2f && c < 0x3a)
				dirid = dirid * 10 + c - 0x30;
			// Speed has no '-' allowance. Station sources label levelTwo 0 as average and 1 as
			// gust. For example, temperature "25", sourceType 2 and levelTwo 1 give "Vitesse
			// (raf.) : 25km/h".
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F) {
				if (sourceType == 1)
					output[0] = "Vitesse : " + temperature + "km/h";
				else {
					if (levelTwo == 0)
						output[0] = "Vitesse (moy.) : " + temperature + "km/h";
					if (levelTwo == 1)
						output[0] = "Vitesse (raf.) : " + temperature + "km/h";
				}
			}
			// An index of 42 leaves the direction line empty; any other value is used directly as
			// the index into vents.
			if (dirid != 42)
				output[1] = "Direction : " + vents[dirid];
			break;
		}
		return output;
	}

	/**
	 * Same case table and digit rules as buildSensorLines, with line prefixes from resources. It
	 * needs resources to be non-null, which the buildSensorLines route ensures.
	 */
	public String[] buildLocalizedSensorLines(UltraMainActivity activity) {
		String[] output = new String[] { "", "" };

		// code = niveau un * 10 + niveau deux
		int cid = levelOne * 10 + levelTwo;
		switch (cid) {
		case 20:
		case 21:
		case 22:
		case 23:
		case 33:
		case 34:
		case 36:
		case 37:
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = resources.getString(R.string.tempsa) + temperature + "°C";
			if (humidity.charAt(0) < 0x3A && humidity.charAt(0) > 0x2F)
				output[1] = resources.getString(R.string.qeau) + humidity + "mm";
			break;
		case 30:
		case 31:
		case 32:
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = resources.getString(R.string.tempsa) + temperature + "°C";
			if (humidity.charAt(0) < 0x3A && humidity.charAt(0) > 0x2F)
				output[1] = resources.getString(R.string.hneige) + humidity + "cm";
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = resources.getString(R.string.tempsa) + temperature + "°C";

			if (humidity.charAt(0) < 0x3A && humidity.charAt(0) > 0x2F)
				output[1] = resources.getString(R.string.qeau) + humidity + "mm";
			break;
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
		case 50:
		case 51:
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F || temperature.charAt(0) == '-')
				output[0] = resources.getString(R.string.tempsa) + temperature + "°C";
			break;
		case 40:
		case 41:
			// vent
			String[] vents = activity.getResources().getStringArray(R.array.vents);
			int dirid = humidity.charAt(0) - 0x30;
			int c = humidity.length() > 1 ? humidity.charAt(1) : ' ';
			if (c > 0x2f && c < 0x3a)
				dirid = dirid * 10 + c - 0x30;
			if (temperature.charAt(0) < 0x3A && temperature.charAt(0) > 0x2F) {
				if (sourceType == 1)
					output[0] = resources.getString(R.string.speed) + temperature + "km/h";
				else {
					if (levelTwo == 0)
						output[0] = resources.getString(R.string.speedmoy) + temperature + "km/h";
					if (levelTwo == 1)
						output[0] = resources.getString(R.string.speedraf) + temperature + "km/h";
				}
			}
			if (dirid != 42)
				output[1] = resources.getString(R.string.dir) + vents[dirid];
			break;
		}
		return output;
	}

	/**
	 * Reached from buildPlainFullText when resources are present, and uses resources freely
	 * outside the 9/9 branch; the 9/9 branch stays in French literals. Each child is rendered
	 * through buildPlainFullText, so each one makes its own resource check and its own child list
	 * is rendered too.
	 */
	public String buildFullText(UltraMainActivity activity) {
		String reading = "";
		if (levelOne == 9 && levelTwo == 9) {
			reading += "Température : " + temperature + "°C\n";
			reading += "Humidité : " + humidity + "%\n";
			reading += "\n";
			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";
			reading += "Par : " + getUserName() + " (SA)\n";
		} else {
			if (getLevelOne() == 4)
				reading += getWeatherLabel() + "\n";

			reading += getCondition() + "\n";

			String[] obsdetails = buildSensorLines(activity);
			if (!obsdetails[0].equalsIgnoreCase(""))
				reading += obsdetails[0] + "\n";
			if (!obsdetails[1].equalsIgnoreCase(""))
				reading += obsdetails[1] + "\n";
			reading += "\n";

			reading += resources.getString(R.string.le) + getDayMonthText() + " " + resources.getString(R.string.aa) + " " + getTimeText() + "\n";

			String comment = getComment();
			if (!comment.equalsIgnoreCase(""))
				reading += resources.getString(R.string.comment) + comment + "\n";
			if (signalCount > 0)
				reading += resources.getString(R.string.obsignfois) + signalCount + resources.getString(R.string.fois) + "\n";
		}

		int c = 0;

		if (subObservations.size() > 0) {
			while (c < subObservations.size()) {
				reading += "\n***************\n\n";
				reading += ((ObservationAmmateur) subObservations.get(c)).buildPlainFullText(activity);
				c++;
			}
		}
		return reading;
	}

	/**
	 * Short form with no comment, no signal count and no sub-observations. The last line names the
	 * author for user reports, or the station type for synop (2) and metar (3). It is always
	 * French literals.
	 */
	public String buildSummaryText(UltraMainActivity activity) {
		String reading = "";
		if (levelOne == 9 && levelTwo == 9) {
			reading += "Température : " + temperature + "°C\n";
			reading += "Humidité : " + humidity + "%\n";
			reading += "\n";
			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";
			reading += "Par : " + getUserName() + " (SA)";
		} else {
			if (getLevelOne() == 4)
				reading += getWeatherLabel() + "\n";

			reading += getCondition() + "\n";

			String[] obsdetails = buildSensorLines(activity);
			if (!obsdetails[0].equalsIgnoreCase(""))
				reading += obsdetails[0] + "\n";
			if (!obsdetails[1].equalsIgnoreCase(""))
				reading += obsdetails[1] + "\n";

			reading += "Le " + getDayMonthText() + " à " + getTimeText() + "\n";

			if (sourceType == 1)
				reading += "Par : " + getUserName();
			if (sourceType == 2)
				reading += "Via station synop";
			if (sourceType == 3)
				reading += "Via station metar";
		}
		return reading;
	}

	/**
	 * French fallback for buildFullText, which it calls whenever resources exist. Each
	 * sub-observation runs this method again, so language is chosen per observation.
	 */
	public String buildPlainFullText(UltraMainActivity activity) {
		if (resources != null)
			return buildFullText(activity);
		String reading = "";
		if (levelOne == 9 && levelTwo == 9) {
			reading += "Température : " + temperature + "°C\n";
			reading += "Humidité : " + humidity + "%\n";
			reading += "\n";
			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";
			reading += "Par : " + getUserName() + " (SA)\n";
		} else {
			if (getLevelOne() == 4)
				reading += getWeatherLabel() + "\n";

			reading += getCondition() + "\n";

			String[] obsdetails = buildSensorLines(activity);
			if (!obsdetails[0].equalsIgnoreCase(""))
				reading += obsdetails[0] + "\n";
			if (!obsdetails[1].equalsIgnoreCase(""))
				reading += obsdetails[1] + "\n";
			reading += "\n";

			reading += "Le " + getDayMonthText() + " à " + getTimeText() + "\n";

			String comment = getComment();
			if (!comment.equalsIgnoreCase(""))
				reading += "Commentaire : " + comment + "\n";
			if (signalCount > 0)
				reading += "Obs. signalée " + signalCount + " fois\n";
		}

		int c = 0;

		if (subObservations.size() > 0) {
			// Debug log of how many sub-observations are about to be rendered.
			Log.d("n add obs", String.valueOf(subObservations.size()));
			while (c < subObservations.size()) {
				reading += "\n***************\n\n";
				reading += ((ObservationAmmateur) subObservations.get(c)).buildPlainFullText(activity);
				c++;
			}
		}
		return reading;
	}

	/**
	 * Returns a list whose first element is the main block. Each sub-observation follows as its
	 * own element, prefixed with "\n". For user reports the block adds how the report was sent
	 * (viaMode 1 to 3).
	 */
	public ArrayList buildTextLines(UltraMainActivity activity) {
		if (resources != null)
			return buildLocalizedTextLines(activity);
		ArrayList lines = new ArrayList();
		String reading = "";
		if (levelOne == 9 && levelTwo == 9) {
			reading += "Température : " + temperature + "°C\n";
			reading += "Humidité : " + humidity + "%\n";
			reading += "\n";
			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";
			reading += "Par : " + getUserName() + " (SA)";
		} else {
			if (getLevelOne() == 4)
				reading += getWeatherLabel() + "\n";

			reading += getCondition() + "\n";

			String[] obsdetails = buildSensorLines(activity);
			if (!obsdetails[0].equalsIgnoreCase(""))
				reading += obsdetails[0] + "\n";
			if (!obsdetails[1].equalsIgnoreCase(""))
				reading += obsdetails[1] + "\n";
			reading += "\n";

			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";

			if (sourceType == 1) {
				reading += "Par : " + getUserName() + "\n";
				if (viaMode == 1)
					reading += "Via le site";
				if (viaMode == 2)
					reading += "Via l'appli (géoloc.)";
				if (viaMode == 3)
					reading += "Via l'appli (loc. manuelle)";
			}
			if (sourceType == 2)
				reading += "Via station synop";
			if (sourceType == 3)
				reading += "Via station metar";

			String comment = getComment();
			if (!comment.equalsIgnoreCase(""))
				reading += "\nCommentaire : " + comment;
			if (signalCount > 0)
				reading += "\nObs. signalée " + signalCount + " fois";
		}
		// The main block always goes in first, so index 0 is this observation even when there are
		// no sub-observations.
		lines.add(reading);

		if (subObservations.size() > 0) {
			int c = 0;
			while (c < subObservations.size()) {
				reading = "\n" + ((ObservationAmmateur) subObservations.get(c)).buildPlainFullText(activity);
				c++;
				lines.add(reading);
			}
		}
		return lines;
	}
	
	/**
	 * Same layout as buildTextLines with resource labels; the synop and metar lines and the 9/9
	 * block stay literal.
	 */
	public ArrayList buildLocalizedTextLines(UltraMainActivity activity) {
		ArrayList lines = new ArrayList();
		String reading = "";
		if (levelOne == 9 && levelTwo == 9) {
			reading += "Température : " + temperature + "°C\n";
			reading += "Humidité : " + humidity + "%\n";
			reading += "\n";
			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";
			reading += "Par : " + getUserName() + " (SA)";
		} else {
			if (getLevelOne() == 4)
				reading += getWeatherLabel() + "\n";

			reading += getCondition() + "\n";

			String[] obsdetails = buildSensorLines(activity);
			if (!obsdetails[0].equalsIgnoreCase(""))
				reading += obsdetails[0] + "\n";
			if (!obsdetails[1].equalsIgnoreCase(""))
				reading += obsdetails[1] + "\n";
			reading += "\n";

			reading += resources.getString(R.string.le) + getDayMonthText() + "\n";
			reading += resources.getString(R.string.a) + getTimeText() + "\n";

			if (sourceType == 1) {
				reading += resources.getString(R.string.par) + getUserName() + "\n";
				if (viaMode == 1)
					reading += resources.getString(R.string.viasite);
				if (viaMode == 2)
					reading += resources.getString(R.string.viappli);
				if (viaMode == 3)
					reading += resources.getString(R.string.viappliman);
			}
			if (sourceType == 2)
				reading += "Via station synop";
			if (sourceType == 3)
				reading += "Via station metar";

			String comment = getComment();
			if (!comment.equalsIgnoreCase(""))
				reading += "\n" + resources.getString(R.string.comment) + comment;
			if (signalCount > 0)
				reading += "\n" + resources.getString(R.string.obsignfois) + signalCount + resources.getString(R.string.fois);
		}
		lines.add(reading);

		if (subObservations.size() > 0) {
			int c = 0;
			while (c < subObservations.size()) {
				reading = "\n" + ((ObservationAmmateur) subObservations.get(c)).buildPlainFullText(activity);
				c++;
				lines.add(reading);
			}
		}
		return lines;
	}

	/**
	 * Single-string detail without sub-observations. Date and time share one line, and one
	 * trailing newline is cut from the comment.
	 */
	public String buildLocalizedDetailText(UltraMainActivity activity) {
		String reading = "";
		if (levelOne == 9 && levelTwo == 9) {
			reading += "Température : " + temperature + "°C\n";
			reading += "Humidité : " + humidity + "%\n";
			reading += "\n";
			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";
			reading += "Par : " + getUserName() + " (SA)";
		} else {
			if (getLevelOne() == 4)
				reading += getWeatherLabel() + "\n";

			reading += getCondition() + "\n";

			String[] obsdetails = buildSensorLines(activity);
			if (!obsdetails[0].equalsIgnoreCase(""))
				reading += obsdetails[0] + "\n";
			if (!obsdetails[1].equalsIgnoreCase(""))
				reading += obsdetails[1] + "\n";
			reading += "\n";

			reading += resources.getString(R.string.le) + getDayMonthText() + " " + resources.getString(R.string.aa) + " " + getTimeText() + "\n";

			if (sourceType == 1) {
				reading += resources.getString(R.string.par) + getUserName() + "\n";
				if (viaMode == 1)
					reading += resources.getString(R.string.viasite);
				if (viaMode == 2)
					reading += resources.getString(R.string.viappli);
				if (viaMode == 3)
					reading += resources.getString(R.string.viappliman);
			}
			if (sourceType == 2)
				reading += "Via station synop";
			if (sourceType == 3)
				reading += "Via station metar";

			String comment = getComment();
			if (!comment.equalsIgnoreCase(""))
				reading += "\n" + resources.getString(R.string.comment) + (comment.charAt(comment.length() - 1) == '\n' ? comment.substring(0, comment.length() - 1) : comment);
			if (signalCount > 0)
				reading += "\n" + resources.getString(R.string.obsignfois) + signalCount + resources.getString(R.string.fois);
		}
		return reading;
	}
	
	/**
	 * French fallback for buildLocalizedDetailText, chosen when resources are null.
	 */
	public String buildDetailText(UltraMainActivity activity) {
		if (resources != null)
			return buildLocalizedDetailText(activity);
		String reading = "";
		if (levelOne == 9 && levelTwo == 9) {
			reading += "Température : " + temperature + "°C\n";
			reading += "Humidité : " + humidity + "%\n";
			reading += "\n";
			reading += "Le : " + getDayMonthText() + "\n";
			reading += "A : " + getTimeText() + "\n";
			reading += "Par : " + getUserName() + " (SA)";
		} else {
			if (getLevelOne() == 4)
				reading += getWeatherLabel() + "\n";

			reading += getCondition() + "\n";

			String[] obsdetails = buildSensorLines(activity);
			if (!obsdetails[0].equalsIgnoreCase(""))
				reading += obsdetails[0] + "\n";
			if (!obsdetails[1].equalsIgnoreCase(""))
				reading += obsdetails[1] + "\n";
			reading += "\n";

			reading += "Le " + getDayMonthText() + " à " + getTimeText() + "\n";

			if (sourceType == 1) {
				reading += "Par : " + getUserName() + "\n";
				if (viaMode == 1)
					reading += "Via le site";
				if (viaMode == 2)
					reading += "Via l'appli (géoloc.)";
				if (viaMode == 3)
					reading += "Via l'appli (loc. manuelle)";
			}
			if (sourceType == 2)
				reading += "Via station synop";
			if (sourceType == 3)
				reading += "Via station metar";

			String comment = getComment();
			if (!comment.equalsIgnoreCase(""))
				reading += "\nCommentaire : " + (comment.charAt(comment.length() - 1) == '\n' ? comment.substring(0, comment.length() - 1) : comment);
			if (signalCount > 0)
				reading += "\nObs. signalée " + signalCount + " fois";
		}

		return reading;
	}

	@Override
	public String toString() {
		// temperature and humidity appear under other labels here; the calendar and
		// sub-observations are left out.
		return "ObservationAmmateur [user=" + userName + ", latitude=" + latitude + ", longitude=" + longitude + ", date=" + dayMonth + ", heure=" + hourMinute + ", niveauun=" + levelOne + ", niveaudeux=" + levelTwo + ", niveautrois=" + temperature + ", niveautroisbis=" + humidity + ", commentaire=" + comment + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each write here must match a read in the Parcel constructor, in the same order and type;
	 * adding a field means adding it at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(userName);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(dayMonth);
		dest.writeString(hourMinute);
		dest.writeInt(levelOne);
		dest.writeInt(levelTwo);
		dest.writeString(temperature);
		dest.writeString(humidity);
		dest.writeString(comment);
		// Written as an int because the field is a boxed Boolean.
		if (selected)
			dest.writeInt(1);
		else
			dest.writeInt(0);
		dest.writeString(sourceNote);
		dest.writeString(dateTimeText);
		dest.writeString(imageName);
		dest.writeString(thumbName);
		dest.writeInt(viaMode);
		dest.writeInt(quality);
		dest.writeInt(sourceType);
		dest.writeInt(signalCount);
		// Only the calendar's millisecond time crosses the parcel (the timestamp when the date was
		// never parsed). The reader rebuilds a Calendar in the receiving device's zone.
		dest.writeLong(calendar != null ? calendar.getTimeInMillis() : timestamp);
		dest.writeInt(ownerId);
		dest.writeInt(mergeId);
		try {
			// Each child is written through its own writeToParcel, so the whole sub-list goes
			// across recursively; an exception here is caught and ignored.
			dest.writeTypedList(subObservations);
		} catch (Exception e) {

		}
	}

	/**
	 * loadResources runs first, so label tables come from the receiving side's resources rather
	 * than from the parcel.
	 */
	public ObservationAmmateur(Parcel in) {
		loadResources();
		userName = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		dayMonth = in.readString();
		hourMinute = in.readString();
		levelOne = in.readInt();
		levelTwo = in.readInt();
		temperature = in.readString();
		humidity = in.readString();
		comment = in.readString();
		selected = in.readInt() == 1 ? true : false;
		sourceNote = in.readString();
		dateTimeText = in.readString();
		imageName = in.readString();
		thumbName = in.readString();
		viaMode = in.readInt();
		quality = in.readInt();
		sourceType = in.readInt();
		signalCount = in.readInt();
		// After this constructor calendar is never null, unlike after the default constructor.
		// timestamp equals the written long, while dayMonth and hourMinute are taken from the
		// parcel and not recomputed.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(in.readLong());
		timestamp = calendar.getTimeInMillis();
		ownerId = in.readInt();
		mergeId = in.readInt();
		subObservations = new ArrayList();
		// Each child is rebuilt through CREATOR, and so through this constructor, recursively.
		in.readTypedList(subObservations, ObservationAmmateur.CREATOR);
	}

	/**
	 * Android uses this to rebuild instances, including each entry read by readTypedList.
	 */
	public static final Parcelable.Creator<ObservationAmmateur>	CREATOR	= new Parcelable.Creator<ObservationAmmateur>() {
																			public ObservationAmmateur createFromParcel(Parcel in) {
																				return new ObservationAmmateur(in);
																			}

																			public ObservationAmmateur[] newArray(int size) {
																				return new ObservationAmmateur[size];
																			}
																		};

}

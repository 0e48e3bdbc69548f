/*
 * Reads the Android contacts provider and checks phone numbers split into country code, area code
 * and local number. computeContactsHash sums raw-contact versions and leaves their count in the
 * static contactCount, and isContactsChanged compares both against values held in default shared
 * preferences. validatePhone chooses its rules by country code and, for "55", also calls
 * isValidPhoneLength; buildPhoneNumber reassembles a "55" number with a "9" placed before its
 * local part.
 */
package app.contacts.db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

public class ContactsUtil {
  /**
   * Only the version column is read, since computeContactsHash needs nothing else per raw contact.
   */
  public static final String[] rawContactProjection = new String[] {
      RawContacts.VERSION
  };

  public static final String[] contactPhoneProjection = new String[] {
      CommonDataKinds.Phone._ID, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.LOOKUP_KEY, 
      CommonDataKinds.Phone.DISPLAY_NAME
  };
  
  // Number of raw contacts seen by the last computeContactsHash call.
  public static int contactCount = 0;

  public static boolean isContactsChanged(Context context)
  {
    // Must run first: it refreshes contactCount, which the count comparison below reads.
    long contactsHash = computeContactsHash(context);
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Both keys default to 0, so with nothing stored any non-empty contact list counts as changed
    // and an empty one does not; nothing in this class writes them.
    long oldContactsHash = prefs.getLong("pref_challenge_contacts_hash", 0);
    if (contactsHash != oldContactsHash) {
      return true;
    }
    int oldContactCount = prefs.getInt("pref_challenge_contacts_size", 0);
    // Equal version sums can still hide an added or removed contact, so the count is checked as a
    // second signal.
    return oldContactCount != contactCount;
  }
  /**
   * Returns every phone row ordered by _ID ascending; the caller owns the cursor and must close
   * it.
   */
  public static Cursor queryPhoneContacts(Context context){
    final Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,
        ContactsUtil.contactPhoneProjection, null, null, CommonDataKinds.Phone._ID + " ASC");

    return phones;
  }
  // Sums the versions of all raw contacts and counts them into contactCount.
  public static long computeContactsHash(Context context){

    long hash = 0;

    ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
    
    Cursor rawContactsCursor = contentResolver.query(
        RawContacts.CONTENT_URI,
        ContactsUtil.rawContactProjection, null, null, null);
    // Reset before the loop so the count reflects only this pass, which isContactsChanged relies
    // on.
    contactCount = 0;
    while (rawContactsCursor.moveToNext()) {  
      // VERSION is read as a string and parsed; a non-numeric value throws NumberFormatException.
      hash += Long.parseLong( rawContactsCursor.getString(rawContactsCursor.getColumnIndex(RawContacts.VERSION) )); 
      contactCount++;
    }
    
    
    rawContactsCursor.close();
    return hash;
  }

  /**
   * Only for country "55" with an area code found in BR_AREA_CODES does this require the full
   * number to be at least 9 characters longer than both codes together; all other inputs pass.
   * Example: "551112345678" is 12 characters, under 2+2+9=13, so false.
   */
  public static boolean isValidPhoneLength(String countryCode, String areaCode, String fullPhoneNumber){
	  String BR_AREA_CODES =         "11,12,13,14,15,16,17,18,19,21,22,24,27,28,31,32,33,34,35,37,38,41,42,43,44,45,46,47,48,49,51,52,53,54,55,61,62,63,64,65,66,67,68,69,71,73,74,75,77,79,81,82,83,84,85,86,87,88,89,91,92,93,94,95,96,97,98,99";
	  switch(countryCode){
	  	case "55":
	  		if (BR_AREA_CODES.indexOf(areaCode) == -1){ return true; }
	  		return fullPhoneNumber.length() >= (countryCode.length() + areaCode.length() + 9);
	  	default:    return true;
	  }
  }
  /**
   * Returns "0" unless the country is "55" and the area code is found. The first
   * countryCode.length() and then areaCode.length() characters are dropped without checking that
   * they match, a "9" is prepended, and the result is kept only at exactly 9 digits. Example:
   * "551187654321" becomes "87654321", then "987654321", giving "5511987654321"; a 9-digit local
   * part grows to 10 and yields "0". Input shorter than both codes throws
   * StringIndexOutOfBoundsException.
   */
  public static String buildPhoneNumber(String countryCode, String areaCode, String phoneNumber){
	  String fullNumber = "0";
	  String BR_AREA_CODES =         "11,12,13,14,15,16,17,18,19,21,22,24,27,28,31,32,33,34,35,37,38,41,42,43,44,45,46,47,48,49,51,52,53,54,55,61,62,63,64,65,66,67,68,69,71,73,74,75,77,79,81,82,83,84,85,86,87,88,89,91,92,93,94,95,96,97,98,99";  
	  
	  switch(countryCode){
	  	case "55": 
	  		if (BR_AREA_CODES.indexOf(areaCode)  == -1){ return fullNumber;}
	  	    String localNumber = phoneNumber.substring(countryCode.length()); 
			  localNumber = localNumber.substring(areaCode.length());
			  localNumber = "9" + localNumber;
			  if(localNumber.length() == 9){
				  fullNumber = countryCode + areaCode + localNumber;
			  }
			  break;
	  	default:    fullNumber = "0"; break;
	  }
	  
	  return fullNumber;
  }
  public enum PhoneCheckResult { COUNTRY, AREA_CODE, PHONE_NUMBER_SIZE, OK}

  /**
   * Per country the checks run in a fixed order (area code length, area code in list, local
   * length), and the first failure decides the result; an unlisted country gives COUNTRY and a
   * null countryCode throws NullPointerException from the string switch.
   */
  public static PhoneCheckResult validatePhone(String countryCode, String areaCode, String localNumber){
	  PhoneCheckResult checkResult = PhoneCheckResult.COUNTRY;
	  String NA_US_AREA_CODES =      "403,587,780,236,250,604,778,204,431,506,709,902,782,226,249,289,343,365,416,437,519,613,647,705,807,905,418,438,450,514,579,581,819,873,306,639,867";
	  String FR_AREA_CODES =         "01,02,03,04,05,06,07,08,09";
	  String BR_AREA_CODES_OK =      "11,12,13,14,15,16,17,18,19,21,22,23,24,25,26,27,28,31,32,33,34,35,36,37,38,41,42,43,44,45,46,47,48,49,51,52,53,54,55,61,62,63,64,65,66,67,68,69,71,73,74,75,77,79,81,82,83,84,85,86,87,88,89,91,92,93,94,95,96,97,98,99";

	  switch(countryCode){
	  case "1": 
		 if (3 != areaCode.length()){
		    checkResult = PhoneCheckResult.AREA_CODE;	  
		 }
	  	 else if(NA_US_AREA_CODES.indexOf(areaCode) == -1){
	  		checkResult = PhoneCheckResult.AREA_CODE;	  
	  	 }
	  	 else if ((localNumber.length() < 7) || (localNumber.length() > 7)){
	  		 checkResult = PhoneCheckResult.PHONE_NUMBER_SIZE;
	  	 } else {
	  		 checkResult = PhoneCheckResult.OK;
	  	 }
	  	 break;
        case "33": 
	  		if ( 2 != areaCode.length()){
	  			checkResult = PhoneCheckResult.AREA_CODE;	  
	  		}else if (FR_AREA_CODES.indexOf(areaCode) == -1){
	  		    checkResult = PhoneCheckResult.AREA_CODE;	  
	  	    }
	  		else if ((localNumber.length() < 8) || (localNumber.length() > 8)){
	  		  checkResult = PhoneCheckResult.PHONE_NUMBER_SIZE;
	  	    }
	  		else {
	  		  checkResult = PhoneCheckResult.OK;
	  		}
	  		break;
      case "55":    {
      	if ( 2 != areaCode.length()){
  			checkResult = PhoneCheckResult.AREA_CODE;	  
  		} else if (BR_AREA_CODES_OK.indexOf(areaCode) == -1){
  		    checkResult = PhoneCheckResult.AREA_CODE;	  
  	    }
  		else if ((localNumber.length() < 8) || (localNumber.length() > 9)){
  		  checkResult = PhoneCheckResult.PHONE_NUMBER_SIZE;
  	    }
  		else if (!isValidPhoneLength(countryCode, areaCode, countryCode  + areaCode + localNumber)) {
  			checkResult = PhoneCheckResult.PHONE_NUMBER_SIZE;
  		}
  		else {
  		  checkResult = PhoneCheckResult.OK;
  		} 
      }
      break;
      default:    checkResult = PhoneCheckResult.COUNTRY; break;
	  }
	  return checkResult;
  }
	 
}

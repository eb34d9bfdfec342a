/*
 * Static helpers with no fields of their own: each builds its result from its arguments or the
 * current clock. They cover checking external storage state and reducing a string to letters and
 * digits. They also format today's date and time, insert colons into typed times and format GPS
 * coordinates for display. The rest map between status letters and words, and from region names to
 * the stat and tick column names used elsewhere.
 */
package com.BelbeNor;

import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;

import java.util.Calendar;

public class SDcard {

    /**
     * A mounted card always qualifies; a read-only card qualifies only when write access is not
     * required; any other state gives false.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else
        if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }

    public static String chkSpecialChar(String instr){
        String temp = instr;
        // Removes each run of characters outside ASCII letters and digits, so "My List 2!" becomes
        // "MyList2".
        temp = temp.replaceAll("[^a-zA-Z0-9]+", "");
        // If nothing is left, a fixed fallback name is returned, keeping the leading space exactly
        // as written.
        if (TextUtils.isEmpty(temp)){
            temp=" todaylist";
        }//end if
        return temp;
    }//end chkSpecialChar


    public static String getTodaysDate() {
        Calendar cal = Calendar.getInstance();
        Integer todayDay = cal.get(Calendar.DATE);
        String td;
        if (todayDay < 10) {
            td = "0" + todayDay.toString();
        } else {
            td = todayDay.toString();
        }//end if
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. Like the day, values below 10
        // get a leading zero, so the result always has the form year-MM-dd.
        Integer todayMonth = cal.get(Calendar.MONTH) + 1;
        String tm;
        if (todayMonth < 10) {
            tm = "0" + todayMonth.toString();
        } else {
            tm = todayMonth.toString();
        }//end if
        Integer todayYear = cal.get(Calendar.YEAR);
        String ret = todayYear + "-" + tm + "-" + td;
        return ret;
    }//end getTodaysDate

    public static String getTodaysTime(boolean colon) {
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY uses the 24-hour clock. Hour 9 and minute 7 give "09:07" when colon is true,
        // and "0907" otherwise.
        Integer todayHour = cal.get(Calendar.HOUR_OF_DAY);
        String th;
        if (todayHour < 10) {
            th = "0" + todayHour.toString();
        } else {
            th = todayHour.toString();
        }//end if
        Integer todayMinute = cal.get(Calendar.MINUTE);
        String tm;
        if (todayMinute < 10) {
            tm = "0" + todayMinute.toString();
        } else {
            tm = todayMinute.toString();
        }//end if
        String ret = "";
        if (colon) {
            ret = (th + ":" + tm);
        } else {
            ret = (th + tm);
        }
        return ret;
    }//end getTodaysTime

    public static CharSequence insertColon(String string) {
        String retStr = "";

        // Empty input returns an empty string.
        if (string.length() > 0) {
            // Only the first six characters are kept, so "1234567" is treated as "123456".
            if (string.length() > 6) {
                string = string.substring(0, 6);
            }//end if

            // One or two characters are taken as hours: "9" gives "9:00".
            if (string.length() < 3) {
                retStr = (string + ":00");
            } else if (string.length() < 5) {
                // Three or four characters are split before the last two: "930" gives "9:30" and
                // "1230" gives "12:30".
                retStr = (string.substring(0, string.length() - 2) + ":" + string.substring(string.length() - 2));
            } else {
                // Five or six characters are split into 2, 2 and the rest: "123456" gives
                // "12:34:56" and "12345" gives "12:34:5".
                retStr = string.substring(0, 2) + ":" + string.substring(2, 4) + ":" + string.substring(4);
            }//end if
        }//end if
        return retStr;
    }//end insertColon

    /**
     * gpsFormat 1 gives decimal degrees, 2 gives degrees and minutes, and 3 gives degrees, minutes
     * and seconds. Any other value leaves only the hemisphere letter and a space. latflag chooses
     * N or S against E or W, and zero counts as N or E.
     */
    public static String convertGPS(Double slat, Integer gpsFormat, Boolean latflag) {

        String sGPS = "";
        char ch = '\u00B0';
        String chs = "" + ch;

        if (gpsFormat == 1) {
            // Six decimals followed by a degree sign, so 151.25 gives "151.250000°" before the
            // prefix is added.
            sGPS = (String.format("%.6f", slat));
            sGPS = (sGPS + ch);

        } else if (gpsFormat == 2) {
            // Location.convert returns degrees and minutes separated by a colon. The first colon
            // becomes a degree sign and a space, and a minute mark is appended.
            sGPS = Location.convert(slat, Location.FORMAT_MINUTES);
            sGPS = (sGPS.replaceFirst(":", ch + " "));

            sGPS = (sGPS + "'");

        } else if (gpsFormat == 3) {
            // In the seconds form the first colon becomes the degree sign and the second a minute
            // mark, and a seconds mark is appended.
            sGPS = Location.convert(slat, Location.FORMAT_SECONDS);
            sGPS = (sGPS.replaceFirst(":", chs + " "));
            sGPS = (sGPS.replaceFirst(":", "' "));
            sGPS = (sGPS + '"');        }//end if

        if (latflag) {
            // Latitude
            if (slat >= 0) {
                sGPS = ("N " + sGPS);
            } else {
                sGPS = ("S " + sGPS);
            }
        } else {
            // Longitude
            if (slat >= 0) {
                sGPS = ("E " + sGPS);
            } else {
                sGPS = ("W " + sGPS);
            }
        }

        // Decimal commas produced under the default locale are turned into dots.
        sGPS = (sGPS).replaceAll(",", ".");

        return sGPS;

    }// end convertGPS

    public static String decodeStatus(String statch) {
        String temp = "";
        // Unknown letters give an empty string; encodeStatus below maps the same six words back to
        // these letters.
        if (statch.contentEquals("C")) {
            temp = "Common";
        } else if (statch.contentEquals("U")) {
            temp = "Uncommon";
        } else if (statch.contentEquals("R")) {
            temp = "Rare";
        } else if (statch.contentEquals("V")) {
            temp = "Vagrant";
        } else if (statch.contentEquals("I")) {
            temp = "Introduced";
        } else if (statch.contentEquals("E")) {
            temp = "Extinct";
        }
        return temp;
    }// end decodeStatus

    public static String encodeStatus(String statch) {
        String temp = "";
        if (statch.contentEquals("Common")) {
            temp = "C";
        } else if (statch.contentEquals("Uncommon")) {
            temp = "U";
        } else if (statch.contentEquals("Rare")) {
            temp = "R";
        } else if (statch.contentEquals("Vagrant")) {
            temp = "V";
        } else if (statch.contentEquals("Introduced")) {
            temp = "I";
        } else if (statch.contentEquals("Extinct")) {
            temp = "E";
        }// end if
        return temp;
    }// end encodeStatus

    public static String decodeRegion(String statch) {
        String temp = "stataus";
        // Maps a region's display name to a stat column name. "ALL" and unknown names both give
        // stataus.
        if (statch.contentEquals("ALL")) {
            temp = "stataus";
        } else if (statch.contentEquals("Western Australia")) {
            temp = "statwa";
        } else if (statch.contentEquals("Northern Territory")) {
            temp = "statnt";
        } else if (statch.contentEquals("South Australia")) {
            temp = "statsa";
        } else if (statch.contentEquals("Victoria")) {
            temp = "statvic";
        } else if (statch.contentEquals("New South Wales")) {
            temp = "statnsw";
        } else if (statch.contentEquals("Queensland")) {
            temp = "statqld";
        } else if (statch.contentEquals("Tasmania")) {
            temp = "stattas";
        } else if (statch.contentEquals("Macquarie Is")) {
            temp = "statmcq";
        } else if (statch.contentEquals("Christmas Is")) {
            temp = "statxmas";
        } else if (statch.contentEquals("Norfolk Is")) {
            temp = "statnflk";
        } else if (statch.contentEquals("Lord Howe")) {
            temp = "statlh";
        } //end if
        return temp;
    }// end decodeRegion

    /**
     * Maps the same region names to the tick columns that RegionTicks reads and writes. "ALL" and
     * unknown names give lifetick, the column RegionTicks sets when any region is ticked.
     */
    public static String decodeRegionTick(String statch) {
        String temp = "lifetick";
        if (statch.contentEquals("ALL")) {
            temp = "lifetick";
        } else if (statch.contentEquals("Western Australia")) {
            temp = "watick";
        } else if (statch.contentEquals("Northern Territory")) {
            temp = "nttick";
        } else if (statch.contentEquals("South Australia")) {
            temp = "satick";
        } else if (statch.contentEquals("Victoria")) {
            temp = "victick";
        } else if (statch.contentEquals("New South Wales")) {
            temp = "nswtick";
        } else if (statch.contentEquals("Queensland")) {
            temp = "qldtick";
        } else if (statch.contentEquals("Tasmania")) {
            temp = "tastick";
        } else if (statch.contentEquals("Macquarie Is")) {
            temp = "mcqtick";
        } else if (statch.contentEquals("Christmas Is")) {
            temp = "xmastick";
        } else if (statch.contentEquals("Norfolk Is")) {
            temp = "nflktick";
        } else if (statch.contentEquals("Lord Howe")) {
            temp = "lhtick";
        } //end if
        return temp;
    }// end decodeRegionTick

}// end SDcard

package imageserver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import utility.java.StringUtil;

public class DateTimeFormatter {
	
	// Shared by all threads, so each use locks it.
	private static final SimpleDateFormat defaultdate = new SimpleDateFormat("MM/dd/yyyy");
	

	/**
	 * Returns up to six digits from the time. "07:32:00" gives "073200", and "073200123" gives
	 * "073200". Null or anything shorter than six characters gives "240000". Six characters with
	 * fewer digits, such as "7:3:00", give fewer: "7300".
	 */
	public static String getCorrectedStudyTime( String studyTime ){
		//If study time comes as the string like '07:32:00', strip the colons
		String studyTime2 = studyTime;
		//Fix for empty or length<6 studyTime
		if( studyTime2 == null )
			studyTime2 = "240000";
		if( studyTime2.length() < 6 )
			studyTime2 = "240000";
		//strip any non digit
		StringBuffer timeBuffer = new StringBuffer();
		for( int i=0; i<studyTime2.length(); i++ ){
			char c = studyTime2.charAt(i);
			if( StringUtil.isDigit(c) )
				timeBuffer.append(c);
		}
		String digits = timeBuffer.toString();
		//keep at most 6 digits
		int numTimeDigits = Math.min( digits.length(), 6);
		return digits.substring(0, numTimeDigits);
	}
	
	/**
	 * Returns null for a null date. Otherwise formats as zero-padded month/day/four-digit year.
	 */
	public static String toDateString( Date d ){
		String dstr = null;
		if( d != null )
			synchronized (defaultdate) {
				dstr = defaultdate.format(d);
			}
		return dstr;
	}
}

package imageserver.util;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

import utility.java.DateHelper;

public class TimestampCreator {
	private static Logger LOG = Logger.getLogger(TimestampCreator.class);
	private static final String DATE_SEP = "/";
	private static final String TIME_SEP = ":";
	
	/**
	 * Returns a timestamp created from the study date and time from the DICOM header.
	 * @param studyDate	Date in format YYYYMMDD
	 * @param studyTime	Time in format HHMMSS
	 * @return	Timestamp created by combining studyDate and studyTime 
	 * @throws Exception
	 */
	public static Timestamp createStudyTimestamp(String studyDate, String studyTime) throws Exception {
		// Returns null if either value is null.
		if(studyDate != null && studyTime!=null) {
			// Dates shorter than 8 characters are replaced by the current time.
			if(studyDate.length() < 8) {
				Date now = new Date();
				LOG.error("ERROR! Bad study date = " + studyDate + " " + studyTime +".\nSubstituting current time for given date.");
				return new Timestamp( now.getTime() );
			}
			if(studyTime.length() < 6) {
				studyTime = "240000";
			}
			
			// Characters beyond the first 8 of the date and 6 of the time are ignored.
			String year = studyDate.substring(0,4);
			String month = studyDate.substring(4,6);
			String day = studyDate.substring(6,8);
			String hour = studyTime.substring(0,2);
			String minute = studyTime.substring(2,4);
			String second = studyTime.substring(4,6);
			
			// Reorders the fields. For example, "20040315" and "093012" give "03/15/2004
			// 09:30:12".
			String formattedDateTimeStr = new String(month + DATE_SEP + day + DATE_SEP + year + " " + 
					hour + TIME_SEP + minute + TIME_SEP + second);
			Date formattedDate = DateHelper.getDate(formattedDateTimeStr);
			
			// If DateHelper cannot parse the string, the current time is returned instead.
			if(formattedDate==null) {	
				LOG.error("ERROR! Unable to format date: " + formattedDateTimeStr + ". Substituting current time for given date.");
				Date now = new Date();
				return new Timestamp( now.getTime() );
			}
			 	
			return new Timestamp( formattedDate.getTime() );
		}
		return null;
	}
}

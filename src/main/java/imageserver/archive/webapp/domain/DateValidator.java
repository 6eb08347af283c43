package imageserver.archive.webapp.domain;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import utility.java.DateHelper;

/**
 * Validates the start date and end date entered by a user on the query page
 *
 */
public class DateValidator {

    /** Logger for this class and subclasses */
    private final Log logger = LogFactory.getLog(getClass());

    // Contains the start date entered by the user in the start date field
    private String startDateStr = null;
    // Contains the end date entered by the user in the end date field
    private String endDateStr = null;

    /**
     * Constructor.
     *
     * @param startdatestr the start date entered by the user in the start date
     *                     field on the query page
     *
     * @param enddatestr the end date entered by the user in the end date field
     *                     on the query page
     *
     */
    public DateValidator(String startdatestr, String enddatestr) {

        if (startdatestr != null) {
            startDateStr = startdatestr.trim();
        }
        if (enddatestr != null) {
            endDateStr = enddatestr;
        }

        if (startDateStr == null) startDateStr = new String();
        if (endDateStr == null) endDateStr = new String();

    }

    /**
     * Determines whether the start date should be ignored
     *
     * @return true if the start date is to be ignored in the search; false otherwise
     */
    public boolean ignoreStartDate() {
        return (startDateStr.equals("")) ? true : false;
    }

    /**
     * Determines whether the end date should be ignored
     *
     * @return true if the end date is to be ignored in the search; false otherwise
     */
    public boolean ignoreEndDate() {
        return (endDateStr.equals("")) ? true : false;
    }

    /**
     * Returns the start Date object
     *
     * @return Returns the parsed start date; null if none was entered
     */
    public Date getStartDate() {

        Date startDate;
        if (this.ignoreStartDate()) {
            return null;
        } else {
            startDate = DateHelper.getDate(startDateStr);
            logger.info("Start date is " + startDate);
            return startDate;
        }

    }

    /**
     * Returns the end Date object
     *
     * @return Returns the parsed end date; null if none was entered
     */
    public Date getEndDate() {

        Date endDate;
        if (this.ignoreEndDate()) {
            return null;
        } else {
            endDate = DateHelper.getDate(endDateStr);
            logger.info("End date is " + endDate);
            return endDate;
        }

    }

    public static Date getDate(String datestr) {

        Date date;

        if ((date = DateHelper.getDate(datestr)) != null) {
            return date;
        } else {
            return null;
        }
    }

}

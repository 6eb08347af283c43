/*
 * Handles each submission of the results form. The queryMode parameter decides where the query
 * state comes from: it is built fresh from request parameters, or read back from the HTTP session.
 * The sort field and page number are then resolved, and StudyArchiveService is asked for the rows
 * of one page. From its counts the page bounds and the page total are computed. The state is
 * written back to the session under queryArguments, queryConstructor, displayArguments and
 * studyDetailIndexList, so the next request can page, re-sort or expand studies without the query
 * being entered again. The view is either results or, on error, noresults.
 */
package imageserver.archive.webapp.web;

import imageserver.archive.ImageServerArchive;
import imageserver.archive.webapp.domain.DateValidator;
import imageserver.archive.webapp.domain.DisplayArguments;
import imageserver.archive.webapp.domain.QueryArguments;
import imageserver.archive.webapp.domain.QueryConstructor;
import imageserver.archive.webapp.service.StudyArchiveService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class ResultsController extends SimpleFormController {

    /**
     * Matched with equals against the queryMode request parameter; a request without that
     * parameter is handled as INITIAL_QUERY_MODE.
     */
    private static final String INITIAL_QUERY_MODE = new String("initialquery");
    private static final String DETAIL_QUERY_MODE = new String("expandview");

    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Injected through setSessionFactory and passed to StudyArchiveService on each submit, so it
     * must be set before the first onSubmit.
     */
    private SessionFactory sessionFactory;
    private ImageServerArchive imageServerArchive;

    public ResultsController() {
        logger.debug("RESULTS CONTROLLER instantiated.");
        logger.debug("Form session attribute name is: "
                + getFormSessionAttributeName());
        setFormView("results");
        setSuccessView("results");
        setCommandClass(QueryArguments.class);
        setCommandName("commandQuery");
    }

    public void setDisplayArguments(DisplayArguments displayArguments) {
        logger.debug("Setting DISPLAY ARGUMENTS.");
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        logger.debug("Setting session factory.");
        this.sessionFactory = sessionFactory;
    }

    public void setArchive(ImageServerArchive imageServerArchive) {
        logger.debug("Setting archive.");
        this.imageServerArchive = imageServerArchive;
    }

    public ImageServerArchive getArchive() {
        return imageServerArchive;
    }

    /*
     * This method is responsible for displaying the relevant results. It is
     * also responsible for iterating through study details and image details be
     * this action sequential or nested.
     */
    protected ModelAndView onSubmit(HttpServletRequest request,
            HttpServletResponse response, Object command, BindException bindex)
            throws Exception {

	// We keep an array list of the studies selected for the detailed view.

        dumpRequest(request);
        // Defaults to the first page when the request has no pageNumber parameter.
        Integer pageNumber = 1;
        QueryArguments qargs = null;
        QueryConstructor qcon = null;
        DisplayArguments displayArgs = null;
        String sortField = null;
	// Stays null unless the mode is expandview; storing null under studyDetailIndexList later
	// removes that attribute, as the servlet API defines for a null value.
	ArrayList detailedStudyList = null;
        Integer studyDetailIndex = null;

        if (command != null)
        {
            logger.info("onSubmit(): command is " 
                + command.getClass().getName());
        }

        HttpSession session = request.getSession();
        // sessionExpired reports true only for a null session.
        if (sessionExpired(session)) {
            return notifySessionExpired();
        }
        logger.info("onSubmit(): sessionID = " + session.getId());
            
        // Set the menu fields to preserve their state
        String queryMode = request.getParameter("queryMode");
        if (queryMode == null) {
           // This is either a new query or the back button was pushed.
            queryMode = INITIAL_QUERY_MODE;
        } 

	// In expandview mode all three state objects come from the session and the clicked study index
	// joins the expanded list. A missing or non-numeric studyDetailIndex parameter makes the
	// Integer constructor throw NumberFormatException.
	if (queryMode.equals(DETAIL_QUERY_MODE)) {
	    // Update the detailed view list and retrieve last query and query
	    // constructor from the session.
	    detailedStudyList = (ArrayList)session.getAttribute(
		"studyDetailIndexList");
	    if (detailedStudyList == null)
		detailedStudyList = new ArrayList();
	    qargs = (QueryArguments)session.getAttribute("queryArguments");
	    qcon = (QueryConstructor)session.getAttribute("queryConstructor");
	    displayArgs = (DisplayArguments)session.getAttribute("displayArguments");
            studyDetailIndex = 
                new Integer(request.getParameter("studyDetailIndex"));
	    // contains uses Integer equality, so clicking the same index twice leaves one entry.
	    if (!detailedStudyList.contains(studyDetailIndex)) {
                detailedStudyList.add(studyDetailIndex);
            }
        }
        // Tags returning from the query menu, not the results menu.
        else if (queryMode.equals(INITIAL_QUERY_MODE)) {
            // Returns null only when a date the validator does not ignore could not be turned into
            // a Date.
            qargs = initializeQueryArguments(request);    
	    
	    if (qargs == null) {
		displayArgs = new DisplayArguments();
		displayArgs.setErrorMessage("There is a problem with date "
		    + "arguments. Please enter the query arguments again.");

                ModelAndView nor = new ModelAndView("noresults");
                nor.addObject("displayArguments", displayArgs);
		return nor;
	    }	    
	    // A fresh constructor and fresh display arguments replace any earlier ones in the session,
	    // and the column widths are computed from the new constructor.
	    qcon = new QueryConstructor(qargs);
            
	    displayArgs = new DisplayArguments();
	    displayArgs.calculateColumnWidths(qcon);
        }
        else {
            // Any other mode, such as paging or sorting from the results page, reuses the stored
            // state unchanged.
            qargs = (QueryArguments)session.getAttribute("queryArguments");
            qcon = (QueryConstructor)session.getAttribute("queryConstructor");
            displayArgs = (DisplayArguments)session.getAttribute(
                "displayArguments");
        }
        // queryArguments is absent from the session when no query has run in it yet, so this is
        // reported with the expired-session page.
        if (qargs == null) {
            return notifySessionExpired();
        }

        if (qcon == null) {
            logger.error("Query Constructor is null, prepare to die...");
        }
        else {
          	logger.info("Sort field for existing qcon is " 
                + qcon.getSortField() + " and sort direction is " 
                + qcon.getSortDirection());        
        }
        
        if (displayArgs == null)
        {
            logger.error("Display Arguments is null, prepare to die...");
        }

	// Grab the requested page number.
        String pnString = request.getParameter("pageNumber");
        // A non-numeric pageNumber parameter throws NumberFormatException from the Integer
        // constructor.
        if (pnString != null) {
            pageNumber = new Integer(pnString);
        }

        Integer priorPageNumber = displayArgs.getPageNumber();
        String priorSortField = qcon.getSortField();
        // formatSortField returns the constructor's current field when no sort parameter is sent,
        // making the two equal. The branches below call setSortField only when the fields differ
        // or when nothing changed outside expandview, so qcon ends up holding sortField in every
        // case.
        sortField = formatSortField(request, qcon);
        logger.debug("PRIOR sort field is " + priorSortField + 
            ", sort field requested is " + sortField);
        logger.debug("PRIOR page number is " + priorPageNumber
            + ", page number requested is " + pageNumber);
            
        // Four cases:  
        //    1.  user hits the same sort 
        //    2.  user changes page only
        //    3.  user changes sort field only
        //    4.  user changes both
        // Get expanded directly from page if nothing else has changed
        if (priorSortField.equals(sortField) 
            && priorPageNumber.equals(pageNumber)
            && !queryMode.equals(DETAIL_QUERY_MODE)) {
            // There is only one sort field at work for the QCON
            // that the UI has access
            qcon.setSortField(sortField);
        }
        // Otherwise we submit sort to QCON field for DB query.
        else if ((priorSortField.equals(sortField) 
                    && !priorPageNumber.equals(pageNumber)) 
                  || (priorSortField.equals(sortField) 
                    && priorPageNumber.equals(pageNumber))) 
        {
            // do nothing
        }
        else if (!priorSortField.equals(sortField))
        {
            // There is only one sort field at work for the QCON
            // that the UI has access
            qcon.setSortField(sortField);
        }

        Integer irpp = qargs.getIResultsPerPage();
        // Stored before the query so that the next request compares its page number against this
        // one as the prior page.
        displayArgs.setPageNumber(pageNumber);
        Map<String, Object> studyDaoParams = qcon.getStudyDaoParams();

        StudyArchiveService sas = new StudyArchiveService();

        // the query is passed as a string
        String sqlStatement = qcon.generateSQLStatement();

        logger.debug("SQL statement is " + sqlStatement);
        // getStudies also records the total row count and the page bounds on sas. These are read
        // back through its getters only after this call. Example: 45 studies, irpp 20, page 3
        // gives start 40 and end min(59, 44) = 44, so five studies are returned.
        List studies = sas.getStudies(getSessionFactory(), sqlStatement,
                studyDaoParams, pageNumber, irpp);

        Integer numberOfStudies = sas.getNumberOfStudies();
        // Zero means the statement matched nothing, and then getStudies returns an empty list.
        if (numberOfStudies == 0) {
            // There are no results, inform the view and show its page.
            displayArgs.setErrorMessage("No results were found for these query "
                    + "arguments. Try other arguments.");
            ModelAndView norv = new ModelAndView("noresults");
            norv.addObject("displayArguments", displayArgs);
            return norv;
        }        

        // These zero-based row bounds come from the same getStudies call that produced the list.
        displayArgs.setPageStartIndex(sas.getPageStartIndex());
        displayArgs.setPageEndIndex(sas.getPageEndIndex());

        // Integer division rounds down, and the increment below adds a page for leftover rows.
        // With 45 studies and 20 per page this gives 2, then 3. With 40 it stays 2. With 5 it goes
        // from 0 to 1.
        Integer numberOfPages = numberOfStudies / irpp;

        /*
         *  The number of pages needs to be incremented if leftover studies 
         *  remain after dividing by the results per page.
         */
        if (((numberOfStudies % irpp) != 0) || (numberOfStudies < irpp)) {
            ++numberOfPages;
        }
        displayArgs.setNumberOfPages(numberOfPages);
        displayArgs.setNumberOfStudies(numberOfStudies);

        logger.debug("Number of studies=" + numberOfStudies
                + ", results per page=" + irpp + ", number of pages="
                + numberOfPages);

        ModelAndView successView = new ModelAndView(getSuccessView()); 

        // Saved so that later paging, sorting or expanding requests can rebuild the query without
        // new form input.
        session.setAttribute("queryArguments", qargs);
        session.setAttribute("queryConstructor", qcon);
        session.setAttribute("displayArguments", displayArgs);
        session.setAttribute("studyDetailIndexList", detailedStudyList);

        // The same objects are both exposed to the view and kept in the session, so the page
        // renders exactly the state the next request will start from.
        successView.addObject("studies", studies);
        successView.addObject("queryArguments", qargs);
        successView.addObject("displayArguments", displayArgs);
        successView.addObject("studyDetailIndexList", detailedStudyList);
        return successView;
    }

    /**
     * True only for a null session; any existing session counts as live.
     */
    private boolean sessionExpired(HttpSession session) {
        if (null == session)
            return true;
        return false;
    }

    /**
     * Builds the noresults view with a DisplayArguments whose only setting is the resubmit
     * message.
     */
    private ModelAndView notifySessionExpired() {
        DisplayArguments displayArguments = new DisplayArguments();
        displayArguments.setErrorMessage("Session is expired.  "
            + "Please resubmit query.");
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("displayArguments", displayArguments);
        return new ModelAndView("noresults", model);
    }

    /**
     * Reads the query form fields. An absent text parameter becomes an empty string, and an absent
     * resultsPerPage becomes "20". The dates are then checked, and null is returned as soon as the
     * start or the end date fails.
     */
    private QueryArguments initializeQueryArguments( HttpServletRequest request ) {

        // The command query could have null arguments.
        String patientID = null, patientName = null, modality = null;
	String studyUID = null, startDateStr = null, endDateStr = null;
	String resultsPerPage = null;

        patientID = request.getParameter("patientID");
        if (patientID == null) {
            patientID = new String();
        }
	    
        patientName = request.getParameter("patientName");
        if (patientName == null) {
            patientName = new String();
        }

        modality = request.getParameter("modality");
        if (modality == null) {
            modality = new String();
        }

        startDateStr = request.getParameter("startDate");
        if (startDateStr == null) {
            startDateStr = new String();
        }

        endDateStr = request.getParameter("endDate");
        if (endDateStr == null) {
            endDateStr = new String();
        }

        studyUID = request.getParameter("uid");
        if (studyUID == null) {
            studyUID = new String();
        }
        
        resultsPerPage = request.getParameter("resultsPerPage");
        if (resultsPerPage == null) {
            resultsPerPage = "20";
        }
        
        // On success we set this true
        boolean useDates = false;
            
        DateValidator dvalidator = new DateValidator(startDateStr, endDateStr);
                    
        Date startDate = dvalidator.getStartDate();
        // A start date fails only when the validator does not ignore it yet gives no Date; the
        // null return then sends the caller to the date error page.
        if (!dvalidator.ignoreStartDate() && startDate == null) {
            return null;
        }
                    
        Date endDate = dvalidator.getEndDate();
        // Checked only after the start date passed, and by the same rule.
        if (!dvalidator.ignoreEndDate() && endDate == null) {
            return null;
        }
                    
        // This value is set to true since we have calculated valid dates.
        useDates = true;
	        
	QueryArguments qargs = null;
	if (!useDates) {
	    qargs = new QueryArguments();
	}
	else {
	    qargs = new QueryArguments(startDate, endDate);
	}

      
        // The raw date strings are kept alongside the parsed dates, and the session id is taken
        // from the request's current session.
        qargs.setPatientId(patientID);
	qargs.setPatientName(patientName);
	qargs.setModality(modality);
	qargs.setStartDateStr(startDateStr);
	qargs.setEndDateStr(endDateStr);
	qargs.setStudyUid(studyUID);
	qargs.setSessionID(request.getSession().getId());
        qargs.setResultsPerPage(resultsPerPage);

        return qargs;
    }
    
    /**
     * Maps the UI sort key to a property path on the alias s, returned with a space on each side.
     * An empty or absent key keeps the constructor's current field, and an unknown key falls back
     * to study date. Example: "patName" gives " s.patient.patientName ". The equals comparisons in
     * onSubmit depend on this exact spelling, spaces included.
     */
    private String formatSortField(HttpServletRequest request, 
        QueryConstructor qcon) {
        String requestParamSortField = request.getParameter("sort");
        if (requestParamSortField == null) {
            requestParamSortField = new String();
        }
            
        // No sort requested.
        if (requestParamSortField.equals("")) {
            // there is a sort field associated with the existing QCON
            return qcon.getSortField();
        }
        else if (requestParamSortField.equals("patID")) {
            return " s.patient.patID ";
        }
        else if (requestParamSortField.equals("patName")) {
            return " s.patient.patientName ";
        }
        else if (requestParamSortField.equals("studyDate")) {
            return " s.studyDate ";
        }
        else if (requestParamSortField.equals("mod")) {
            return " s.modsInStudy ";
        }
        else if (requestParamSortField.equals("studyDesc")) {
            return " s.description ";
        }
        else if (requestParamSortField.equals("studyUID")) {
            return " s.studyUID ";
        }
        // most recent studies
        return " s.studyDate ";
    }
    
    /**
     * Logs every request parameter as a name=value line at info level; for a name sent more than
     * once, getParameter yields only its first value.
     */
    private void dumpRequest(HttpServletRequest request) {
        HttpSession session = request.getSession();
         QueryArguments queryArguments = (QueryArguments) 
            session.getAttribute("queryArguments");
        
        StringBuffer parmDump = new StringBuffer();
        // Now dump request params
        Enumeration parmEnum = request.getParameterNames();
        while (parmEnum.hasMoreElements()) {
            String parm = parmEnum.nextElement().toString();
            String value = request.getParameter(parm);
            parmDump.append(parm + "=" + value + "\n");
        }
        logger.info("== Dump request params: \n" 
            + parmDump.toString());
    }

}

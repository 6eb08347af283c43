package imageserver.archive.webapp.service;

import imageserver.archive.dao.StudyArchiveHibernateDao;
import imageserver.model.Study;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.hibernate.SessionFactory;

/**
 * Works out one page of studies from a scrollable result and keeps the total count and the page
 * bounds from the last call, for the caller to read after getStudies returns.
 */
public class StudyArchiveService {

    protected final Log logger = LogFactory.getLog(getClass());
    private Integer numberOfStudies = new Integer(0);
    private Integer pageStartIndex = new Integer(0);
    private Integer pageEndIndex = new Integer(0);

    public StudyArchiveService() { }
    
    public Integer getNumberOfStudies() {
        return numberOfStudies;
    }
    
    public Integer getPageStartIndex() {
        return pageStartIndex;
    }
        
    public Integer getPageEndIndex() {
        return pageEndIndex;
    }

    public List<Study> getStudies(SessionFactory f, String sqlQuery, 
        Map<String, Object> params, Integer pageNumber, Integer resultsPerPage) {
        List<Study> studies = new ArrayList<Study>();
        StudyArchiveHibernateDao studyDao = new StudyArchiveHibernateDao(f);
        
        ScrollableResults scrollable = studyDao.findScrollable(sqlQuery, params);
        // last() returns false on an empty result, which counts 0 studies.
        boolean hasStudies = scrollable.last();
        numberOfStudies = 0;
        if (hasStudies) {
            // We save the number of studies in the result set
            numberOfStudies = scrollable.getRowNumber() + 1;
            logger.info("Number of studies = " + numberOfStudies);
        }
        // if no studies found then return empty list
        if (numberOfStudies == 0)
        {
            logger.debug("No studies found for query, returning no results.");
            scrollable.close();
            return studies;
        }
        
        logger.debug(numberOfStudies + " studies found.");
        
	// Get objects from the cursor
        // The results are zero-based
        scrollable.first();
        // With 10 studies and 4 per page, page 3 covers rows 8 to min(11, 9) = 9, which is two
        // studies.
        pageStartIndex = resultsPerPage * (pageNumber - 1);   // 4 * (2 - 1) -> 4, 4 * (3 - 1) -> 8
        
        // First case is for middle pages, second case is for the last page
        pageEndIndex = Math.min(pageNumber * resultsPerPage - 1, numberOfStudies - 1);
        logger.info("Results per page = " + resultsPerPage + ", Page start = " 
            + pageStartIndex + ", Page end = " + pageEndIndex);
        
        // move the cursor across the rows of this page
        for (int i = pageStartIndex; i <= pageEndIndex; i++) {
            // Rows are positioned absolutely and counted from zero, which matches the start and
            // end indexes above.
            scrollable.setRowNumber(i);
            logger.debug("Row number is now " + i);
            Object[] tempStudyObject = scrollable.get();
            // The query must select the Study as its first column, or this cast fails.
            Study study = (Study) tempStudyObject[0];
            logger.debug("Study is " + study);
            studies.add(study);
        }
        scrollable.close();

        return studies;
    }

}
// End of file

package imageserver.archive.dao;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindDescription.Scope;
import imageserver.model.Patient;
import imageserver.model.Study;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

import utility.java.DateHelper;

/**
 * The Class StudyArchiveHibernateDao.
 */
public class StudyArchiveHibernateDao extends AbstractHibernateDao {

	/** The log. */
	private static Logger LOG = Logger
			.getLogger(StudyArchiveHibernateDao.class);

	/**
	 * Instantiates a new study archive hibernate dao.
	 * 
	 * @param sf
	 *            the sf
	 */
	public StudyArchiveHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
	}

	/**
	 * Instantiates a new study archive hibernate dao.
	 * 
	 * @param s
	 *            the s
	 */
	public StudyArchiveHibernateDao(Session s) {
		setSession(s);
	}

	/**
	 * Save study.
	 * 
	 * @param study
	 *            the study
	 * 
	 * @return the study
	 */
	public Study saveStudy(Study study) {
		save(study);
		return study;
	}

	/**
	 * Save or update study.
	 * 
	 * @param study
	 *            the study
	 * 
	 * @return the study
	 */
	public Study saveOrUpdateStudy(Study study) {
		saveOrUpdate(study);
		return study;
	}

	/**
	 * Update study.
	 * 
	 * @param study
	 *            the study
	 */
	public void updateStudy(Study study) {
		update(study);
	}

	/**
	 * Gets the study.
	 * 
	 * @param id
	 *            the id
	 * 
	 * @return the study
	 */
	public Study getStudy(Integer id) {
		return (Study) get(Study.class, id);
	}

	/**
	 * Find study.
	 * 
	 * @param studyInstanceUID
	 *            the study instance uid
	 * 
	 * @return the study
	 */
	public Study findStudy(String studyInstanceUID) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("studyInstanceUID", studyInstanceUID);
		String query = "from Study s where s.studyUID = :studyInstanceUID ";
		String orderBy = " order by s.studyDate desc";
		query += orderBy;

		return (Study) findUniqueResult(query, params);
	}

	/*
	 * To look for duplicates - patient and study date have to match exactly,
	 * the study description is matched with "like"
	 */
	/**
	 * Find study.
	 * 
	 * @param patient
	 *            the patient
	 * @param date
	 *            the date
	 * @param titleMatchString
	 *            the title match string
	 * 
	 * @return the study
	 */
	public Study findStudy(Patient patient, String date, String titleMatchString) {

		Map<String, String> params = new HashMap<String, String>(1);
		params.put("patid", patient.getId().toString());
		params.put("date", date);
		// The title is passed to like unchanged, so any wildcards must already be in
		// titleMatchString.
		params.put("title", titleMatchString);
		String query = "from Study as s inner join fetch s.patient as p where p.id = :patid "
				+ " and s.date = :date "
				+ " and s.description like :title ";
		String orderBy = " order by s.studyDate desc";
		query += orderBy;
		return findUniqueResult(query, params, Study.class);

	}

	/**
	 * Find study.
	 * 
	 * @param patient
	 *            the patient
	 * 
	 * @return the list< study>
	 */
	public List<Study> findStudy(Patient patient) {

		Map<String, String> params = new HashMap<String, String>(1);
		params.put("patid", patient.getPatID());
		String query = "from Study as s inner join fetch s.patient as p where p.patID = :patid ";
		String orderBy = " order by s.studyDate desc";
		query += orderBy;
		return findList(query, params, Study.class);
	}

	/**
	 * Find study.
	 * 
	 * @param study
	 *            the study
	 * @param beginDate
	 *            the begin date
	 * @param endDate
	 *            the end date
	 * @param scope
	 *            the scope
	 * 
	 * @return the list< study>
	 */
	public List<Study> findStudy(Study study, String beginDate, String endDate,
			Scope scope) {
		return findStudy(study, beginDate, endDate, scope, -1, -1);
	}

	/**
	 * Find study.
	 * 
	 * @param study
	 *            the study
	 * @param beginDate
	 *            the begin date
	 * @param endDate
	 *            the end date
	 * @param scope
	 *            the scope
	 * @param indexBegin
	 *            the index begin
	 * @param indexEnd
	 *            the index end
	 * 
	 * @return the list< study>
	 */
	public List<Study> findStudy(Study study, String beginDate, String endDate,
			Scope scope, int indexBegin, int indexEnd) {
		Map<String, String> params = new HashMap<String, String>(1);

		List<Study> studiesFound = new ArrayList<Study>();

		String query = buildFindQuery(study, beginDate, endDate, scope, params);

		LOG.debug("Query: " + query + " \nParams: " + params);

		// Both indices at -1 means no paging.
		if (indexBegin == -1 && indexEnd == -1) {
			LOG.debug("Finding List");
			studiesFound = findList(query, params, Study.class);
			// Fetch joins return one row per series or instance, so the same study repeats and is
			// reduced here.
			if (scope == ImageServerFindDescription.Scope.SERIES
					|| scope == ImageServerFindDescription.Scope.INSTANCE)
				studiesFound = getUniqueStudies(studiesFound);
		} else {
			LOG.debug("Finding in Range");
			// Study and patient scopes have no fetch join, so the range can go into the query
			// itself. Series and instance scopes fetch every matching row, remove repeats and cut
			// the range in memory. Any other scope leaves the result empty.
			if (scope == ImageServerFindDescription.Scope.STUDY
					|| scope == ImageServerFindDescription.Scope.PATIENT) {

				studiesFound = executeQueryWithRange(query, params, indexBegin,
						indexEnd, Study.class);

			} else if (scope == ImageServerFindDescription.Scope.SERIES
					|| scope == ImageServerFindDescription.Scope.INSTANCE) {

				studiesFound = selectDistinctFetchJoinWorkaround(indexBegin,
						indexEnd, params, query);
				studiesFound = filterByRange(indexBegin, indexEnd, studiesFound);
			}
		}

		return studiesFound;
	}

	/*
	 * Counts the studies matching the same criteria as findStudy(Study study,
	 * String beginDate, String endDate, Scope scope, int indexBegin, int
	 * indexEnd) at study scope.
	 */
	/**
	 * Find study count.
	 * 
	 * @param study
	 *            the study
	 * @param beginDate
	 *            the begin date
	 * @param endDate
	 *            the end date
	 * 
	 * @return the integer
	 */
	public Integer findStudyCount(Study study, String beginDate, String endDate) {
		Map<String, String> params = new HashMap<String, String>(1);

		String query = buildFindQuery(study, beginDate, endDate,
				Scope.STUDY, params);

		LOG.debug("Query: " + query + " \nParams: " + params);

		// -1 is returned when the count query throws, because the error is only logged.
		Integer result = new Integer(-1);
		try {
			ScrollableResults results = findScrollable(query, params);
			results.last();
			// Row numbers are zero-based, so the last row's number plus one is the count. With 10
			// matching studies, the last row is at 9 and the method returns 10.
			result = results.getRowNumber() + 1;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return result;
	}

	/**
	 * Find all studies.
	 * 
	 * @param scope
	 *            the scope
	 * 
	 * @return the list< study>
	 */
	public List<Study> findAllStudies(Scope scope) {
		return findAllStudies(scope, -1, -1);
	}

	/**
	 * Find all studies.
	 * 
	 * @param scope
	 *            the scope
	 * @param indexBegin
	 *            the index begin
	 * @param indexEnd
	 *            the index end
	 * 
	 * @return the list< study>
	 */
	public List<Study> findAllStudies(Scope scope, int indexBegin, int indexEnd) {
		Map<String, String> params = new HashMap<String, String>(1);
		List<Study> studiesFound = null;
		studiesFound = new ArrayList<Study>();

		String fetch = "";
		if (scope == Scope.SERIES)
			fetch = " inner join fetch s.series";

		// Instance scope replaces the series fetch with a longer chain, so only one of the two
		// fetch strings is used.
		if (scope == Scope.INSTANCE)
			fetch = " inner join fetch s.series ser inner join fetch ser.imageInstances ";

		String query = "from Study as s" + fetch;
		String orderBy = " order by s.patient.patID, s.studyDate desc, s.studyUID";
		query += orderBy;

		// These timestamps bracket both query paths for the debug timing below.
		long beginTS = System.currentTimeMillis();

		if (scope == Scope.STUDY || scope == Scope.PATIENT) {
			if (indexBegin == -1 && indexEnd == -1)
				studiesFound = findList(query, params, Study.class);
			else
				studiesFound = executeQueryWithRange(query, params, indexBegin,
						indexEnd, Study.class);
		}

		if (scope == Scope.SERIES || scope == Scope.INSTANCE) {
			studiesFound = selectDistinctFetchJoinWorkaround(indexBegin,
					indexEnd, params, query);
			// The range is cut only when at least one index is set.
			if (indexBegin != -1 || indexEnd != -1)
				studiesFound = filterByRange(indexBegin, indexEnd, studiesFound);
		}

		long endTS = System.currentTimeMillis();

		LOG.debug("query time: " + (endTS - beginTS) + " (ms)");

		return studiesFound;
	}

	/**
	 * Find all studies scrollable - returns a scrollable resultset of Studies
	 * .
	 * 
	 * 
	 * @return the scrollable results
	 */
	public ScrollableResults findAllStudiesScrollable() {
		String queryStr = "from Study as s";
		Query query = getSession().createQuery(queryStr);
		// The returned results hold an open cursor, and the caller must close them.
		return query.scroll(); // for scrollable result

	}

	/*
	 * Returns number of studies in the Study Table
	 */
	/**
	 * Gets the study count.
	 * 
	 * @return the study count
	 */
	public Integer getStudyCount() {
		Integer result = new Integer(-1);
		try {
			String queryStr = "from Study as s";
			Query query = getSession().createQuery(queryStr);
			// Counting scrolls to the last row of an unrestricted query over all studies.
			ScrollableResults results = query.scroll(); // for scrollable result
			results.last();
			result = results.getRowNumber() + 1;
			results.close();
		} catch (Exception e) {
			LOG.error("", e);
		}
		return result;
	}

	/**
	 * Builds the find query.
	 * 
	 * @param study
	 *            the study
	 * @param beginDate
	 *            the begin date
	 * @param endDate
	 *            the end date
	 * @param scope
	 *            the scope
	 * @param params
	 *            the params
	 * 
	 * @return the string
	 */
	private String buildFindQuery(Study study, String beginDate,
			String endDate, Scope scope, Map<String, String> params) {
		String query = null;
		Timestamp formattedBeginDate = null;
		Timestamp formattedEndDate = null;

		String fetch = "";

		if (scope == Scope.SERIES)
			fetch = " inner join fetch s.series ";

		if (scope == Scope.INSTANCE)
			fetch = " inner join fetch s.series ser inner join fetch ser.imageInstances ";

		// Each given criterion either starts the query with its where clause or is appended with
		// and. The order of these blocks decides only the order of the conditions in the text.
		if (study.getPatient() != null && study.getPatient().getPatID() != null) {
			params.put("patid", study.getPatient().getPatID());
			query = "from Study s " + fetch + " where s.patient.patID = :patid";
		}
		if (study.getStudyUID() != null) {
			params.put("studyInstanceUID", study.getStudyUID());
			if (query != null && !query.equals(""))
				query += " and s.studyUID = :studyInstanceUID ";
			else
				query = "from Study as s " + fetch
						+ " where s.studyUID = :studyInstanceUID ";
		}

		if (study.getModsInStudy() != null) {
			LOG.debug("here in MODS IS NOT NULL");
			params.put("modsInStudy", study.getModsInStudy());

			if (query != null && !query.equals(""))
				query += " and s.modsInStudy = :modsInStudy ";
			else
				query = "from Study as s " + fetch
						+ " where s.modsInStudy = :modsInStudy ";
		}

		// Dates are converted to timestamps for comparison with studyDate
		if (beginDate != null)
			formattedBeginDate = new Timestamp(
					DateHelper.getDate(beginDate).getTime());
		else
			formattedBeginDate = new Timestamp(DateHelper.getDate("1000-12-31")
					.getTime());

		if (endDate != null)
			formattedEndDate = new Timestamp(
					DateHelper.getDate(endDate).getTime());
		else
			// far-future date used when no end date is given
			formattedEndDate = new Timestamp(DateHelper.getDate("5000-12-31")
					.getTime());

		// The default bounds only apply when exactly one date is given. With neither date, no date
		// condition is added. Both bounds are exclusive, so a studyDate equal to either timestamp
		// is not matched.
		if (beginDate != null || endDate != null) {
			// bound as Timestamps, the type of studyDate
			((Map) params).put("beginDate", formattedBeginDate);
			((Map) params).put("endDate", formattedEndDate);
			if (query != null && !query.equals(""))
				query += " and s.studyDate > :beginDate and s.studyDate < :endDate ";
			else
				query = "from Study as s "
						+ fetch
						+ " where s.studyDate > :beginDate and s.studyDate < :endDate";
		}

		// Ending the sort on studyUID keeps the fetch-join rows of one study adjacent, which
		// getUniqueStudies depends on. It also gives a fixed order for paging.
		String orderBy = " order by s.patient.patID, s.studyDate desc, s.studyUID"; 
		if (query == null)
			query = "from Study as s " + fetch;
		query += orderBy;
		return query;
	}

	// Workaround to prevent join fetch calls from duplicating results
	/**
	 * Select distinct fetch join workaround.
	 * 
	 * @param indexBegin
	 *            the index begin
	 * @param indexEnd
	 *            the index end
	 * @param params
	 *            the params
	 * @param query
	 *            the query
	 * 
	 * @return the list< study>
	 */
	private List<Study> selectDistinctFetchJoinWorkaround(int indexBegin,
			int indexEnd, Map<String, String> params, String query) {
		List<Study> studiesFound = findList(query, params, Study.class);

		studiesFound = getUniqueStudies(studiesFound);

		return studiesFound;
	}

	/**
	 * Filter by range.
	 * 
	 * @param indexBegin
	 *            the index begin
	 * @param indexEnd
	 *            the index end
	 * @param studiesFound
	 *            the studies found
	 * 
	 * @return the list< study>
	 */
	/*
	 * Returns a subList from the range set by indexBegin and indexEnd, as the
	 * fetch joins cannot be used with setFirstResult() and setMaxResults().
	 * The returned list is a view backed by the list passed in.
	 */
	private List<Study> filterByRange(int indexBegin, int indexEnd,
			List<Study> studiesFound) {

		if (indexBegin != -1 || indexEnd != -1) {
			int begin = 0, end = 0;
			// Indices outside 0..size fall back to the whole list. With 5 studies, begin 2 and end
			// 10 give subList(2, 5). A begin greater than the resulting end makes subList throw.
			begin = indexBegin >= 0 && indexBegin <= studiesFound.size() ? indexBegin
					: 0;
			end = indexEnd <= studiesFound.size() && indexEnd >= 0 ? indexEnd
					: studiesFound.size();

			studiesFound = studiesFound.subList(begin, end);
		}
		return studiesFound;
	}

	/**
	 * Gets the unique studies.
	 * 
	 * @param studiesFound
	 *            the studies found
	 * 
	 * @return the unique studies
	 */
	// Drops consecutive duplicate studies produced by join fetch queries
	private List<Study> getUniqueStudies(List<Study> studiesFound) {
		List<Study> unique = new ArrayList<Study>();
		Study current = null;
		for (Study s : studiesFound) {
			// The first study is added here. The check below then finds it as current and does not
			// add it a second time.
			if (current == null) {
				current = s;
				unique.add(s);
			}
			// Duplicates are detected by object identity, which works because the session maps
			// every row of one study to the same instance. Only adjacent repeats are dropped, so
			// the rows of one study must arrive next to each other.
			if (current != s) {
				current = s;
				unique.add(s);
			}
		}
		return unique;
	}

}

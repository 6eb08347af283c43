package imageserver.archive.dao;

import imageserver.model.Series;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The Class SeriesArchiveHibernateDao.
 */
public class SeriesArchiveHibernateDao extends AbstractHibernateDao
{

	/** The log. */
	private static  Logger LOG = Logger.getLogger(SeriesArchiveHibernateDao.class);
	
	/**
	 * Instantiates a new series archive hibernate dao.
	 * 
	 * @param sf the sf
	 */
	public SeriesArchiveHibernateDao(SessionFactory sf)
	{
		// This constructor hands the factory to the base class. The other constructor takes an
		// existing session instead.
		setSessionFactory(sf);
	}
	
	/**
	 * Instantiates a new series archive hibernate dao.
	 * 
	 * @param s the s
	 */
	public SeriesArchiveHibernateDao(Session s )
	{
		setSession(s);
	}
	
	/**
	 * Save series.
	 * 
	 * @param series the series
	 * 
	 * @return the series
	 */
	public Series saveSeries(Series series)
	{
			save(series);
			return series;
	}

	/**
	 * Save or update series.
	 * 
	 * @param series the series
	 * 
	 * @return the series
	 */
	public Series saveOrUpdateSeries(Series series)
	{
			saveOrUpdate(series);
			return series;
	}

	/**
	 * Update series.
	 * 
	 * @param series the series
	 */
	public void updateSeries(Series series)
	{
			update(series);
	}

	/**
	 * Gets the series.
	 * 
	 * @param id the id
	 * 
	 * @return the series
	 */
	public Series getSeries(Integer id)
	{
		return (Series)get(Series.class, id);
	}

	/**
	 * Find series.
	 * 
	 * @param seriesID the series id
	 * 
	 * @return the series
	 */
	public Series findSeries(String seriesID)
	{
		Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("seriesID", seriesID);
        String query = "from Series s";
        query += " where s.seriesIUID = :seriesID ";
        // The series uid is matched exactly with no wildcard handling.
        return (Series)findUniqueResult(query, params);	
	}
	
	/**
	 * Find series.
	 * 
	 * @param seriesID the series id
	 * @param description the description
	 * 
	 * @return the series
	 */
	public Series findSeries(String seriesID, String description)
	{
		Map<String, Object> params = new HashMap<String, Object>(4);
     
        String query = "from Series s";
        query += " where s.seriesIUID = :seriesID";
        	
        params.put("seriesID", seriesID);
		// A null description leaves description out of the match, so only the uid is compared.
		if (description!=null)
		{
			params.put("desc",description);
			query += " and s.description = :desc";
		}
        
        return (Series)findUniqueResult(query, params);
	}
	
	/**
	 * Find series matching the uid, body part and modality of the given series.
	 * 
	 * @param ser the ser
	 * 
	 * @return the list< series>
	 */
	@SuppressWarnings("unchecked")
    public List<Series> findSeries(Series ser)
	{
	        // ser must not be null because its fields are read directly.
	        String uid = ser.getSeriesIUID();
	        String bodyPart = ser.getBodyPart();
	        String modality = ser.getModality();  

        Map<String, String> params = new HashMap<String, String>(4);

		String query = "from Series s";
		// Each non-null field of ser adds one condition. The first condition opens the where
		// clause and later ones are joined with and. If uid, body part and modality are all null,
		// no where clause is written and every series is returned.
		boolean hasFirstWhere = false;
        if (uid != null)
        {
              if (!hasFirstWhere)
              {
                    hasFirstWhere = true;
                    query += " where ";
              }
              else
              {
                    query += " and ";
              }
              params.put("seriesID", uid);
              query += " s.seriesIUID = :seriesID";
        }

        if (bodyPart != null)
        {
              if (!hasFirstWhere)
              {
                    hasFirstWhere = true;
                    query += " where ";
              }
              else
              {
                    query += " and ";
              }
              params.put("bodyPart", bodyPart);
              query += " s.bodyPart = :bodyPart";
        }

        if (modality != null)
        {
              if (!hasFirstWhere)
              {
                    hasFirstWhere = true;
                    query += " where ";
              }
              else
              {
                    query += " and ";
              }
              params.put("modality", modality);
              query += " s.modality = :modality";
        }



	       
	    // Sorting by patient id and then study uid keeps the series of one study next to each
	    // other in the result.
	    query += " order by s.study.patient.patID, s.study.studyUID ";

        return findList(query, params, Series.class);
        
	}
	
	}

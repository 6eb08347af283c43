/*
 * Stores AssociatedData entities and gathers the ones attached to a patient, study or series. Data
 * can hang off a study, a series or an image instance, so each gather method runs one HQL join for
 * every level under the given key. It binds the same parameter map to each query and merges the
 * rows in a HashSet. Like the other DAOs here, it works either on the factory's current session or
 * on one Session passed to the constructor.
 */
package imageserver.archive.dao;

import imageserver.model.AssociatedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class AssociatedDataHibernateDAO extends AbstractHibernateDao {
	
	public AssociatedDataHibernateDAO(SessionFactory sf) {
		this.setSessionFactory(sf);
	}
	
	public AssociatedDataHibernateDAO(Session s) {
		this.setSession(s);
	}
	
	public AssociatedData saveAssociatedData (AssociatedData data) {
		
		this.save(data);
		
		return data;
	}
	
	public AssociatedData saveOrUpdateAssociatedData(AssociatedData data) {
		
		this.saveOrUpdate(data);
		
		return data;
		
	}
	
	public void updateAssociatedData(AssociatedData data) {
		
		this.update(data);
		
	}
	
	public AssociatedData getAssociatedData(Integer id) {
		
		return (AssociatedData) this.get(AssociatedData.class, id);
		
	}
	
	/**
	 * Find a list of all data objects related to this patient.  
	 * @param type
	 * @return
	 */
	public List<AssociatedData> getAssociatedDataForPatient(String patientID, Integer type) {
		
		// The map is shared by all three queries, so every key in it must be a named parameter in
		// each of them; dataType is added only together with the matching type clause below.
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		params.put("patientID", patientID);
		
		if (type != null) {
		
			if (type.equals("")) {
			
				type = null;
			
			} else {
				
				params.put("dataType", type);
			}
		}
		
		
		// Find data in study, series or instance
		
		HashSet<AssociatedData> found = new HashSet<AssociatedData>();
		
		// The patient is reached through the study. The series and instance queries below walk
		// s.study and i.series.study up to the same patID, so data at any level under the patient
		// is found.
		String query = "select d from Study s join s.associatedData d " +
							 " where s.patient.patID = :patientID ";
		
		if (type != null)
			query += " and d.type = :dataType";
		
		// addAll merges rows into the set: an entry found at more than one level is kept once,
		// insofar as AssociatedData's equals and hashCode treat the rows as equal.
		found.addAll(this.findList(query, params));
		
		query = "select d from Series s join s.associatedData d " +
					" where s.study.patient.patID = :patientID ";
		
		if (type != null)
			query += " and d.type = :dataType";
		
		found.addAll(this.findList(query, params));
		
		query = "select d from ImageInstance i join i.associatedData d " +
					" where i.series.study.patient.patID = :patientID ";
		
		if (type != null)
			query += " and d.type = :dataType";

		found.addAll(this.findList(query, params));
		
		
		// The list follows HashSet iteration order, not query order, and is empty when nothing
		// matched.
		return new ArrayList<AssociatedData>(found);
		
	}
	
	
	public List<AssociatedData> getAssociatedDataForStudy(String studyUID, Integer type) {
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		// Same three-level search as the patient variant, keyed on the study UID, with the type
		// bound under the name type instead of dataType.
		params.put("studyUID", studyUID);
		
		if (type != null) {
		
			if (type.equals("")) {
			
				type = null;
			
			} else {
				
				params.put("type", type);
			}
		}
		
		// Find data in study, series or instance
		
		HashSet<AssociatedData> found = new HashSet<AssociatedData>();
		
		String query = "select d from Study s join s.associatedData d " +
							 " where s.studyUID  = :studyUID ";
		
		if (type != null)
			query += " and d.type = :type";
		
		found.addAll(this.findList(query, params));
		
		query = "select d from Series s join s.associatedData d " +
					" where s.study.studyUID = :studyUID ";
		
		if (type != null)
			query += " and d.type = :type";
		
		found.addAll(this.findList(query, params));
		
		query = "select d from ImageInstance i join i.associatedData d " +
					" where i.series.study.studyUID = :studyUID ";
		
		if (type != null)
			query += " and d.type = :type";

		found.addAll(this.findList(query, params));
		
		
		return new ArrayList<AssociatedData>(found);
		
	}
	
	
	/**
	 * Find all data related to this series including data related 
	 * to image instances of this series.  
	 * @param seriesIUID
	 * @param type
	 * @return
	 */
	public List<AssociatedData> getAssociatedDataForSeries(String seriesIUID, Integer type) {
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		// Covers the series level and below only, so study-level data is not included and two
		// queries are enough.
		params.put("seriesIUID", seriesIUID);
		
		if (type != null) {
		
			if (type.equals("")) {
			
				type = null;
			
			} else {
				
				params.put("type", type);
			}
		}
		
		
		// Find data in series or instance
		
		HashSet<AssociatedData> found = new HashSet<AssociatedData>();
		
		String query = "select d from Series s join s.associatedData d " +
							 " where s.seriesIUID  = :seriesIUID ";
		
		if (type != null)
			query += " and d.type = :type";
		
		found.addAll(this.findList(query, params));
		
		query = "select d from ImageInstance i join i.associatedData d " +
						" where i.series.seriesIUID = :seriesIUID ";
		
		if (type != null)
			query += " and d.type = :type";

		found.addAll(this.findList(query, params));
		
		return new ArrayList<AssociatedData>(found);
		
	}
	
	
	/**
	 * Find a data URI within the database storing data linked to studies, series etc....
	 * @param dataURI
	 * @return The AssociatedData entity 
	 */
	public AssociatedData findAssociatedDataByURI(String dataURI) {
		
		// A String-typed map selects the typed findUniqueResult overload, so the result needs no
		// cast.
		Map<String, String> params = new HashMap<String, String>(1);
		
		params.put("dataURI", dataURI);
		
		String query = "from AssociatedData d where d.dataURI = :dataURI";
		
		// Null when no row has this URI, or when the query fails, which includes the case of more
		// than one row sharing it.
		return this.findUniqueResult(query, params, AssociatedData.class);

	}
	
}

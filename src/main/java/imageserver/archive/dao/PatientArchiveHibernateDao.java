/*
 * Persists Patient entities and finds them by generated id or by patient ID, on either the
 * factory's current session or one Session passed to the constructor. findPatient returns null
 * both when no patient matches and when the query fails.
 */
package imageserver.archive.dao;

import imageserver.model.Patient;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PatientArchiveHibernateDao extends AbstractHibernateDao {
	
	public PatientArchiveHibernateDao(SessionFactory sf) {
		this.setSessionFactory(sf);
	}
	
	public PatientArchiveHibernateDao(Session s) {
		this.setSession(s);
	}

	
	public Patient savePatient(Patient patient) {
		
		this.save(patient);
		
		return patient;
	}
	
	public Patient saveOrUpdatePatient(Patient patient) {
		
		this.saveOrUpdate(patient);
		
		return patient;
	}
	
	public void updatePatient(Patient patient) {
		
		this.update(patient);
	
	}
	
	/**
	 * Session.get returns null for an unknown id, while Hibernate errors are rethrown by the base
	 * class as RuntimeException.
	 */
	public Patient getPatient(Integer id) {
		
		return (Patient) get(Patient.class, id);
		
	}
	
	
	public Patient findPatient(String patientID) {
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		params.put("patientID", patientID);
		
		String query = "from Patient where PAT_ID = :patientID ";
				
		return (Patient) this.findUniqueResult(query, params);
		
	}
	
}

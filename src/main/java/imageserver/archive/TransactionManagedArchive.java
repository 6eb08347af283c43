/*
 * Wraps an ImageServerArchiveImpl so that each archive-changing call runs between beginTransaction
 * and commitTransaction on the current session of the wrapped archive's session factory. When the
 * delegated call or the commit throws, the wrapper logs the error and rolls back. It then reports
 * failure through its return value (an error message, null or false) instead of throwing. Lookups,
 * statistics, commands and configuration setters pass straight through without starting a
 * transaction. Every transaction helper reaches the session through archive.getSessionFactory(),
 * so setSessionFactory has to be called before any of them.
 */
package imageserver.archive;

import imageserver.model.Associable;
import imageserver.model.AssociatedData;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;

/**
 * This class wraps an ImageServerArchiveImpl and runs each archive-modifying call in a Hibernate
 * transaction.
 * 
 */
public class TransactionManagedArchive implements ImageServerArchive {
	private ImageServerArchiveImpl archive;
	private Logger LOG = Logger.getLogger(TransactionManagedArchive.class);

	/**
	 * Creates a new archive whose persistence management is transaction-managed
	 */
	public TransactionManagedArchive() {
		this(new ImageServerArchiveImpl());
	}

	/**
	 * Creates a new Transaction-Managed Archive that wraps the given archive.
	 * 
	 * @param archive
	 *            archive object to wrap
	 */
	public TransactionManagedArchive(ImageServerArchiveImpl archive) {
		this.archive = archive;
	}

	/**
	 * The factory is stored on the wrapped archive only; this class keeps no copy, so
	 * getSessionFactory returns whatever the delegate holds.
	 */
	public void setSessionFactory(SessionFactory factory) {
		archive.setSessionFactory(factory);
	}

	public SessionFactory getSessionFactory() {
		return archive.getSessionFactory();
	}

	@Override
	public void setRescueFilePath(String path) {
		archive.setRescueFilePath(path);

	}

	@Override
	public void setPurgePercentage(double pct) {
		archive.setPurgePercentage(pct);
	}

	@Override
	public void setBasePath(String basePath) {
		archive.setBasePath(basePath);
	}

	/**
	 * Begin a new transaction
	 * 
	 * @return true if the transaction was successfully started
	 */
	public boolean beginTransaction() {
		// Starts a transaction only when none is active on the current session; false means one is
		// already running and was left as it is.
		if (!archive.getSessionFactory().getCurrentSession().getTransaction().isActive()) {
			archive.getSessionFactory().getCurrentSession().beginTransaction();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Commit the transaction
	 * 
	 * @return true if the transaction was successfully committed
	 */
	public boolean commitTransaction() {
		// Commits whatever transaction is active on the current session, including one begun by a
		// caller rather than here; with none active it returns false and does nothing.
		if (archive.getSessionFactory().getCurrentSession().getTransaction().isActive()) {
			archive.getSessionFactory().getCurrentSession().getTransaction().commit();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rollback the transaction
	 * 
	 * @return true if the transaction was successfully rolled back
	 */
	public boolean rollbackTransaction() {
		if (archive.getSessionFactory().getCurrentSession().getTransaction().isActive()) {
			archive.getSessionFactory().getCurrentSession().getTransaction().rollback();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Associate an object with a transaction
	 * 
	 * @param obj
	 *            the object to associate
	 * @param id
	 *            the object's id
	 * @return true if the object was successfully associated
	 */
	public boolean load(Object obj, Serializable id) {
		try {
			// Loading requires an active transaction; without one, or when the session's load
			// throws, the method returns false.
			if (!archive.getSessionFactory().getCurrentSession().getTransaction().isActive()) {
				return false;
			} else {
				archive.getSessionFactory().getCurrentSession().load(obj, id);
				return true;
			}
		} catch (Exception ex) {
			LOG.error("Trouble loading: id: " + id + " obj:" + obj, ex);
			return false;
		}
	}

	@Override
	public String updateStudy(String dir) {
		String result = null;
		try {
			// The return value of beginTransaction is ignored, so if a transaction is already
			// active this call joins it, and the commit below ends it for the caller too.
			beginTransaction();
			result = archive.updateStudy(dir);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			// On failure the exception message replaces the delegate's result, so an error text
			// and a normal result arrive as the same type; an exception without a message yields
			// null.
			result = e.getMessage();
			try {
				// Only HibernateException from the rollback is swallowed; any other exception
				// thrown while rolling back escapes this method.
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return result;
	}
	
	@Override
	public Study updateStudy(Study study) {
		// Failure is reported as a null Study, since the exception is not rethrown.
		Study result = null;
		try {
			beginTransaction();
			result = archive.updateStudy(study);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return result;
	}

	/**
	 * Runs the delegate's updateArbitrary and discards its result; every Exception is caught and
	 * logged, so the caller sees no failure.
	 */
	public void update(String dir) throws RuntimeException {
		try {
			beginTransaction();
			archive.updateArbitrary(dir);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
	}

	@Override
	public String updateImageInstance(String dir) {
		String result = null;
		try {
			beginTransaction();
			result = archive.updateImageInstance(dir);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("Failed to process file in dir: " + dir, e);
			result = e.getMessage();
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return result;
	}

	@Override
	public String refreshArchive(String path) {
		String result = null;
		try {
			beginTransaction();
			result = archive.refreshArchive(path);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			result = e.getMessage();
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return result;
	}

	@Override
	public String cleanupArchive() {
		String result = null;
		try {
			beginTransaction();
			result = archive.cleanupArchive();
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			// The cause, when present, is appended through its toString; e.g. a message "x" with
			// no cause gives "x", and a null message with no cause gives the string "null".
			result = e.getMessage() + (e.getCause() != null ? e.getCause() : "");
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return result;
	}

	@Override
	public boolean deleteStudy(String studyUID) {
		// Stays false when the delegate throws, so a failed delete and a delegate result of false
		// look the same to the caller.
		boolean result = false;
		try {
			beginTransaction();
			result = archive.deleteStudy(studyUID);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return result;
	}

	@Override
	public void saveArchiveTally(String studyUID, String archiveTally) {
		try {
			beginTransaction();
			archive.saveArchiveTally(studyUID, archiveTally);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
	}

	@Override
	public String updateArbitrary(String filepath) {
		String result = null;
		try {
			beginTransaction();
			result = archive.updateArbitrary(filepath);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			result = e.getMessage() + (e.getCause() != null ? e.getCause() : "");
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return result;
	}

	@Override
	public AssociatedData saveAssociatedData(Study study, Associable assoc) {
		// Left null when the save or commit fails; the same holds for the other saveAssociatedData
		// overloads and for saveImageCollection.
		AssociatedData data = null;
		try {
			beginTransaction();
			data = archive.saveAssociatedData(study, assoc);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return data;
	}

	@Override
	public AssociatedData saveAssociatedData(Series ser, Associable assoc) {
		AssociatedData data = null;
		try {
			beginTransaction();
			data = archive.saveAssociatedData(ser, assoc);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return data;
	}

	@Override
	public AssociatedData saveAssociatedData(ImageInstance instance, Associable assoc) {
		AssociatedData data = null;
		try {
			beginTransaction();
			data = archive.saveAssociatedData(instance, assoc);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}
		}
		return data;
	}

	@Override
	public ImageCollection saveImageCollection(ImageCollection collection) {
		ImageCollection data = null;
		try {
			beginTransaction();
			data = archive.saveImageCollection(collection);
			commitTransaction();
		} catch (Exception e) {
			LOG.error("", e);
			try {
				this.rollbackTransaction();
			} catch (HibernateException e1) {
			}			
		}
		return data;
	}

	@Override
	public List<Study> findStudy(Study studyLookFor, String beginDate, String endDate,
			ImageServerFindDescription.Scope currentScope) {
		// Find and get calls go straight to the delegate without beginning or committing a
		// transaction here.
		return archive.findStudy(studyLookFor, beginDate, endDate, currentScope);
	}

	@Override
	public List<Series> findSeries(Series ser) {
		return archive.findSeries(ser);
	}

	@Override
	public ImageInstance findInstance(String sopIUID) {
		return archive.findInstance(sopIUID);
	}

	@Override
	public List<Series> findSeries(String studyUID, String bodyPart, String modality) {
		return archive.findSeries(studyUID, bodyPart, modality);
	}

	@Override
	public void stop() {
		archive.stop();
	}

	@Override
	public void execute(String command, OutputStream out) {
		archive.execute(command, out);
	}

	@Override
	public Object[] getStatistics() {
		return archive.getStatistics();
	}

    @Override
    public List<Study> findStudy(Study study, String beginDate, String endDate,
            ImageServerFindDescription.Scope scope, int indexBegin, int indexEnd) {
        return archive.findStudy(study, beginDate, endDate, scope, indexBegin, indexEnd);
    }

    @Override
    public Study findStudy(String uid) {
	    return this.archive.findStudy(uid);
	}
    
    @Override
    public Series findSeries(String seriesUID) {
        return this.archive.findSeries(seriesUID);
    }
    
    @Override
    public List<Associable> getAssociatedDataForPatient(String patientID, String type) {
        return this.archive.getAssociatedDataForPatient(patientID, type);
    }
    
    @Override
    public List<Associable> getAssociatedDataForSeries(String seriesUID, String type) {
        return this.archive.getAssociatedDataForSeries(seriesUID, type);
    }

    @Override
    public List<Associable> getAssociatedDataForStudy(String studyUID, String type) {
        return this.archive.getAssociatedDataForStudy(studyUID, type);
    }

    @Override
    public List<ImageCollection> getImageCollection(String name) {
        return archive.getImageCollection(name);
    }

    @Override
    public List<ImageCollection> getImageCollection(ImageCollection coll) {
        return archive.getImageCollection(coll);
    }
}

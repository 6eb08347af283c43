/*
 * Implements the archive by sending filesystem-driven work (study, instance and arbitrary-object
 * updates, directory refresh, cleanup) to an ImageArchiveUpdater, and lookups and saves to
 * Hibernate DAOs. All of these are built from one SessionFactory in setSessionFactory, so that
 * call must come before any other method. Associated data is saved in three steps: a first DAO
 * save gives the record an id; the payload is serialized to "<id>.data" in a "data" directory
 * beside the owning study, series or instance; a second save records that path before the owner is
 * re-saved with the new entry. Retrieval reverses this by loading each stored class name
 * reflectively and deserializing it. Text commands reach execute, are URL-decoded and parsed as
 * XML by an XMLCommandHandler that calls back into this object.
 */
package imageserver.archive;

import imageserver.archive.dao.ArchiveHibernateDao;
import imageserver.archive.dao.AssociatedDataHibernateDAO;
import imageserver.archive.dao.ImageCollectionHibernateDAO;
import imageserver.model.Associable;
import imageserver.model.AssociatedData;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.xml.sax.InputSource;

import utility.xml.SAXParserPool;

public class ImageServerArchiveImpl implements ImageServerArchive {

	/**
	 * Root for the relative paths in updateImageInstance, updateArbitrary and refreshArchive, set
	 * by setBasePath. While it is null, new File(null, child) behaves like new File(child), so
	 * paths resolve against the working directory.
	 */
	private String basePath;
	private Logger LOG = Logger.getLogger(ImageServerArchiveImpl.class);
	private ImageArchiveUpdater iau;
	private ArchiveHibernateDao adao;
	private SessionFactory sessionFactory;
	/**
	 * Rescue directory handed to cleanupArchive unless setRescueFilePath replaces it; being
	 * relative, it resolves against the process working directory.
	 */
	private String rescueFilePath = "./rescue";                  
	private AssociatedDataHibernateDAO assocDataDao;
	private ImageCollectionHibernateDAO collectionDao;
	
	/**
	 * Leaves every collaborator null, so callers must follow it with setSessionFactory before
	 * using anything but stop.
	 */
	ImageServerArchiveImpl(){}

	public ImageServerArchiveImpl(SessionFactory fact){
		sessionFactory=fact;
		setSessionFactory(fact);
	}

	/**
	 * Creates a fresh updater and fresh DAOs on each call so they all share the given factory.
	 * Calling it again replaces the old updater, so a base directory set earlier through
	 * setBasePath no longer reaches the new one.
	 */
	public void setSessionFactory(SessionFactory f){
		this.sessionFactory = f;
		this.iau = new ImageArchiveUpdater();
		this.iau.setSessionFactory(f);
		this.adao = new ArchiveHibernateDao();
		this.adao.setSessionFactory(f);
		this.assocDataDao = new AssociatedDataHibernateDAO(f);
		this.collectionDao = new ImageCollectionHibernateDAO(f);
	}

	public SessionFactory getSessionFactory(){return this.sessionFactory;}

	/**
	 * The null check lets stop run even when no factory was ever supplied.
	 */
	public void stop(){
		if (iau != null)
			iau.stop();
	}

	public void execute(String command, OutputStream out){
		processCommand(command, out);
	}

	/**
	 * Goes straight to the DAO without touching the filesystem and returns the same instance it
	 * was given.
	 */
	public Study updateStudy(Study study) {
		adao.saveStudy(study);
		return study;
	}

	/**
	 * Unlike the other path-based updates, this path is not joined to basePath, so a relative path
	 * resolves against the working directory. Any failure is logged and rethrown as
	 * RuntimeException, so "Complete" is the only value ever returned.
	 */
	public String updateStudy(String filePath) {
		File path = new File(filePath);
	    if (LOG.isDebugEnabled())
		    LOG.debug("Updating with path: "+path.getAbsolutePath());
		try {
			iau.updateStudy(path.getAbsolutePath());
			return "Complete";
		} catch (Exception e) {
			LOG.error("Unable to update study.", e);
			throw new RuntimeException("ERROR: ", e);
		}
	}

	public String updateImageInstance(String filePath)
			throws RuntimeException {
		 if (LOG.isDebugEnabled())
		    LOG.debug("Archive received update command: "+filePath);
		// Always joined to basePath, even when filePath is absolute: base "/arch" with "/s/1.dcm"
		// becomes "/arch/s/1.dcm".
		File path = new File(basePath, filePath);
		if (LOG.isDebugEnabled())
			LOG.debug("Updating with path: "+path.getAbsolutePath());
		try {
			LOG.debug("absolute path = "+path.getAbsolutePath());
			iau.updateImageInstance(path.getAbsolutePath());
			return "Complete";
		} catch (Exception e) {
			LOG.error("Unable to update instance.", e);
			throw new RuntimeException("ERROR: ", e);
		}
	}
	
	public String updateArbitrary(String filePath) throws RuntimeException {
		 if (LOG.isDebugEnabled())
			    LOG.debug("Archive received update command: "+filePath);
					File path = null;
					// The path is used as given only when its first character is the separator;
					// anything else, such as "sub/f" or "./f", is resolved under basePath. An
					// empty filePath makes charAt throw before the try block, so that exception is
					// not wrapped.
					if (filePath.charAt(0) != '.' && filePath.charAt(0) == File.separatorChar)
						path = new File(filePath);
					else
						path = new File(basePath, filePath);
					if (LOG.isDebugEnabled())
						LOG.debug("Updating with path: "+path.getAbsolutePath());
					try {
						LOG.debug("absolute path = "+path.getAbsolutePath());
						iau.update(path.getAbsolutePath());
						return "Complete";
					} catch (Exception e) {
						LOG.error("Unable to perform update.", e);
						throw new RuntimeException("ERROR: ", e);
					}
	}
	
	public String refreshArchive(String filePath) throws RuntimeException {
		 if (LOG.isDebugEnabled())
			    LOG.debug("Archive received refresh command: "+filePath);
				// Traversal of the tree below basePath joined with filePath is left to the
				// updater's refreshDirectory.
				File path = new File(basePath, filePath);
				if (LOG.isDebugEnabled())
					LOG.debug("Refreshing archive with path: "+path.getAbsolutePath());
				try {
					LOG.debug("absolute path = "+path.getAbsolutePath());
					iau.refreshDirectory(path.getAbsolutePath());
					return "Complete";
				} catch (Exception e) {
					LOG.error("Unable to perform refresh.", e);
					throw new RuntimeException("ERROR: ", e);
				}
	}

	public String cleanupArchive() throws RuntimeException {
		 if (LOG.isDebugEnabled())
			    LOG.debug("Archive received cleanup command");
				try {
					// Reads rescueFilePath at call time, so setRescueFilePath must come first for
					// a non-default location.
					this.iau.cleanupArchive(rescueFilePath);
					return "Complete";
				} catch (Exception e) {
					LOG.error("Unable to perform cleanup.", e);
					throw new RuntimeException("ERROR: ", e);
				}

	}

	/**
	 * Labels and counts alternate: index 0 is "studies", 1 its count, 2 "images", 3 its count.
	 * Both counts are queried from the database on every call.
	 */
	public Object[] getStatistics() {
		return new Object[]  {
			"studies", adao.getStudyCount(),
			"images", adao.getImageCount()
		};
	}
	public void setRescueFilePath(String path) {
		this.rescueFilePath = path;
	}
	public void setPurgePercentage(double pct) {
		// A static setter, so the percentage applies to the updater class as a whole, not just to
		// this archive's instance.
		ImageArchiveUpdater.setPurgePercentage(pct);
	}

	/**
	 * Returns the DAO's boolean directly; any exception is logged and rethrown unchecked with the
	 * same message.
	 */
	public boolean deleteStudy(String studyUID) {
	    if (LOG.isDebugEnabled())
		    LOG.debug("Archive received delete command: "+studyUID);
			try {
				return adao.deleteStudy(studyUID);
			} catch (Exception e) {
				LOG.error("Unable to delete study.", e);
				throw new RuntimeException("Unable to delete study.", e);
			}
	}

	public Study findStudy(String uid) {
		return adao.findStudy(uid);
	}
	
	/**
	 * The null initial value is never returned: either the DAO's list comes back or an exception
	 * propagates.
	 */
	public List<Study> findStudy(Study study, String beginDate, String endDate, ImageServerFindDescription.Scope scope) {
		List<Study> studiesFound = null;
		try {
			studiesFound = adao.findStudy(study, beginDate, endDate, scope);
		} catch (Exception e) {
			LOG.error("Unable to find studies.", e);
			throw new RuntimeException("Unable to execute find.", e);
		}
		return studiesFound;
	}
	
	/**
	 * Same as the four-argument find, with indexBegin and indexEnd passed unchanged to the DAO for
	 * paging.
	 */
	public List<Study> findStudy(Study study, String beginDate, String endDate, ImageServerFindDescription.Scope scope, 
			int indexBegin, int indexEnd) {
		List<Study> studiesFound = null;
		try {
			studiesFound = adao.findStudy(study, beginDate, endDate, scope, indexBegin, indexEnd);
		} catch (Exception e) {
			LOG.error("Unable to find studies.", e);
			throw new RuntimeException("Unable to execute find.", e);
		}
		return studiesFound;		
	}
	
	/**
	 * Works as an upsert. An unknown UID creates a bare Study holding only the UID and the tally;
	 * otherwise the existing study's tally is overwritten and saved.
	 */
	public void saveArchiveTally(String studyUID, String archiveTally) {
		try {
			Study found = adao.findStudy(studyUID);
			if (found == null) {
				Study s = new Study();
				s.setStudyUID(studyUID);
				s.setArchiveTally(archiveTally);
				adao.saveStudy(s);
			} else {
				found.setArchiveTally(archiveTally);
				adao.saveStudy(found);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to set tally.", e);
		}
	}
	
	/**
	 * Builds a Series example for a query-by-example search; null arguments are simply left unset
	 * on the example.
	 */
	public List<Series> findSeries(String iuid, String bodyPart, String modality){
		Series ser = new Series();
		ser.setSeriesIUID(iuid);
		ser.setBodyPart(bodyPart);
		ser.setModality(modality);
		return adao.findSeries(ser);
	}
	
	public List<Series> findSeries(Series ser){
		return adao.findSeries(ser);
	}
	
	public ImageInstance findInstance(String sopInstanceUID){
		return adao.findInstance(sopInstanceUID);
	}

	/**
	 * Writes into the updater, so it needs setSessionFactory to have run first.
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
		this.iau.setBasedir(basePath);
		LOG.info("Archive using base path: "+basePath);
		
	}

	/**
	 * Save associated data for a study. This method saves both 
	 * 1) the assocdata object in the database
	 * 2) the data reference by the assocData object on the file system and
	 * 3) updates the study object with the data reference.
	 */
	public AssociatedData saveAssociatedData(Study study, Associable assoc) {
		// Unlike the series overload, null arguments raise IllegalArgumentException instead of
		// returning null.
		if (study == null || assoc == null)
			throw new IllegalArgumentException("Argument must not be null: s:"+study+" a:"+assoc);
		// The first save assigns the id that names the data file; the file path is known only
		// afterwards, which is why the record is saved a second time.
		AssociatedData data = assoc.asAssociatedData();
// A.2 Save assocdata object in db
		data = assocDataDao.saveAssociatedData(data);
// B.1 Save data reference on file system
		String pstateDir = study.getFilePath();
		// without a study path, fall back to the first series, then to the directory of its first instance
		if(pstateDir == null || pstateDir.equals("")){
			// A study with no series makes next() throw NoSuchElementException.
			Series mySeries= study.getSeries().iterator().next();
			pstateDir = mySeries.getFilePath();
			if ( pstateDir == null) {
				ImageInstance myInstance = mySeries.getImageInstances().iterator().next();
				pstateDir = myInstance.getFilePath();
			// For example, an instance path /a/b/img.dcm gives /a/b as the directory.
			File instFilePath=new File (pstateDir);
			pstateDir = instFilePath.getParent();	
			}
			
		}
		// The payload lands at <dir>/data/<id>.data; for example, id 42 under /arch/st1 gives
		// /arch/st1/data/42.data. mkdirs creates the directory when it is absent.
		File dataURI = new File(pstateDir, "data");
		dataURI.mkdirs();
		dataURI = new File(dataURI, String.valueOf(data.getId())+".data");
		assoc.setDataURI(dataURI.getAbsolutePath());
		// serialize writes to the URI set on the line above, so setDataURI must come first.
		assoc.serialize();
		data.setDataURI(dataURI.getAbsolutePath());
// B.2 - Save assocdata object again, reflecting the new data location
		data = assocDataDao.saveAssociatedData(data);
// C.1 - Update study within the context of the current session
		if (study.getAssociatedData() == null)
			study.setAssociatedData(new ArrayList<>());
		// Adding the record to the study's list and re-saving the study is what links the two in
		// the database.
		study.getAssociatedData().add(data);
		adao.saveStudy(study);
		
		return data;

	}
    /**
	 * Save associated data for a series. This method saves both 
	 * 1) the assocdata object in the database
	 * 2) the data reference by the assocData object on the file system and
	 * 3) updates the series object with the data reference.
	 */
	public AssociatedData saveAssociatedData(Series ser, Associable assoc) {
		// Null arguments return null here rather than throwing.
		if (ser == null || assoc == null)
			return null;
		AssociatedData data = assoc.asAssociatedData();
// A.2 Save assocdata object in db
		data = assocDataDao.saveAssociatedData(data);
// B.1 Save data reference on file system
		String pstateDir = ser.getStudy().getFilePath();
		if(pstateDir == null || pstateDir.equals("")){
			pstateDir = ser.getFilePath();
			if ( pstateDir == null) {
				ImageInstance myInstance = ser.getImageInstances().iterator().next();
				pstateDir = myInstance.getFilePath();
			File instFilePath=new File (pstateDir);
			pstateDir = instFilePath.getParent();	
			}
			
		}
		
		File dataURI = new File(pstateDir, "data");
		dataURI.mkdirs();
		dataURI = new File(dataURI, String.valueOf(data.getId())+".data");
		assoc.setDataURI(dataURI.getAbsolutePath());
		assoc.serialize();
		data.setDataURI(dataURI.getAbsolutePath());
// B.2 - Save assocdata object again, reflecting the new data location
		data = assocDataDao.saveAssociatedData(data);
// C.1 - Update series within the context of the current session
		if (ser.getAssociatedData() == null)
			ser.setAssociatedData(new ArrayList<>());
		ser.getAssociatedData().add(data);
		adao.saveSeries(ser);
		return data;

	}

	/**
	 * Save associated data for an image instance.
	 */
	public AssociatedData saveAssociatedData(ImageInstance instance,
			Associable assoc) {
		// The directory lookup walks instance to series to study, so the instance must carry both.
		AssociatedData data = assoc.asAssociatedData();
// A.2 Save assocdata object in db
		data = assocDataDao.saveAssociatedData(data);
// B.1 Save data reference on file system
		String pstateDir = instance.getSeries().getStudy().getFilePath();
		if(pstateDir == null || pstateDir.equals("")){
			pstateDir = instance.getSeries().getFilePath();
			// When neither study nor series has a path, the directory containing the instance's
			// own file is used.
			if ( pstateDir == null) {
				pstateDir = instance.getFilePath();
			File instFilePath=new File (pstateDir);
			pstateDir = instFilePath.getParent();	
			}
			
		}
		File dataURI = new File(pstateDir, "data");
		dataURI.mkdirs();
		dataURI = new File(dataURI, String.valueOf(data.getId())+".data");
		assoc.setDataURI(dataURI.getAbsolutePath());
		assoc.serialize();
		data.setDataURI(dataURI.getAbsolutePath());
// B.2 - Save assocdata object again, reflecting the new data location
		data = assocDataDao.saveAssociatedData(data);
// C.1 - Update instance within the context of the current session
		if (instance.getAssociatedData() == null)
			instance.setAssociatedData(new ArrayList<>());
		instance.getAssociatedData().add(data);
		adao.saveInstance(instance);
		return data;
	}

	public List<Associable> getAssociatedDataForPatient(String patientID, String type) {
		// A null or unknown type name makes valueOf throw. The exception is swallowed, and 0 is
		// passed to the DAO as the type.
		Integer typeNo = 0;
		try {
			typeNo = AssociatedData.AssocDataType.valueOf(type).getTypeNumber();
		} catch (Exception e) {}
		List<AssociatedData> adata = assocDataDao.getAssociatedDataForPatient(patientID, typeNo); 
// get backing list of gso objects, instantiate the transient classes
		List<Associable> assocs = new ArrayList<Associable>();
		for(AssociatedData dat : adata){
			String className = dat.getClassName();
			try {
				// Each stored class must implement Associable and have a no-argument constructor.
				// A record that fails to load, cast or deserialize is logged and skipped, so the
				// result can be shorter than the DAO list.
				Class assocClass = Class.forName(className);
				Associable a = (Associable) assocClass.newInstance();
				a.setAssociatedData(dat);
				a.deserialize();
				assocs.add(a);
			} catch (Exception e) {
				LOG.error("Trouble instantiating or serializing associated data", e);
			}
		}
		return assocs;
	}
	
	public List<Associable> getAssociatedDataForStudy(String studyUID, String type) {
		// Same type lookup and reflective rebuild as the patient variant, keyed by study UID.
		Integer typeNo = 0;
		try {
			typeNo = AssociatedData.AssocDataType.valueOf(type).getTypeNumber();
		} catch (Exception e) {}
		List<AssociatedData> adata = assocDataDao.getAssociatedDataForStudy(studyUID, typeNo); 
// get backing list of gso objects, instantiate the transient classes
		List<Associable> assocs = new ArrayList<Associable>();
		for(AssociatedData dat : adata){
			String className = dat.getClassName();
			try {
				Class assocClass = Class.forName(className);
				Associable a = (Associable) assocClass.newInstance();
				a.setAssociatedData(dat);
				a.deserialize();
				assocs.add(a);
			} catch (Exception e) {
				LOG.error("Trouble instantiating or serializing associated data", e);
			}
		}
		return assocs;
	}
	
	public List<Associable> getAssociatedDataForSeries(String seriesUID, String type) {
		// Same type lookup and rebuild as the patient variant, keyed by series UID; an unknown
		// type likewise falls back to 0.
		Integer typeNo = 0;
		try {
			typeNo = AssociatedData.AssocDataType.valueOf(type).getTypeNumber();
		} catch (Exception e) {type=null;}
		List<AssociatedData> adata = assocDataDao.getAssociatedDataForSeries(seriesUID, typeNo); 
// get backing list of gso objects, instantiate the transient classes
		List<Associable> assocs = new ArrayList<Associable>();
		for(AssociatedData dat : adata){
			String className = dat.getClassName();
			try {
				Class assocClass = Class.forName(className);
				Associable a = (Associable) assocClass.newInstance();
				a.setAssociatedData(dat);
				a.deserialize();
				assocs.add(a);
			} catch (Exception e) {
				LOG.error("Trouble instantiating or serializing associated data", e);
			}
		}
		return assocs;
	}
	
	public ImageCollection saveImageCollection(ImageCollection collection) {
		return collectionDao.saveImageCollection(collection);
	}
	
	/**
	 * Searches by example with only the name set.
	 */
	public List<ImageCollection> getImageCollection(String name) {
		ImageCollection coll = new ImageCollection();
		coll.setName(name);
		return collectionDao.findImageCollection(coll);
	}
	
	public List<ImageCollection> getImageCollection(ImageCollection coll) {
		return collectionDao.findImageCollection(coll);
	}
	
	private String processCommand(String command, OutputStream out){
		try {
			XMLCommandHandler xch = new XMLCommandHandler(out, this);
			SAXParser requestParser =  SAXParserPool.getSAXParser();
			// commands come from requests, so external entities are never resolved
			requestParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
			requestParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			StringReader sr = new StringReader(URLDecoder.decode(command, "UTF-8"));
			InputSource is = new InputSource(sr);
			requestParser.parse(is,  xch);
			SAXParserPool.releaseSAXParser(requestParser);
		} catch (Exception e) {
			LOG.error("", e);
			try {
				printError(out, e.getMessage());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} 
		return null;
	}

	/**
	 * Wraps the message in an error element, encoded with the platform default charset; a null
	 * message yields an empty element.
	 */
	private void printError(OutputStream out, String msg) throws IOException {
		out.write("<error>".getBytes());
		if (msg != null)
			out.write(msg.getBytes());
		out.write("</error>".getBytes());
	}

	/**
	 * Builds an archive from a local Hibernate config file and sends a bare find command, with the
	 * result printed to standard output.
	 */
	public static void main(String[] args) {
		String hibcfg = "./config/archive/hibernate.xml";
		SessionFactory fact = HibernateHelper.getConfiguration(hibcfg).buildSessionFactory();
		ImageServerArchive archive = new ImageServerArchiveImpl(fact);
		PrintWriter out = new PrintWriter(System.out); 
		if(out==null) System.out.println("out is NULLLLL");
		final String basedir = "/home/gweinger/IFS/2006/3/29";
		final String basedir1 = "c:\\dicomTest\\nas\\test\\1";
		final String basedir2 = "c:\\dicomTest\\nas\\test\\2";
		final String basedirARB = "c:\\dicomTest\\arbitrary";
		 archive.execute("<find/>" , System.out);
	}

	/**
	 * Delegates to the example search with body part and modality null, and returns the first
	 * match, or null when nothing matches.
	 */
	public Series findSeries(String seriesUID) {
		List<Series> ser = findSeries(seriesUID, null, null);
		if (ser != null && ser.size() != 0)
			return ser.get(0);
		return null;
	}
}

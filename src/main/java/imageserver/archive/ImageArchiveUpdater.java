package imageserver.archive;

import imageserver.archive.dao.AssociatedDataHibernateDAO;
import imageserver.archive.dao.ImageCollectionHibernateDAO;
import imageserver.archive.dao.InstanceArchiveHibernateDao;
import imageserver.archive.dao.PatientArchiveHibernateDao;
import imageserver.archive.dao.SeriesArchiveHibernateDao;
import imageserver.archive.dao.StudyArchiveHibernateDao;
import imageserver.model.AssociatedData;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;
import imageserver.util.FileCopyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.java.DateHelper;
import utility.xml.SAXParserPool;

public class ImageArchiveUpdater {
	
	private static final int NO_BATCH_UPDATE = -1;
	private static double PURGE_PERCENTAGE = .1;
	private static int BATCH_CUTOFF = 500;
	private String basedir;

	private static Logger LOG = Logger.getLogger(ImageArchiveUpdater.class);

	private PatientArchiveHibernateDao patientDao = null;
	private StudyArchiveHibernateDao studyDao = null;
	private SeriesArchiveHibernateDao seriesDao = null;
	private InstanceArchiveHibernateDao instanceDao = null;
	private AssociatedDataHibernateDAO assocDataDao = null;
	private ImageCollectionHibernateDAO collDao = null;

	private SessionFactory fact;
	private UpdaterCache cache;
	
	/**
	 * Constructor.
	 * 
	 */
	public ImageArchiveUpdater() {
		this(null);
	}

	/**
	 * Constructor.
	 * 
	 * @param basedir Base directory.
	 */
	public ImageArchiveUpdater(String basedir) {
		this.basedir = basedir;
	}
	
	/**
	 * The cutoff is static, so it applies to every updater in the JVM.
	 */
	public static void setBatchCutoff(int size) {
		BATCH_CUTOFF = size;
	}

	/**
	 * Return session factory.
	 * 
	 * @return Hibernate session factory.
	 */
	public SessionFactory getFact() {
		return fact;
	}

	/**
	 * Set hibernate session factory, and set up DAO to save study, patient
	 * series and instance data.
	 * 
	 * @param fact Session
	 */
	public void setSessionFactory(SessionFactory fact) {
		this.fact = fact;
		this.studyDao = new StudyArchiveHibernateDao(fact);
		this.patientDao = new PatientArchiveHibernateDao(fact);
		this.seriesDao = new SeriesArchiveHibernateDao(fact);
		this.instanceDao = new InstanceArchiveHibernateDao(fact);
		this.assocDataDao = new AssociatedDataHibernateDAO(fact);
		cache = new UpdaterCache(studyDao, patientDao, seriesDao);
		this.collDao = new ImageCollectionHibernateDAO(fact);

	}

	/**
	 * The path is processed as a single file, not a directory.
	 */
	public void updateImageInstance(String path) throws Exception {
		try {
			LOG.debug("begin processing images for dir: " + path);
			LOG.info("dir = " + path);
			File dirobject = new File(path);
			LOG.debug("updating single instance");
			boolean isStandard = false;
			processAndSaveInstance(isStandard, dirobject);
		} finally {
			// Caches are flushed even when processing fails, so no entries carry over into the
			// next call.
			cache.flushCaches();
		}
		
	}
	
	public void updateStudy(String dir)	throws Exception {
		try {
			LOG.debug("begin processing images for dir: " + dir);
			boolean isStandard = true;
			processImageDirectoryGeneric(isStandard, dir, new InstanceCounter());
		} finally {
			cache.flushCaches();
		}		
	}

	public void update(String dir) throws Exception {
		try {
			LOG.debug("begin processing images for dir: " + dir);
			boolean isStandard = false;
			processImageDirectoryGeneric(isStandard, dir, new InstanceCounter());
		} finally {
			cache.flushCaches();
		}
	}
	
	/**
	 * Update the repository with images from all subdirectories.
	 * 
	 * @param path
	 *            Directory to search for data. This is the root of the
	 *            directory tree.
	 * @throws Exception
	 */
	public void refreshDirectory(String path) throws Exception {
		try {
			refreshDirectory(path, new InstanceCounter());
		} finally {
			cache.flushCaches();
		}	
	}

	/**
	 * Sets the percentage of a study in a sample that dictates when the study
	 * is pruned.
	 * @param purge
	 */
	public static void setPurgePercentage(double purge) {
		// The bounds are inclusive. A value of 0 makes any single missing file enough to remove a
		// study.
		if (purge > 1 || purge < 0)
			throw new IllegalArgumentException("Purge must be a value between 0 and 1");
		PURGE_PERCENTAGE = purge;
	}

	/**
	 * One-by-one commit of image instances to archive. Calling this method
	 * without a transaction will result in a new transaction for each saved
	 * image instance. Recursively finds files in the path specified.
	 * 
	 * @param path Directory to archive
	 * @param ctr Number of instances saved
	 * @throws Exception
	 */
	private void refreshDirectory(String path, InstanceCounter ctr) throws Exception {
		File dirobject = new File(path);
		if (dirobject.exists()) {
			File[] fileList = dirobject.listFiles();

			// Descent into all subdirectories
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					refreshDirectory(fileList[i].getAbsolutePath(), ctr);
				} else {

					// Process file
					ImageInstance lookupInstance = instanceDao.findImageInstanceByFilePath(fileList[i].getAbsolutePath());
					boolean update = false;
					if (lookupInstance == null) {
						// File doesn't exist in database.. do update
						LOG.debug("File not in db.  Do update." + fileList[i].getAbsolutePath());
						update = true;
					} else {
						// File has been updated
						if (fileList[i].lastModified() > lookupInstance.getUpdateTime().getTime()) {
							LOG.debug("File exists in db but has been modified.  Do update. ");
							instanceDao.delete(lookupInstance);
							update = true;
						}
					}

					if (update) {
						boolean fileValid = processAndSaveInstance(false, fileList[i]);
						if (fileValid) {
							ctr.increment();
							batchUpdate(ctr);
						} 
						
					}
				}
			}
		}
	}

	/**
	 * Commits the current transaction once the instance count reaches the batch cutoff, then resets the instance counter
	 * and starts a new transaction. This should be called periodically during inserts.
	 * @param ctr
	 */
	private void batchUpdate(InstanceCounter ctr) {
		// A cutoff of NO_BATCH_UPDATE (-1) disables intermediate commits. Otherwise, once the
		// counter reaches the cutoff, the current transaction is committed, the updater caches are
		// flushed and a new transaction is opened on the current session. The caller must have
		// begun a transaction first, or this throws.
		if (BATCH_CUTOFF != NO_BATCH_UPDATE && ctr.count() >= BATCH_CUTOFF) {
			if (fact.getCurrentSession().getTransaction().isActive()) {
				ctr.reset();
				LOG.debug("Commit tx");
				fact.getCurrentSession().getTransaction().commit();
				cache.flushCaches();
				System.gc();
				Session session = fact.getCurrentSession();
				session.beginTransaction();
			} else {
				throw new RuntimeException("No active transaction found: please provide one outside method scope.");
			}
		}
	}
	
	/**
	 * Remove studies that have a percentage of images that cannot be found on the file system. 
	 * Removed studies will be copied to a new directory (as a temporary backup) only if they can be found on the file system.
	 * @param rescuedFilePath Path to copy the files of removed studies to
	 * @return Number of removed studies
	 */
	public int cleanupArchive(String rescuedFilePath) throws Exception {
		int deleted = 0;
		ScrollableResults studies = studyDao.findAllStudiesScrollable();
		// Loop through all studies
		if (studies.first()) {
			studies.beforeFirst();
			while (studies.scroll(1)) {
				Study s = (Study) studies.get(0);
				
				// Get threshold for study
				int deleteThreshold = (int) (s.getNumberOfInstances() * PURGE_PERCENTAGE);
				//Delete minimum of 1 missing file
				deleteThreshold = (deleteThreshold == 0 ? 1 : deleteThreshold);
				
				// Count missing files
				int ctr = 0;
				for (Series ser : s.getSeries()) {
					for (ImageInstance img : ser.getImageInstances()) {
						File imgFile = new File(img.getFilePath());
						if (!imgFile.exists()) {
							LOG.debug("Missing file: " + imgFile.getAbsolutePath());
							ctr++;
						}
						// Counting stops as soon as the threshold is reached, so large studies are
						// not fully scanned once they qualify for removal.
						if (ctr >= deleteThreshold) {
							break;
						}
					}
					if (ctr >= deleteThreshold)
						break;					
				}
				// If study crosses missing image threshold move files to new directory
				if (ctr >= deleteThreshold) {
					deleted++;
					LOG.info("Deleting study: " + s.getStudyUID());
					studyDao.delete(s);
					for (Series ser : s.getSeries()) { 
						for (ImageInstance img : ser.getImageInstances()) {
							File imgFile = new File(img.getFilePath());
							if (imgFile.exists()) {
								File rescueFile = new File(rescuedFilePath + File.separator + s.getStudyUID(), imgFile.getName());
								rescueFile.getParentFile().mkdirs();
								FileCopyUtils.copyFile(imgFile, rescueFile);
								imgFile.delete();
							}
						}
					}
				}
			}
		}
		return deleted;
	}
		
	/**
	 * Recursively import files from a directory into the archive.
	 * 
	 * @param isStandard
	 * @param dir
	 * @param ctr
	 * @throws IOException
	 */
	private void processImageDirectoryGeneric(boolean isStandard, String dir, InstanceCounter ctr)
			throws IOException {
		LOG.info("updating dir = " + dir);
		// A missing directory is skipped silently instead of reported.
		File dirobject = new File(dir);
		if (!dirobject.exists())
			return;

		// Get files
		File[] fileList = dirobject.listFiles();

		// Descend into directories
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				processImageDirectoryGeneric(isStandard, fileList[i].getPath(), ctr);
			}
		}
		
		// Handle non image files
		List<String> dataFiles = new ArrayList<String>();
		List<String> collectionFiles = new ArrayList<String>();
		
		// Add images
		for (int i = 0; i < fileList.length; i++) {
			if (!fileList[i].isDirectory()) {
				
				boolean fileValid = processAndSaveInstance(isStandard, fileList[i]);
				
				// Any file that was not saved as an instance is checked for metadata names,
				// including valid images rejected for lacking a patient. The checks use contains
				// rather than a suffix test, and one name can match both patterns.
				if (!fileValid) {
					//determine if file is associated data xml file or image collection xml file.
					String xmlPath = fileList[i].getPath();
					if (xmlPath.contains("-adata.xml")) {
						LOG.debug("Found assoc data xml file");
						dataFiles.add(xmlPath);
					}
					if (xmlPath.contains("-collection.xml")) {
						LOG.debug("Found image collection xml file");
						collectionFiles.add(xmlPath);
					}					
				} else {
					// Increment counter for found dicom files
					ctr.increment();
					batchUpdate(ctr);
				}
			}
		}
		
		// Save associated data
		for (String adataPath : dataFiles) {
			AssociatedData.DataLink adlink = this.parseAssociatedData(adataPath);
			if (adlink != null)
				saveAssociatedData(adataPath, adlink);
			else
				LOG.error("Couldn't parse associated data");
		}
		// The flush makes the associated data links visible before the collection lookups run.
		this.fact.getCurrentSession().flush();
		
		// Save image collections
		for (String collpath : collectionFiles) {
			List<ImageCollection> colls = parseImageCollection(collpath);
			if (colls != null) {
				for (ImageCollection c : colls) {
					saveImageCollection(c);
				}
			}	
			else
				LOG.error("Couldn't parse image collection");
		}
	}

	/**
	 * Save and link image collection. This replaces existing collections that share the same notation.
	 * @param coll
	 */
	private void saveImageCollection(ImageCollection coll) {
		ImageCollection queryColl = new ImageCollection();
		queryColl.setName(coll.getName());
		List<ImageCollection> foundColls = collDao.findImageCollection(queryColl);
		if (foundColls != null && foundColls.size() > 0) {
			for (ImageCollection delme : foundColls) {
				LOG.debug("Deleting existing collection: " + delme);
				collDao.delete(delme);
			}
		} else {
			LOG.debug("Found no collections");
		}
		
		// Parsed images are replaced by archived instances matched on SOP instance UID. Images
		// with no match are dropped from the collection.
		lookupCollectionImages(coll);
		// Clearing the id makes the collection save as a new row instead of reusing the id read
		// from XML.
		coll.setId(null);
		if (coll.getChildren() != null)
			for (ImageCollection collKid : coll.getChildren()) {
				saveImageCollection(collKid);
			}
		
		coll = collDao.saveImageCollection(coll);
		this.fact.getCurrentSession().flush();

	}

	private void lookupCollectionImages(ImageCollection coll) {
		List<ImageInstance> replacements = new ArrayList<ImageInstance>();
		if (coll.getImages() != null) {
			for (ImageInstance ins : coll.getImages()) {
				ImageInstance foundInstance = instanceDao.findImageInstance(ins.getSopIUID());
				if (foundInstance != null) {
					replacements.add(foundInstance);
				} else {
					LOG.debug("Image not found! " + ins);
				}
			}
			coll.setImages(replacements);
		}
	}

	/**
	 * Parse image collection xml file.
	 * @param collpath
	 * @return List of image collections parsed from xml file
	 */
	private List<ImageCollection> parseImageCollection(String collpath) {
		MetaFileHandler handler = new MetaFileHandler();
		SAXParser parser = null;
		try {
	        FileReader reader = new FileReader(collpath);
	        parser = SAXParserPool.getSAXParser();
	        parser.parse(new InputSource(reader), handler);
	        return handler.getImageCollection();
	    } catch (SAXException e) {
	        LOG.error(e);
	        return null;
	    } catch (IOException e) {
	        LOG.error(e);
	        return null;
	    } finally {
	        if (parser != null) {
	            SAXParserPool.releaseSAXParser(parser);
	        }    
	    }		
	}

	/**
	 * Save associated data and link it to a study, series or image.
	 * @param adataPath
	 */
	private void saveAssociatedData(String adataPath, AssociatedData.DataLink adlink) {
		AssociatedData adata = adlink.getAssociatedData();
		adata.setId(null);
		adata.setModifiedTimestamp(new Date());
		// The data file sits next to its metadata file: "/a/x-adata.xml" maps to "/a/x.data".
		// Callers only pass paths containing "-adata.xml", so idx is never -1.
		int idx = adataPath.indexOf("-adata.xml");
		String objPath = adataPath.substring(0, idx) + ".data";
		adata.setDataURI(objPath);
		// Save data
		AssociatedData foundData = assocDataDao.findAssociatedDataByURI(adata.getDataURI());
		// If data with the same URI already exists, that row is reused and the freshly parsed
		// attributes are discarded.
		if (foundData == null) {
			// new data
			adata = assocDataDao.saveAssociatedData(adata);
		} else {
			adata = foundData; 
		}
		
		// The scope must be exactly "STUDY", "SERIES" or "INSTANCE". A link is added only when the
		// target exists and does not already hold this data.
		if (adlink.getScope().equals("STUDY")) {
			Study stud = studyDao.findStudy(adlink.getKey());
			if (stud != null) {
				if (stud.getAssociatedData() == null || !stud.getAssociatedData().contains(adata)) {
					stud.addAssociatedData(adata);
					studyDao.saveStudy(stud);
					LOG.debug("Saved study link");
				}
			} else {
				LOG.debug("Study not found: " + adlink.getKey());
			}
		}
		else if (adlink.getScope().equals("SERIES")) {
			Series ser = seriesDao.findSeries(adlink.getKey());
			if (ser != null && (ser.getAssociatedData() == null ||!ser.getAssociatedData().contains(adata))) {
				ser.addAssociatedData(adata);
				seriesDao.saveSeries(ser);
				LOG.debug("Saved series link");
			}							 		
		} 
		else if (adlink.getScope().equals("INSTANCE")) {
			ImageInstance ins = instanceDao.findImageInstance(adlink.getKey());
			if (ins != null && (ins.getAssociatedData() == null || !ins.getAssociatedData().contains(adata))) {
				ins.addAssociatedData(adata);
				instanceDao.saveImageInstance(ins);
				LOG.debug("Saved image link");
			}
		}
		else {
			LOG.error("No scope found for additional data link");
		}
		
	}

	/**
	 * Parse associated data xml file.
	 * @param adataPath
	 * @return Returns a data link. Containing a scope type, key and an associated data object
	 */
	private AssociatedData.DataLink parseAssociatedData(String adataPath) {
		MetaFileHandler handler = new MetaFileHandler();
		SAXParser parser = null;
		try {
	        FileReader reader = new FileReader(adataPath);
	        parser = SAXParserPool.getSAXParser();
	        parser.parse(new InputSource(reader), handler);
	        return handler.getDataLink();
	    } catch (SAXException e) {
	        LOG.error(e);
	        return null;
	    } catch (IOException e) {
	        LOG.error(e);
	        return null;
	    } finally {
	        if (parser != null) {
	            SAXParserPool.releaseSAXParser(parser);
	        }    
	    }
	}
	
	/**
	 * Handler for xml meta-data.
	 *
	 */
	class MetaFileHandler extends DefaultHandler {
        /**
         * This is the stack of collection elements still open. A new collection becomes top-level
         * when the stack is empty, otherwise it becomes a child of the top entry.
         */
        private Stack<ImageCollection> curCollection = new Stack<ImageCollection>();
        private List<ImageCollection> collections = new ArrayList<ImageCollection>();
        String scope = null;
        String key = null;
        /**
         * A handler parses one file and holds a single AssociatedData, so a later associatedData
         * element overwrites the fields set by an earlier one.
         */
        AssociatedData curAssocData = new AssociatedData();
        
        public AssociatedData.DataLink getDataLink() {
        	AssociatedData.DataLink link =  AssociatedData.makeDataLink(scope, key);
        	link.setAssociatedData(curAssocData);
        	return link;
        }
        
        public List<ImageCollection> getImageCollection() {
            return collections;
        }

        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {
            if (qName.equals("dataLink")) {
            	scope = attributes.getValue("scope");
            	key = attributes.getValue("id");
            }
            else if (qName.equals("associatedData")) {
                curAssocData.setId(safeParseInt(attributes.getValue("id")));
            	curAssocData.setType(safeParseInt(attributes.getValue("type")));
                        curAssocData.setAuthor(attributes.getValue("author"));
                        curAssocData.setDescription(attributes.getValue("description"));
                        curAssocData.setFormat(attributes.getValue("format"));
                        curAssocData.setGroup(attributes.getValue("group"));
                        curAssocData.setClassName(attributes.getValue("className"));
                        curAssocData.setDataURI(attributes.getValue("dataURI"));
                        curAssocData.setCreatedTimestamp(safeGetDate(attributes.getValue("createdTimestamp")));
                        curAssocData.setModifiedTimestamp(safeGetDate(attributes.getValue("modifiedTimestamp")));
            } else if (qName.equals("imageCollection")) {
            	ImageCollection collection = new ImageCollection();
                        collection.setId(safeParseInt(attributes.getValue("id")));
                        collection.setType(attributes.getValue("type"));
                        collection.setAuthor(attributes.getValue("author"));
                        collection.setDescription(attributes.getValue("description"));
                        collection.setName(attributes.getValue("name"));

                if (curCollection.isEmpty()) {
                        	collections.add(collection);
                } else {
                	curCollection.peek().addChildCollection(collection);
                }
                curCollection.push(collection);
            } else if (qName.equals("instance")) {
            	ImageInstance curInstance = new ImageInstance();
                        // An instance element outside any collection is built but never kept.
                        if (!curCollection.isEmpty())
                        	curCollection.peek().addImage(curInstance);
                        curInstance.setFilePath(attributes.getValue("filePath"));
                        curInstance.setId(safeParseInt(attributes.getValue("id")));
                        curInstance.setSopCUID(attributes.getValue("sopCUID"));
                        curInstance.setSopIUID(attributes.getValue("sopIUID"));
                        curInstance.setContentDate(safeGetDate(attributes.getValue("contentDate")));
                        curInstance.setCreatedTime(safeGetDate(attributes.getValue("createdTime")));
                        curInstance.setUpdateTime(safeGetDate(attributes.getValue("updatedTime")));
                        curInstance.setEchoNumber(attributes.getValue("echoNumber"));
                        curInstance.setSize(getLong(attributes.getValue("size")));
            } else if (qName.equals("tag")) {
                        String tag = attributes.getValue("name");
                        // Tags are ignored when they have no name or appear outside a collection.
                        if (tag != null && !curCollection.isEmpty()) {
                        	curCollection.peek().addTag(tag);
                        }
            } else {
                super.startElement(uri, localName, qName, attributes);
            }
        }		

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals("imageCollection"))
                curCollection.pop();
        }
	}

	/**
	 * Reads dicom instance and saves it to hibernate system. This method will not save an instance if the
	 * image carries no patient identifier.
	 * @param isStandard
	 * @param currentFile
	 * @return True if image instance saved to archive
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private boolean processAndSaveInstance(boolean isStandard, File currentFile) throws FileNotFoundException, IOException {
		try {
			// read dicom header
			DICOMHeader currRdr = new ImageViewerHeaderWrapper();
			boolean isValid = currRdr.readHeader(currentFile.getPath());
			if (!isValid)
				return false;
	
			Study currentStudy = currRdr.getStudy();
			Series currentSeries = currRdr.getSeries();
			Patient currentPatient = currRdr.getPatient();
			ImageInstance currentInstance = currRdr.getInstance();
	
			Date update_tstamp = new Date(currentFile.lastModified());

			// set patient information if it is present
			// null identifier indicates an empty patient in the DB
			Patient savedPatient = null;
			// A patient is reused from the cache when known; otherwise it is saved and cached, so
			// later files of the same patient in this run reuse it.
			if (currentPatient != null && currentPatient.getPatID() != null) {
				savedPatient = cache.findPatient(currentPatient.getPatID());
				if (savedPatient == null) {
					LOG.debug("Saving new patient to db: " + currentPatient.getPatID());
					savedPatient = patientDao.savePatient(currentPatient);
					cache.cachePatient(savedPatient);
				}
				currentStudy.setPatient(savedPatient);
			}
			
			// Images without a patient are not archived.
			if (savedPatient == null) {
				LOG.info("Patient not added to  our system.. Not saving this item: " + currentFile.getPath());
				return false;
			}
			
			Study lookupStudy = cache.findStudy(currentStudy.getStudyUID());

			if (lookupStudy == null) {
				LOG.debug("Saving new study: " + currentStudy.getStudyUID());
				// A new study starts its series and instance counts at 0 when the header gave
				// none. In the standard layout its path is the grandparent directory of the file
				// (study/series/file).
				if (currentStudy.getNumberOfSeries() == null)
					currentStudy.setNumberOfSeries(new Integer(0));
				if (currentStudy.getNumberOfInstances() == null)
					currentStudy.setNumberOfInstances(new Integer(0));
				currentStudy.setUpdatedTime(update_tstamp);
				if (isStandard) {
					currentStudy.setFilePath(currentFile.getParentFile()
							.getParent());
				}
				studyDao.saveStudy(currentStudy);
				cache.cacheStudy(currentStudy);

			} else {
				currentStudy = lookupStudy;
			}

			Series lookupSeries = this.cache.findSeries(currentSeries.getSeriesIUID());
	
			if (lookupSeries == null) {
				LOG.debug("Saving new series: " + currentSeries.getSeriesIUID());
				if (currentStudy.getNumberOfSeries() == null)
					currentStudy.setNumberOfSeries(new Integer(0));
				// Each new series increments the study's series count. In the standard layout the
				// series path is the file's parent directory.
				currentStudy.setNumberOfSeries(currentStudy.getNumberOfSeries().intValue() + 1);
				if (currentSeries.getNumInstances() == null) {
					currentSeries.setNumInstances(new Integer(0));
				}
				currentSeries.setStudy(currentStudy);
				currentStudy.addSeries(currentSeries);
				currentSeries.setImageType("DICOM");
				currentSeries.setUpdateTime(update_tstamp);
				if (isStandard) {
					currentSeries.setFilePath(currentFile.getParent());
				}
				studyDao.updateStudy(currentStudy);
				cache.cacheSeries(currentSeries);
			} else {
				currentSeries = lookupSeries;
			}
	
			// An instance whose SOP instance UID is already archived is not added again, but the
			// method still returns true, so the caller counts it toward the batch.
			if (instanceDao.findImageInstance(currentInstance.getSopIUID()) == null) {
				currentInstance.setUpdateTime(update_tstamp);
				currentInstance.setSize(currentFile.length());
				currentSeries.setNumInstances(currentSeries.getNumInstances() + 1);
				currentSeries.addInstance(currentInstance);
				currentInstance.setSeries(currentSeries);
				currentStudy.setNumberOfInstances((currentStudy
						.getNumberOfInstances() == null ? 0 : currentStudy
						.getNumberOfInstances()) + 1);
				studyDao.updateStudy(currentStudy);
			}
			return true;
		} catch (IOException io) {
			// IO failures are rethrown unchecked, so one unreadable file aborts the whole
			// directory walk.
			throw new RuntimeException("Couldn't process file: " + currentFile.getAbsolutePath(), io);
		}
	}

	/**
	 * @return Returns the basedir.
	 */
	public String getBasedir() {
		return basedir;
	}

	/**
	 * @param basedir
	 *            The basedir to set.
	 */
	public void setBasedir(String basedir) {
		this.basedir = basedir;
	}

	/**
	 * The factory is closed and cleared, so this updater cannot be used again until a new factory
	 * is set.
	 */
	public void stop() {
		this.fact.close();
		this.fact = null;
	}

	/**
	 * Instance counter for archive updater.
	 *
	 */
	private class InstanceCounter {
		private int ctr = 0;

		public void increment() {
			ctr++;
		}

		public int count() {
			return ctr;
		}

		public void reset() {
			ctr = 0;
		}
	};

	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("Usage: <hibernateFile> <baseDirectory>");
			System.exit(0);
		}
		System.out.println("starting image archive study updater");
		String hibcfg = args[0];
		String basedir = args[1];
		ImageArchiveUpdater updater = new ImageArchiveUpdater(hibcfg);
		SessionFactory fact = null;
		// A transaction is opened before updating because batchUpdate requires an active one. On
		// failure the whole run is rolled back.
		try {
			fact = HibernateHelper.getConfiguration(hibcfg).buildSessionFactory();
			updater.setSessionFactory(fact);
			fact.getCurrentSession().beginTransaction();
			updater.updateStudy(basedir);
			fact.getCurrentSession().getTransaction().commit();
		} catch (Exception e) {
			e.printStackTrace();
			if (fact != null)
				fact.getCurrentSession().getTransaction().rollback();
		} finally {
			if (fact != null)
				fact.getCurrentSession().close();
		}
		System.out.println("finished image archive study updater");
	}

    /**
     * Returns -1 when the value is missing or not a number, because Integer.parseInt throws
     * NumberFormatException for null too.
     */
    protected Integer safeParseInt(String number) {
        Integer r = new Integer(-1);
        try {
            r = Integer.parseInt(number);
        }
        catch (NumberFormatException n) {

        }
        return r;
    }

    private Date safeGetDate(String date) {

        // The literal text "null" is treated the same as an absent attribute.
        if (date != null && !date.equals("null"))
            return DateHelper.getDate(date);
        else
            return null;
    }

    /**
     * Returns 0 when the value is missing or cannot be parsed.
     */
    private Long getLong(String value) {
	Long ans = 0L;
	try {
	    ans = Long.valueOf(value);
	}
	catch (Exception e) {
	}
	return ans;
    }
}

/*
 * Stores DICOM presentation states in an entity-attribute-value schema and rebuilds them from it,
 * with a separate Hibernate DAO for each value kind (short strings, shorts, doubles, floats, sets)
 * sharing one SessionFactory. Saving creates one presentation-state Collection keyed by the
 * referenced SOP instance UID and writes each field as a value row named by a description string.
 * Graphic layers, graphic objects and text objects each become child Collections, gathered under
 * one SET attribute per kind. Loading finds the presentation-state Collections for an image UID,
 * then matches each stored attribute's description back to a setter, so a description string used
 * on save must match the one tested on load. Both directions call getCurrentSession, so callers
 * must have a Hibernate session bound to the current context.
 */
package imageserver.archive.eav;

import imageserver.model.ImageInstance;

import imageviewer.model.dicom.ps.DICOMPresentationState;
import imageviewer.model.dicom.ps.GraphicLayer;
import imageviewer.model.dicom.ps.GraphicObject;
import imageviewer.model.dicom.ps.TextObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SessionFactory;

/**
 * Gateway that turns a DICOMPresentationState into EAV rows and back; it holds no per-call state
 * beyond its DAOs, so one instance can serve many calls.
 */
public class PresentationStateDaoGateway  {

    /**
     * One DAO per stored value kind; all are built in the constructor over the same SessionFactory
     * kept in fact.
     */
    private EavStringShortHibernateDao eavStringShortDao;
    private EavShortHibernateDao eavShortDao;
    private EavDoubleHibernateDao eavDoubleDao;
    private EavBooleanHibernateDao eavBooleanDao;
    private EavIntHibernateDao eavIntegerDao;
    private EavSetHibernateDao eavSetDao;
    private EavArrayHibernateDao eavArrayDao;
    private EavMapHibernateDao eavMapDao;
    private EavMapEntryHibernateDao eavMapEntryDao;
    private EavArrayElementHibernateDao eavArrayElementDao;
    private EavFloatHibernateDao eavFloatHibernateDao;
    private CollectionHibernateDao collectionDao;
    private MetaOfAttributesHibernateDao metaOfAttributesDao;
    /**
     * Kept so the read paths can clear the current session's first-level cache after each
     * attribute or child object is read.
     */
    private SessionFactory fact;

    /**
     * Creates every DAO from the given factory; nothing is read or written until a find or save
     * method is called.
     */
    public PresentationStateDaoGateway(SessionFactory fact) {
        this.fact = fact;
        eavStringShortDao = new EavStringShortHibernateDao(fact);
        eavShortDao = new EavShortHibernateDao(fact);
        eavDoubleDao = new EavDoubleHibernateDao(fact);
        eavBooleanDao = new EavBooleanHibernateDao(fact);
        eavSetDao = new EavSetHibernateDao(fact);
        eavArrayDao =new EavArrayHibernateDao(fact);
        eavArrayElementDao = new EavArrayElementHibernateDao(fact);
        eavFloatHibernateDao = new EavFloatHibernateDao(fact);
        eavIntegerDao = new EavIntHibernateDao(fact);
        collectionDao = new CollectionHibernateDao(fact);
        metaOfAttributesDao = new MetaOfAttributesHibernateDao(fact);
        eavMapDao = new EavMapHibernateDao(fact);
        eavMapEntryDao = new EavMapEntryHibernateDao(fact);
    }

    /**
     * Looks up presentation states by the image's SOP instance UID; a null ImageInstance throws
     * NullPointerException here.
     */
    public List<DICOMPresentationState> findPresentationStates(ImageInstance is) {
        return findPresentationStates(is.getSopIUID());
    }

    /**
     * Returns one DICOMPresentationState per stored presentation-state Collection whose instance
     * UID matches; savePresentationState stores that UID from getReferencedSOPInstanceUID, so
     * states are found by the image they reference. An empty list comes back when none match.
     */
    public List<DICOMPresentationState> findPresentationStates(String sopInstanceUID) {
        List<DICOMPresentationState> dicomPSList = new ArrayList<DICOMPresentationState>();
        // This empty list is replaced at once by the DAO result below.
        List<Collection> collectionList = new ArrayList<Collection>();
        DICOMPresentationState pState = null;

        // Only Collections of PRESENTATION_STATE_TYPE are returned, so the child graphic, text and
        // layer Collections that share the same instance UID are not picked up as separate states.
        collectionList = collectionDao.findCollections(sopInstanceUID,Collection.PRESENTATION_STATE_TYPE);
	// Logs the match count to standard output on every lookup, including zero.
	System.out.println("Number of PStates for image instance '"+sopInstanceUID+"' = "+collectionList.size());

        for(Collection foundCollection: collectionList) {
            // Null entries in the DAO result are skipped, so the returned list can be shorter than
            // collectionList.
            if(foundCollection == null)
                continue;
            // A new state object is filled per Collection; each retrieve step below reads one
            // value kind or one child set and calls the matching setters.
            pState = new DICOMPresentationState();
            retrieveTopLevelStringShorts(pState,foundCollection);
            retrieveTopLevelShorts(pState,foundCollection);
            retrieveTopLevelDoubles(pState,foundCollection);
            retrieveTopLevelFloats(pState,foundCollection);
            // The three set readers each scan the Collection's SET attributes and act only on
            // their own description, so their order does not affect the result.
            retrieveGraphicObjects(pState,foundCollection);
            retrieveTextObjects(pState,foundCollection);
            retrieveGraphicLayers(pState,foundCollection);

            // Array-valued fields are read by attribute name rather than through the description
            // switch, matching the saveEavStringShortArray and saveEavShortArray calls used when
            // saving.
            pState.setPresentationPixelAspectRatio(eavStringShortDao.retrieveEavStringShortArray(foundCollection,"PresentationPixelAspectRatio"));
            pState.setPresentationPixelSpacing(eavStringShortDao.retrieveEavStringShortArray(foundCollection,"PresentationPixelSpacing"));
            pState.setDisplayedAreaBottomRightHandCorner(eavShortDao.retrieveEavShortArray(foundCollection,"DisplayedAreaBottomRightHandCorner"));
            pState.setDisplayedAreaTopLeftHandCorner(eavShortDao.retrieveEavShortArray(foundCollection,"DisplayedAreaTopLeftHandCorner"));
            dicomPSList.add(pState);
            // Clearing after each state keeps the session cache from growing with the number of
            // states read; the finished state object stays in the result list.
            fact.getCurrentSession().clear();
        }
        return dicomPSList;
    }

    /**
     * Copies every short-string attribute of the Collection into the matching setter. All values
     * are fetched in one query as a map keyed by attribute id, then each attribute's description
     * picks the setter; a description with no branch is ignored.
     */
    private void retrieveTopLevelStringShorts(DICOMPresentationState pState, Collection foundCollection) {
        List<MetaOfAttributes> metaAttList = foundCollection.getAttributes(MetaOfAttributes.STRING_SHORT);
        // The map is keyed by MetaOfAttributes id, so each attribute listed for the Collection is
        // expected to have a row here; a missing row would give null and fail on getValue.
        Map<Integer,EavStringShort> stringShorts = eavStringShortDao.findEavStringShortsForCollection(foundCollection.getId());
        Iterator metaAttIterator = metaAttList.iterator();
        while (metaAttIterator.hasNext()) {
            MetaOfAttributes metaAtt = (MetaOfAttributes)metaAttIterator.next();
            String description = metaAtt.getDescription();
            EavStringShort eavStr = stringShorts.get(metaAtt.getId());
            String val = eavStr.getValue();
            // Descriptions are compared with equals, so matching is case-sensitive and must use
            // the exact strings written by savePresentationState.
            if(description.equals("PresentationCreationTime")) {
                pState.setPresentationCreationTime(val);
            } else if(description.equals("AdditionalPatientHistory")) {
                pState.setAdditionalPatientHistory(val);
            } else if(description.equals("AdmittingDiagnosesDescription")) {
                pState.setAdmittingDiagnosesDescription(val);
            } else if(description.equals("PresentationCreatorName")) {
                pState.setPresentationCreatorName(val);
            } else if(description.equals("PresentationDescription")) {
                pState.setPresentationDescription(val);
            } else if(description.equals("PresentationLabel")) {
                pState.setPresentationLabel(val);
            } else if(description.equals("ImageHorizontalFlip")) {
                pState.setImageHorizontalFlip(val);
            } else if(description.equals("InstanceNumber")) {
                pState.setInstanceNumber(val);
            } else if(description.equals("PatientID")) {
                pState.setPatientID(val);
            } else if(description.equals("PatientsAge")) {
                pState.setPatientAge(val);
            } else if(description.equals("PatientBirthDate")) {
                pState.setPatientBirthDate(val);
            } else if(description.equals("PatientSex")) {
                pState.setPatientSex(val);
            } else if(description.equals("PatientName")) {
                pState.setPatientName(val);
            } else if(description.equals("PatientAge")) {
                pState.setPatientAge(val);
            } else if(description.equals("PresentationCreationDate")) {
                pState.setPresentationCreationDate(val);
            } else if(description.equals("PresentationLUTShape")) {
                pState.setPresentationLUTShape(val);
            } else if(description.equals("PresentationSizeMode")) {
                pState.setPresentationSizeMode(val);
            } else if(description.equals("PresentationSizeMode")) {
                pState.setPresentationSizeMode(val);
            } else if(description.equals("ReferencedFrameNumber")) {
                pState.setReferencedFrameNumber(val);
            } else if(description.equals("ReferencedSOPClassUID")) {
                pState.setReferencedSOPClassUID(val);
            }  if(description.equals("SOPInstanceUID")) {
                pState.setReferencedSOPInstanceUID(val);
            } else if(description.equals("RescaleType")) {
                pState.setRescaleType(val);
            } else if(description.equals("SeriesInstanceUID")) {
                pState.setSeriesInstanceUID(val);
            } else if(description.equals("StudyID")) {
                pState.setStudyID(val);
            } else if(description.equals("StudyInstanceUID")) {
                pState.setStudyInstanceUID(val);
            } else if(description.equals("AccessionNumber")) {
                pState.setAccessionNumber(val);
            } else if(description.equals("AdmittingDiagnosesCodeSeq")) {
                pState.setAdmittingDiagnosesCodeSeq(val);
            } else if(description.equals("DeviceSerialNumber")) {
                pState.setDeviceSerialNumber(val);
            } else if(description.equals("EthnicGroup")) {
                pState.setEthnicGroup(val);
            } else if(description.equals("InstitutionAddress")) {
                pState.setInstitutionAddress(val);
            } else if(description.equals("InstitutionDepartmentName")) {
                pState.setInstitutionDepartmentName(val);
            } else if(description.equals("InstitutionName")) {
                pState.setInstitutionName(val);
            } else if(description.equals("LastCalibrationDate")) {
                pState.setLastCalibrationDate(val);
            } else if(description.equals("LastCalibrationTime")) {
                pState.setLastCalibrationTime(val);
            } else if(description.equals("Manufacturer")) {
                pState.setManufacturer(val);
            } else if(description.equals("ManufacturerModel")) {
                pState.setManufacturerModel(val);
            } else if(description.equals("Occupation")) {
                pState.setOccupation(val);
            } else if(description.equals("OtherPatientIDs")) {
                pState.setOtherPatientIDs(val);
            } else if(description.equals("OtherPatientNames")) {
                pState.setOtherPatientNames(val);
            } else if(description.equals("PatientComments")) {
                pState.setPatientComments(val);
            } else if(description.equals("PatientSize")) {
                pState.setPatientSize(val);
            } else if(description.equals("PatientComments")) {
                pState.setPatientComments(val);
            } else if(description.equals("PatientSize")) {
                pState.setPatientSize(val);
            } else if(description.equals("PatientWeight")) {
                pState.setPatientWeight(val);
            } else if(description.equals("PhysicianOfRecord")) {
                pState.setPhysicianOfRecord(val);
            } else if(description.equals("ProcedureCodeSequence")) {
                pState.setProcedureCodeSequence(val);
            } else if(description.equals("ReferencedStudySequence")) {
                pState.setReferencedStudySequence(val);
            } else if(description.equals("ReferringPhysicianName")) {
                pState.setReferringPhysicianName(val);
            } else if(description.equals("SeriesDate")) {
                pState.setSeriesDate(val);
            } else if(description.equals("SeriesDescription")) {
                pState.setSeriesDescription(val);
            } else if(description.equals("SeriesModality")) {
                pState.setSeriesModality(val);
            } else if(description.equals("SeriesTime")) {
                pState.setSeriesTime(val);
            } else if(description.equals("SoftwareVersion")) {
                pState.setSoftwareVersion(val);
            } else if(description.equals("SpatialResolution")) {
                pState.setSpatialResolution(val);
            } else if(description.equals("StationName")) {
                pState.setStationName(val);
            } else if(description.equals("StudyDescription")) {
                pState.setStudyDescription(val);
            }
            // Clears the session after each attribute so entities loaded for earlier attributes
            // are not kept in the cache.
            fact.getCurrentSession().clear();
        }
    }

    /**
     * Reads short-valued attributes the same way as the string reader: one map query by Collection
     * id, then a description switch over ImageRotation, SeriesNumber and PixelPaddingValue.
     */
    private void retrieveTopLevelShorts(DICOMPresentationState pState, Collection foundCollection) {
        List<MetaOfAttributes> metaAttList = foundCollection.getAttributes(MetaOfAttributes.SHORT);
        Map<Integer,EavShort> shorts = eavShortDao.findEavShortsForCollection(foundCollection.getId());
        Iterator metaAttIterator = metaAttList.iterator();
        while (metaAttIterator.hasNext()) {
            MetaOfAttributes metaAtt = (MetaOfAttributes)metaAttIterator.next();
            String description = metaAtt.getDescription();
            // Lookup by attribute id; each listed SHORT attribute needs a matching row in the map.
            EavShort eshort = shorts.get(metaAtt.getId());
            Short val = eshort.getValue();
            if(description.equals("ImageRotation")) {
                pState.setImageRotation(val);
            } else if(description.equals("SeriesNumber")) {
                pState.setSeriesNumber(val);
            } else if(description.equals("PixelPaddingValue")) {
                pState.setPixelPaddingValue(val);
            }
            fact.getCurrentSession().clear();
        }
    }
    /**
     * Reads double-valued attributes through one map query and maps RescaleIntercept,
     * RescaleSlope, WindowCenter and WindowLevel to their setters; other descriptions are ignored.
     */
    private void retrieveTopLevelDoubles(DICOMPresentationState pState, Collection foundCollection) {
        List<MetaOfAttributes> metaAttList = foundCollection.getAttributes(MetaOfAttributes.DOUBLE);
        Map<Integer,EavDouble> doubles = eavDoubleDao.findEavDoublesForCollection(foundCollection.getId());
        Iterator metaAttIterator = metaAttList.iterator();
        while (metaAttIterator.hasNext()) {
            MetaOfAttributes metaAtt = (MetaOfAttributes)metaAttIterator.next();
            String description = metaAtt.getDescription();
            EavDouble eavDub = doubles.get(metaAtt.getId());
            Double val = eavDub.getValue();
            if(description.equals("RescaleIntercept")) {
                pState.setRescaleIntercept(val);
            } else if(description.equals("RescaleSlope")) {
                pState.setRescaleSlope(val);
            } else if(description.equals("WindowCenter")) {
                pState.setWindowCenter(val);
            } else if(description.equals("WindowLevel")) {
                pState.setWindowLevel(val);
            }
            fact.getCurrentSession().clear();
        }
    }

    /**
     * Reads float-valued attributes one query at a time, keyed by each attribute's id rather than
     * through a per-Collection map; only PresentationPixelMagnificationRatio is copied into the
     * state.
     */
    private void retrieveTopLevelFloats(DICOMPresentationState pState, Collection foundCollection) {
        List<MetaOfAttributes> metaAttList = foundCollection.getAttributes(MetaOfAttributes.FLOAT);
        Iterator metaAttIterator = metaAttList.iterator();
        while (metaAttIterator.hasNext()) {
            MetaOfAttributes metaAtt = (MetaOfAttributes)metaAttIterator.next();
            String description = metaAtt.getDescription();
            EavFloat eavFloat = eavFloatHibernateDao.findEavFloat(metaAtt.getId());
            Float val = eavFloat.getValue();
            if(description.equals("PresentationPixelMagnificationRatio")) {
                pState.setPresentationPixelMagnificationRatio(val);
            }
            fact.getCurrentSession().clear();
        }
    }

    /**
     * Rebuilds graphic objects from the SET attribute named GraphicObjects. Each Collection in
     * that set is one object: its short strings give units, layer and type, its shorts give
     * dimensions and point count, and its float array named Data gives the coordinates.
     */
    private void retrieveGraphicObjects(DICOMPresentationState pState, Collection foundCollection) {
        List<MetaOfAttributes> metaAttList = foundCollection.getAttributes(MetaOfAttributes.SET);
        Iterator metaAttIterator = metaAttList.iterator();
        while (metaAttIterator.hasNext()) {
            MetaOfAttributes metaAtt = (MetaOfAttributes)metaAttIterator.next();
            String description = metaAtt.getDescription();
            // Other SET attributes on the same Collection (TextObjects, GraphicLayers) are skipped
            // here and handled by their own readers.
            if(description.equals("GraphicObjects")) {
                // The EavSet is found by the attribute's id, the same id saveGraphicObjects stores
                // with setAttributeID.
                EavSet eavSet = eavSetDao.findEavSet(metaAtt.getId());
                Set<Collection> collected = eavSet.getSet();

                for(Collection c : collected) {
                    GraphicObject go = new GraphicObject();
                    // The object is added to the state before its fields are filled in by the
                    // loops below.
                    pState.addGraphicObject(go);
                    List<MetaOfAttributes> goAtts = c.getAttributes(MetaOfAttributes.STRING_SHORT);
                    Map<Integer,EavStringShort> stringShorts = eavStringShortDao.findEavStringShortsForCollection(c.getId());
                    for(MetaOfAttributes matt : goAtts) {
                        EavStringShort eavStr = stringShorts.get(matt.getId());
                        String str = eavStr.getValue();

                        // Enum.valueOf reverses the toString() used by saveGraphicObjects; a
                        // stored string that names no constant throws IllegalArgumentException.
                        if(matt.getDescription().equals("AnnotationUnits"))
                            go.setAnnotationUnits(GraphicObject.AnnotationUnitType.valueOf(str));

                        if(matt.getDescription().equals("GraphicLayer"))
                            go.setGraphicLayer(str);

                        if(matt.getDescription().equals("Type"))
                            go.setType(GraphicObject.GraphicType.valueOf(str));

                    }
                    goAtts = null;
                    // The same Collection is read a second time for its SHORT attributes, with a
                    // separate map query keyed by its id.
                    goAtts = c.getAttributes(MetaOfAttributes.SHORT);
                    Map<Integer,EavShort> shorts = eavShortDao.findEavShortsForCollection(c.getId());
                    for(MetaOfAttributes matt : goAtts) {
                        EavShort eavShort = shorts.get(matt.getId());
                        short sho = eavShort.getValue();

                        // Dimensions and NumberOfPoints are the only short descriptions copied;
                        // any other SHORT attribute on the child is read but ignored.
                        if(matt.getDescription().equals("Dimensions"))
                            go.setDimensions(sho);
                        else if(matt.getDescription().equals("NumberOfPoints"))
                            go.setNumberOfPoints(sho);

                    }

                    // The point data is stored as a float array under the name Data, as written by
                    // saveEavFloatArray on save.
                    go.setData(eavFloatHibernateDao.retrieveEavFloatArray(c,"Data"));
                    // Clears the session once per graphic object after all its values are read.
                    fact.getCurrentSession().clear();
                }
            }
        }
    }
    /**
     * Rebuilds text objects from the SET attribute named TextObjects, one child Collection per
     * object; unlike graphic objects, AnnotationUnits is kept as a plain string here and no enum
     * conversion is done.
     */
    private void retrieveTextObjects(DICOMPresentationState pState, Collection foundCollection) {
        List<MetaOfAttributes> metaAttList = foundCollection.getAttributes(MetaOfAttributes.SET);
        Iterator metaAttIterator = metaAttList.iterator();
        while (metaAttIterator.hasNext()) {
            MetaOfAttributes metaAtt = (MetaOfAttributes)metaAttIterator.next();
            String description = metaAtt.getDescription();
            if(description.equals("TextObjects")) {
                EavSet eavSet = eavSetDao.findEavSet(metaAtt.getId());
                Set<Collection> collected = eavSet.getSet();

                for(Collection c : collected) {
                    TextObject to = new TextObject();
                    // Added to the state first, then filled from the child Collection's short
                    // strings and float arrays.
                    pState.addTextObject(to);
                    List<MetaOfAttributes> goAtts = c.getAttributes(MetaOfAttributes.STRING_SHORT);
                    Map<Integer,EavStringShort> stringShorts = eavStringShortDao.findEavStringShortsForCollection(c.getId());
                    for(MetaOfAttributes matt : goAtts) {
                        EavStringShort eavStr = stringShorts.get(matt.getId());
                        String str = eavStr.getValue();

                        if(matt.getDescription().equals("AnnotationUnits"))
                            to.setAnnotationUnits(str);

                        if(matt.getDescription().equals("GraphicLayer"))
                            to.setGraphicLayer(str);

                        if(matt.getDescription().equals("TextValue"))
                            to.setTextValue(str);

                        // Each description is tested with a separate if, so one attribute can
                        // match at most one of these four names and the rest fall through unused.
                        if(matt.getDescription().equals("Thj"))
                            to.setThj(str);

                    }
                    goAtts = null;
                    // Brhc and Tlhc are float arrays stored per child Collection under these exact
                    // names by saveTextObjects.
                    to.setBrhc(eavFloatHibernateDao.retrieveEavFloatArray(c,"Brhc"));
                    to.setTlhc(eavFloatHibernateDao.retrieveEavFloatArray(c,"Tlhc"));

                    // Clears the session after each text object.
                    fact.getCurrentSession().clear();
                }
            }
        }
    }

    /**
     * Rebuilds graphic layers from the SET attribute named GraphicLayers, one child Collection per
     * layer, reading its name and description strings, its order and grayscale shorts, and its RGB
     * short array.
     */
    private void retrieveGraphicLayers(DICOMPresentationState pState, Collection foundCollection) {
        List<MetaOfAttributes> metaAttList = foundCollection.getAttributes(MetaOfAttributes.SET);
        Iterator metaAttIterator = metaAttList.iterator();
        while (metaAttIterator.hasNext()) {
            MetaOfAttributes metaAtt = (MetaOfAttributes)metaAttIterator.next();
            String description = metaAtt.getDescription();
            if(description.equals("GraphicLayers")) {
                EavSet eavSet = eavSetDao.findEavSet(metaAtt.getId());
                Set<Collection> collected = eavSet.getSet();

                for(Collection c : collected) {
                    GraphicLayer gl = new GraphicLayer();
                    pState.addGraphicLayer(gl);

                    List<MetaOfAttributes> goAtts = c.getAttributes(MetaOfAttributes.STRING_SHORT);
                    Map<Integer,EavStringShort> stringShorts = eavStringShortDao.findEavStringShortsForCollection(c.getId());
                    for(MetaOfAttributes matt : goAtts) {
                        EavStringShort eavStr = stringShorts.get(matt.getId());
                        String str = eavStr.getValue();

                        if(matt.getDescription().equals("GraphicLayer"))
                            gl.setGraphicLayer(str);

                        if(matt.getDescription().equals("GraphicLayerDescription"))
                            gl.setGraphicLayerDescription(str);

                    }

                    // The layer's Collection is queried again for its SHORT attributes; only
                    // GraphicLayerOrder and GraphicLayerRecommendedGS are copied.
                    goAtts = null;
                    goAtts = c.getAttributes(MetaOfAttributes.SHORT);
                    Map<Integer,EavShort> shorts = eavShortDao.findEavShortsForCollection(c.getId());
                    for(MetaOfAttributes matt : goAtts) {
                        EavShort eavShort = shorts.get(matt.getId());
                        short sho = eavShort.getValue();

                        if(matt.getDescription().equals("GraphicLayerOrder"))
                            gl.setGraphicLayerOrder(sho);
                        else if(matt.getDescription().equals("GraphicLayerRecommendedGS"))
                            gl.setGraphicLayerRecommendedGS(sho);

                    }

                    // The recommended colour is stored as a short array under
                    // GraphicLayerRecommendedRGB, matching saveEavShortArray in saveGraphicLayers.
                    gl.setGraphicLayerRecommendedRGB(eavShortDao.retrieveEavShortArray(c,"GraphicLayerRecommendedRGB"));
                    // Clears the session after each layer.
                    fact.getCurrentSession().clear();
                }
            }
        }
    }
    /**
     * Writes one presentation state as a new Collection plus one value row per field, then its
     * layers, graphic objects and text objects as child Collections. Each call creates new rows,
     * so saving the same state twice leaves two states that findPresentationStates will both
     * return.
     */
    public void savePresentationState(DICOMPresentationState ps) {
        Collection collection = new Collection();
        // The Collection's instance UID is the referenced image's SOP instance UID, which is the
        // key findPresentationStates searches by.
        collection.setInstanceUID(ps.getReferencedSOPInstanceUID());
        collection.setScope(Collection.INSTANCE_SCOPE);
        collection.setType(Collection.PRESENTATION_STATE_TYPE);
        // The saved Collection is taken from the DAO's return value so its generated id is
        // available for every value row below.
        collection = collectionDao.saveCollection(collection);

        eavStringShortDao.saveEavStringShort(ps.getAdditionalPatientHistory(),collection.getId(),"AdditionalPatientHistory");
        eavStringShortDao.saveEavStringShort(ps.getAdmittingDiagnosesDescription(),collection.getId(),"AdmittingDiagnosesDescription");
        eavStringShortDao.saveEavStringShort(ps.getPresentationCreatorName(),collection.getId(),"PresentationCreatorName");
        eavStringShortDao.saveEavStringShort(ps.getPresentationDescription(),collection.getId(),"PresentationDescription");
        eavStringShortDao.saveEavStringShort(ps.getPresentationLabel(),collection.getId(),"PresentationLabel");
        eavStringShortDao.saveEavStringShort(ps.getImageHorizontalFlip(),collection.getId(),"ImageHorizontalFlip");
        eavStringShortDao.saveEavStringShort(ps.getInstanceNumber(),collection.getId(),"InstanceNumber");
        eavStringShortDao.saveEavStringShort(ps.getPatientID(),collection.getId(),"PatientID");
        eavStringShortDao.saveEavStringShort(ps.getPatientAge(),collection.getId(),"PatientAge");
        eavStringShortDao.saveEavStringShort(ps.getPatientBirthDate(),collection.getId(),"PatientBirthDate");
        eavStringShortDao.saveEavStringShort(ps.getPatientSex(),collection.getId(),"PatientSex");
        eavStringShortDao.saveEavStringShort(ps.getPatientName(),collection.getId(),"PatientName");
        eavStringShortDao.saveEavStringShort(ps.getPresentationCreationDate(),collection.getId(),"PresentationCreationDate");
        eavStringShortDao.saveEavStringShort(ps.getPresentationLUTShape(),collection.getId(),"PresentationLUTShape");
        // Array fields are saved against the Collection object by name, not by description through
        // the scalar path, and are read back by name with retrieveEavStringShortArray.
        eavStringShortDao.saveEavStringShortArray(collection,ps.getPresentationPixelSpacing(),"PresentationPixelSpacing");
        eavStringShortDao.saveEavStringShort(ps.getPresentationSizeMode(),collection.getId(),"PresentationSizeMode");
        eavStringShortDao.saveEavStringShort(ps.getReferencedFrameNumber(),collection.getId(),"ReferencedFrameNumber");
        eavStringShortDao.saveEavStringShort(ps.getReferencedSOPClassUID(),collection.getId(),"ReferencedSOPClassUID");
        // The referenced SOP instance UID is stored under the description SOPInstanceUID, and
        // retrieveTopLevelStringShorts maps that description back to setReferencedSOPInstanceUID.
        eavStringShortDao.saveEavStringShort(ps.getReferencedSOPInstanceUID(),collection.getId(),"SOPInstanceUID");
        eavStringShortDao.saveEavStringShort(ps.getRescaleType(),collection.getId(),"RescaleType");
        eavStringShortDao.saveEavStringShort(ps.getSeriesInstanceUID(),collection.getId(),"SeriesInstanceUID");
        eavStringShortDao.saveEavStringShort(ps.getStudyID(),collection.getId(),"StudyID");
        eavStringShortDao.saveEavStringShort(ps.getStudyInstanceUID(),collection.getId(),"StudyInstanceUID");
        eavStringShortDao.saveEavStringShort(ps.getPresentationCreationTime(),collection.getId(),"PresentationCreationTime");
        eavStringShortDao.saveEavStringShort(ps.getAccessionNumber(),collection.getId(),"AccessionNumber");
        eavStringShortDao.saveEavStringShort(ps.getAdmittingDiagnosesCodeSeq(),collection.getId(),"AdmittingDiagnosesCodeSeq");
        eavStringShortDao.saveEavStringShort(ps.getDeviceSerialNumber(),collection.getId(),"DeviceSerialNumber");
        eavStringShortDao.saveEavStringShort(ps.getEthnicGroup(),collection.getId(),"EthnicGroup");
        eavStringShortDao.saveEavStringShort(ps.getInstitutionAddress(),collection.getId(),"InstitutionAddress");
        eavStringShortDao.saveEavStringShort(ps.getInstitutionDepartmentName(),collection.getId(),"InstitutionDepartmentName");
        eavStringShortDao.saveEavStringShort(ps.getInstitutionName(),collection.getId(),"InstitutionName");
        eavStringShortDao.saveEavStringShort(ps.getLastCalibrationDate(),collection.getId(),"LastCalibrationDate");
        eavStringShortDao.saveEavStringShort(ps.getLastCalibrationTime(),collection.getId(),"LastCalibrationTime");
        eavStringShortDao.saveEavStringShort(ps.getManufacturer(),collection.getId(),"Manufacturer");
        eavStringShortDao.saveEavStringShort(ps.getManufacturerModel(),collection.getId(),"ManufacturerModel");
        eavStringShortDao.saveEavStringShort(ps.getOccupation(),collection.getId(),"Occupation");
        eavStringShortDao.saveEavStringShort(ps.getOtherPatientIDs(),collection.getId(),"OtherPatientIDs");
        eavStringShortDao.saveEavStringShort(ps.getOtherPatientNames(),collection.getId(),"OtherPatientNames");
        eavStringShortDao.saveEavStringShort(ps.getPatientComments(),collection.getId(),"PatientComments");
        eavStringShortDao.saveEavStringShort(ps.getPatientSize(),collection.getId(),"PatientSize");
        eavStringShortDao.saveEavStringShort(ps.getPatientWeight(),collection.getId(),"PatientWeight");
        eavStringShortDao.saveEavStringShort(ps.getPhysicianOfRecord(),collection.getId(),"PhysicianOfRecord");
        eavStringShortDao.saveEavStringShort(ps.getProcedureCodeSequence(),collection.getId(),"ProcedureCodeSequence");
        eavStringShortDao.saveEavStringShort(ps.getReferencedStudySequence(),collection.getId(),"ReferencedStudySequence");
        eavStringShortDao.saveEavStringShort(ps.getReferringPhysicianName(),collection.getId(),"ReferringPhysicianName");
        eavStringShortDao.saveEavStringShort(ps.getSeriesDate(),collection.getId(),"SeriesDate");
        eavStringShortDao.saveEavStringShort(ps.getSeriesDescription(),collection.getId(),"SeriesDescription");
        eavStringShortDao.saveEavStringShort(ps.getSeriesModality(),collection.getId(),"SeriesModality");
        eavStringShortDao.saveEavStringShort(ps.getSeriesTime(),collection.getId(),"SeriesTime");
        eavStringShortDao.saveEavStringShort(ps.getSoftwareVersion(),collection.getId(),"SoftwareVersion");
        eavStringShortDao.saveEavStringShort(ps.getSpatialResolution(),collection.getId(),"SpatialResolution");
        eavStringShortDao.saveEavStringShort(ps.getStationName(),collection.getId(),"StationName");
        eavStringShortDao.saveEavStringShort(ps.getStudyDescription(),collection.getId(),"StudyDescription");
        // Displayed-area corners are short arrays saved by name and read back with
        // retrieveEavShortArray in findPresentationStates.
        eavShortDao.saveEavShortArray(collection,ps.getDisplayedAreaBottomRightHandCorner(),"DisplayedAreaBottomRightHandCorner");
        eavShortDao.saveEavShortArray(collection,ps.getDisplayedAreaTopLeftHandCorner(),"DisplayedAreaTopLeftHandCorner");
        // Scalar shorts are saved by description for ImageRotation and SeriesNumber, which
        // retrieveTopLevelShorts maps back by the same strings.
        eavShortDao.saveEavShort(ps.getImageRotation(),collection.getId(),"ImageRotation");
        eavShortDao.saveEavShort(ps.getSeriesNumber(),collection.getId(),"SeriesNumber");
        // Double-valued display settings are saved by description for retrieveTopLevelDoubles to
        // match on load.
        eavDoubleDao.saveEavDouble(ps.getRescaleIntercept(),collection.getId(),"RescaleIntercept");
        eavDoubleDao.saveEavDouble(ps.getRescaleSlope(),collection.getId(),"RescaleSlope");
        eavDoubleDao.saveEavDouble(ps.getWindowCenter(),collection.getId(),"WindowCenter");
        eavDoubleDao.saveEavDouble(ps.getWindowLevel(),collection.getId(),"WindowLevel");
        eavStringShortDao.saveEavStringShortArray(collection,ps.getPresentationPixelAspectRatio(),"PresentationPixelAspectRatio");

        // Layers get the whole Collection so they can reuse its instance UID; objects and text get
        // the UID and id separately, and all three end up under the same parent Collection id.
        saveGraphicLayers(ps,collection);
        saveGraphicObjects(ps,ps.getReferencedSOPInstanceUID(),collection.getId());
        saveTextObjects(ps,ps.getReferencedSOPInstanceUID(),collection.getId());
    }

    /**
     * Saves each graphic object as its own GRAPHIC_OBJECT_TYPE Collection, then records all of
     * them in one EavSet tied to a SET attribute named GraphicObjects on the parent Collection.
     * The attribute is saved first because its generated id is what links the set to the parent;
     * the set itself is saved last, after every child Collection exists.
     */
    private void saveGraphicObjects(DICOMPresentationState ps,String sopUID,Integer collectionID) {
        MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
        metaOfAttributes.setCollectionID(collectionID);
        metaOfAttributes.setDataType(MetaOfAttributes.SET);
        metaOfAttributes.setDescription("GraphicObjects");
        // Keeping the returned instance gives the generated id needed by setAttributeID below.
        metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);

        // An empty list still creates the GraphicObjects attribute and an empty set, so
        // retrieveGraphicObjects then finds no children.
        ArrayList<GraphicObject> graphicObjects = ps.getGraphicObjects();
        EavSet eavSet = new EavSet();
        eavSet.setAttributeID(metaOfAttributes.getId());
        Set<Collection> collectionSet = new HashSet<Collection>();
        eavSet.setSet(collectionSet);

        Collection collection = null;
        Iterator iter = graphicObjects.iterator();
        while(iter.hasNext()) {
            GraphicObject go = (GraphicObject)iter.next();
            // A fresh Collection per object, saved before its values so its id can key them.
            collection = new Collection();
            collection.setInstanceUID(sopUID);
            collection.setScope(Collection.INSTANCE_SCOPE);
            collection.setType(Collection.GRAPHIC_OBJECT_TYPE);
            collection = collectionDao.saveCollection(collection);
            collectionSet.add(collection);

            // Units and type are stored through toString(), and retrieveGraphicObjects turns them
            // back with valueOf; both getters must be non-null or toString throws
            // NullPointerException.
            eavStringShortDao.saveEavStringShort(go.getAnnotationUnits().toString(),collection.getId(),"AnnotationUnits");
            eavStringShortDao.saveEavStringShort(go.getGraphicLayer(),collection.getId(),"GraphicLayer");
            eavStringShortDao.saveEavStringShort(go.getType().toString(),collection.getId(),"Type");
            eavShortDao.saveEavShort(go.getDimensions(),collection.getId(),"Dimensions");
            eavShortDao.saveEavShort(go.getNumberOfPoints(),collection.getId(),"NumberOfPoints");
            // Coordinates go into a float array named Data against the child Collection.
            eavFloatHibernateDao.saveEavFloatArray(collection,go.getData(),"Data");
        }
        // Saved after the loop, once the set holds every child Collection and each has an id.
        eavSet = eavSetDao.saveEavSet(eavSet);
    }

    /**
     * Saves each text object as a TEXT_OBJECT_TYPE child Collection, gathered under a SET
     * attribute named TextObjects, in the same attribute-then-children-then-set order as
     * saveGraphicObjects.
     */
    private void saveTextObjects(DICOMPresentationState ps,String sopUID,Integer collectionID) {
        MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
        metaOfAttributes.setCollectionID(collectionID);
        metaOfAttributes.setDataType(MetaOfAttributes.SET);
        metaOfAttributes.setDescription("TextObjects");
        metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);

        ArrayList<TextObject> textObjects = ps.getTextObjects();
        EavSet eavSet = new EavSet();
        eavSet.setAttributeID(metaOfAttributes.getId());
        Set<Collection> collectionSet = new HashSet<Collection>();
        eavSet.setSet(collectionSet);

        Collection collection = null;
        Iterator iter = textObjects.iterator();
        while(iter.hasNext()) {
            TextObject to = (TextObject)iter.next();
            collection = new Collection();
            collection.setInstanceUID(sopUID);
            collection.setScope(Collection.INSTANCE_SCOPE);
            collection.setType(Collection.TEXT_OBJECT_TYPE);
            collection = collectionDao.saveCollection(collection);
            collectionSet.add(collection);

            // AnnotationUnits is saved as the raw string here, matching retrieveTextObjects, which
            // reads it back without conversion.
            eavStringShortDao.saveEavStringShort(to.getAnnotationUnits(),collection.getId(),"AnnotationUnits");
            eavStringShortDao.saveEavStringShort(to.getGraphicLayer(),collection.getId(),"GraphicLayer");
            eavStringShortDao.saveEavStringShort(to.getTextValue(),collection.getId(),"TextValue");
            eavStringShortDao.saveEavStringShort(to.getThj(),collection.getId(),"Thj");
            // The two corner arrays are saved as float arrays named Brhc and Tlhc, the names
            // retrieveTextObjects reads.
            eavFloatHibernateDao.saveEavFloatArray(collection,to.getBrhc(),"Brhc");
            eavFloatHibernateDao.saveEavFloatArray(collection,to.getTlhc(),"Tlhc");
        }
        // Stores the set once all text-object Collections have been saved.
        eavSet = eavSetDao.saveEavSet(eavSet);
    }


    /**
     * Saves each graphic layer as a GRAPHIC_LAYER_TYPE child Collection under a SET attribute
     * named GraphicLayers, using the parent Collection's id for the attribute and its instance UID
     * for each child.
     */
    private void saveGraphicLayers(DICOMPresentationState ps, Collection collectionPS) {
        MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
        metaOfAttributes.setCollectionID(collectionPS.getId());
        metaOfAttributes.setDataType(MetaOfAttributes.SET);
        metaOfAttributes.setDescription("GraphicLayers");
        metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);

        // The layers come back as a raw Set, so each element is cast to GraphicLayer in the loop.
        Set layers = ps.getGraphicLayers();
        EavSet eavSet = new EavSet();
        eavSet.setAttributeID(metaOfAttributes.getId());
        Set<Collection> collectionSet = new HashSet<Collection>();
        eavSet.setSet(collectionSet);

        Collection collection = null;
        Iterator iter = layers.iterator();
        while(iter.hasNext()) {
            GraphicLayer gl = (GraphicLayer)iter.next();
            collection = new Collection();
            // Takes the instance UID from the parent Collection, which holds the same referenced
            // SOP instance UID that the other two savers receive as sopUID.
            collection.setInstanceUID(collectionPS.getInstanceUID());
            collection.setScope(Collection.INSTANCE_SCOPE);
            collection.setType(Collection.GRAPHIC_LAYER_TYPE);
            collection = collectionDao.saveCollection(collection);
            collectionSet.add(collection);

            eavStringShortDao.saveEavStringShort(gl.getGraphicLayer(),collection.getId(),"GraphicLayer");
            eavStringShortDao.saveEavStringShort(gl.getGraphicLayerDescription(),collection.getId(),
                    "GraphicLayerDescription");
            // Order and recommended grayscale are saved as scalar shorts and read back by these
            // descriptions in retrieveGraphicLayers.
            eavShortDao.saveEavShort(gl.getGraphicLayerOrder(),collection.getId(),"GraphicLayerOrder");
            eavShortDao.saveEavShort(gl.getGraphicLayerRecommendedGS(),collection.getId(),"GraphicLayerRecommendedGS");
            // The RGB value is saved as a short array by name, matching retrieveEavShortArray on
            // load.
            eavShortDao.saveEavShortArray(collection,gl.getGraphicLayerRecommendedRGB(),"GraphicLayerRecommendedRGB");
        }
        // Written last so the set covers every layer Collection saved in the loop.
        eavSet = eavSetDao.saveEavSet(eavSet);
    }
}

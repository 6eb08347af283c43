/*
 * Stand-in for the maker's image viewer class imageviewer.model.dicom.ps.DICOMPresentationState,
 * which no registry serves: a plain data holder with the members PresentationStateDaoGateway calls.
 */
package imageviewer.model.dicom.ps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class DICOMPresentationState {

    private final ArrayList<GraphicObject> graphicObjects = new ArrayList<GraphicObject>();
    private final ArrayList<TextObject> textObjects = new ArrayList<TextObject>();
    private final Set<GraphicLayer> graphicLayers = new LinkedHashSet<GraphicLayer>();
    // read back by the loader but never saved, and never read by the project
    private short pixelPaddingValue;
    private float presentationPixelMagnificationRatio;
    private String patientName;

    public ArrayList<GraphicObject> getGraphicObjects() { return graphicObjects; }
    public ArrayList<TextObject> getTextObjects() { return textObjects; }
    public Set<GraphicLayer> getGraphicLayers() { return graphicLayers; }
    public void addGraphicObject(GraphicObject go) { graphicObjects.add(go); }
    public void addTextObject(TextObject to) { textObjects.add(to); }
    public void addGraphicLayer(GraphicLayer gl) { graphicLayers.add(gl); }
    public void setPixelPaddingValue(short v) { pixelPaddingValue = v; }
    public void setPresentationPixelMagnificationRatio(float v) { presentationPixelMagnificationRatio = v; }
    public String getPatientName() { return patientName; }
    public void setPatientName(String v) { patientName = v; }

    private String[] presentationPixelAspectRatio;
    public String[] getPresentationPixelAspectRatio() { return presentationPixelAspectRatio; }
    public void setPresentationPixelAspectRatio(String[] v) { presentationPixelAspectRatio = v; }
    private String[] presentationPixelSpacing;
    public String[] getPresentationPixelSpacing() { return presentationPixelSpacing; }
    public void setPresentationPixelSpacing(String[] v) { presentationPixelSpacing = v; }
    private short[] displayedAreaBottomRightHandCorner;
    public short[] getDisplayedAreaBottomRightHandCorner() { return displayedAreaBottomRightHandCorner; }
    public void setDisplayedAreaBottomRightHandCorner(short[] v) { displayedAreaBottomRightHandCorner = v; }
    private short[] displayedAreaTopLeftHandCorner;
    public short[] getDisplayedAreaTopLeftHandCorner() { return displayedAreaTopLeftHandCorner; }
    public void setDisplayedAreaTopLeftHandCorner(short[] v) { displayedAreaTopLeftHandCorner = v; }
    private short imageRotation;
    public short getImageRotation() { return imageRotation; }
    public void setImageRotation(short v) { imageRotation = v; }
    private short seriesNumber;
    public short getSeriesNumber() { return seriesNumber; }
    public void setSeriesNumber(short v) { seriesNumber = v; }
    private double rescaleIntercept;
    public double getRescaleIntercept() { return rescaleIntercept; }
    public void setRescaleIntercept(double v) { rescaleIntercept = v; }
    private double rescaleSlope;
    public double getRescaleSlope() { return rescaleSlope; }
    public void setRescaleSlope(double v) { rescaleSlope = v; }
    private double windowCenter;
    public double getWindowCenter() { return windowCenter; }
    public void setWindowCenter(double v) { windowCenter = v; }
    private double windowLevel;
    public double getWindowLevel() { return windowLevel; }
    public void setWindowLevel(double v) { windowLevel = v; }
    private String accessionNumber;
    public String getAccessionNumber() { return accessionNumber; }
    public void setAccessionNumber(String v) { accessionNumber = v; }
    private String additionalPatientHistory;
    public String getAdditionalPatientHistory() { return additionalPatientHistory; }
    public void setAdditionalPatientHistory(String v) { additionalPatientHistory = v; }
    private String admittingDiagnosesCodeSeq;
    public String getAdmittingDiagnosesCodeSeq() { return admittingDiagnosesCodeSeq; }
    public void setAdmittingDiagnosesCodeSeq(String v) { admittingDiagnosesCodeSeq = v; }
    private String admittingDiagnosesDescription;
    public String getAdmittingDiagnosesDescription() { return admittingDiagnosesDescription; }
    public void setAdmittingDiagnosesDescription(String v) { admittingDiagnosesDescription = v; }
    private String deviceSerialNumber;
    public String getDeviceSerialNumber() { return deviceSerialNumber; }
    public void setDeviceSerialNumber(String v) { deviceSerialNumber = v; }
    private String ethnicGroup;
    public String getEthnicGroup() { return ethnicGroup; }
    public void setEthnicGroup(String v) { ethnicGroup = v; }
    private String imageHorizontalFlip;
    public String getImageHorizontalFlip() { return imageHorizontalFlip; }
    public void setImageHorizontalFlip(String v) { imageHorizontalFlip = v; }
    private String instanceNumber;
    public String getInstanceNumber() { return instanceNumber; }
    public void setInstanceNumber(String v) { instanceNumber = v; }
    private String institutionAddress;
    public String getInstitutionAddress() { return institutionAddress; }
    public void setInstitutionAddress(String v) { institutionAddress = v; }
    private String institutionDepartmentName;
    public String getInstitutionDepartmentName() { return institutionDepartmentName; }
    public void setInstitutionDepartmentName(String v) { institutionDepartmentName = v; }
    private String institutionName;
    public String getInstitutionName() { return institutionName; }
    public void setInstitutionName(String v) { institutionName = v; }
    private String lastCalibrationDate;
    public String getLastCalibrationDate() { return lastCalibrationDate; }
    public void setLastCalibrationDate(String v) { lastCalibrationDate = v; }
    private String lastCalibrationTime;
    public String getLastCalibrationTime() { return lastCalibrationTime; }
    public void setLastCalibrationTime(String v) { lastCalibrationTime = v; }
    private String manufacturer;
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String v) { manufacturer = v; }
    private String manufacturerModel;
    public String getManufacturerModel() { return manufacturerModel; }
    public void setManufacturerModel(String v) { manufacturerModel = v; }
    private String occupation;
    public String getOccupation() { return occupation; }
    public void setOccupation(String v) { occupation = v; }
    private String otherPatientIDs;
    public String getOtherPatientIDs() { return otherPatientIDs; }
    public void setOtherPatientIDs(String v) { otherPatientIDs = v; }
    private String otherPatientNames;
    public String getOtherPatientNames() { return otherPatientNames; }
    public void setOtherPatientNames(String v) { otherPatientNames = v; }
    private String patientAge;
    public String getPatientAge() { return patientAge; }
    public void setPatientAge(String v) { patientAge = v; }
    private String patientBirthDate;
    public String getPatientBirthDate() { return patientBirthDate; }
    public void setPatientBirthDate(String v) { patientBirthDate = v; }
    private String patientComments;
    public String getPatientComments() { return patientComments; }
    public void setPatientComments(String v) { patientComments = v; }
    private String patientID;
    public String getPatientID() { return patientID; }
    public void setPatientID(String v) { patientID = v; }
    private String patientSex;
    public String getPatientSex() { return patientSex; }
    public void setPatientSex(String v) { patientSex = v; }
    private String patientSize;
    public String getPatientSize() { return patientSize; }
    public void setPatientSize(String v) { patientSize = v; }
    private String patientWeight;
    public String getPatientWeight() { return patientWeight; }
    public void setPatientWeight(String v) { patientWeight = v; }
    private String physicianOfRecord;
    public String getPhysicianOfRecord() { return physicianOfRecord; }
    public void setPhysicianOfRecord(String v) { physicianOfRecord = v; }
    private String presentationCreationDate;
    public String getPresentationCreationDate() { return presentationCreationDate; }
    public void setPresentationCreationDate(String v) { presentationCreationDate = v; }
    private String presentationCreationTime;
    public String getPresentationCreationTime() { return presentationCreationTime; }
    public void setPresentationCreationTime(String v) { presentationCreationTime = v; }
    private String presentationCreatorName;
    public String getPresentationCreatorName() { return presentationCreatorName; }
    public void setPresentationCreatorName(String v) { presentationCreatorName = v; }
    private String presentationDescription;
    public String getPresentationDescription() { return presentationDescription; }
    public void setPresentationDescription(String v) { presentationDescription = v; }
    private String presentationLUTShape;
    public String getPresentationLUTShape() { return presentationLUTShape; }
    public void setPresentationLUTShape(String v) { presentationLUTShape = v; }
    private String presentationLabel;
    public String getPresentationLabel() { return presentationLabel; }
    public void setPresentationLabel(String v) { presentationLabel = v; }
    private String presentationSizeMode;
    public String getPresentationSizeMode() { return presentationSizeMode; }
    public void setPresentationSizeMode(String v) { presentationSizeMode = v; }
    private String procedureCodeSequence;
    public String getProcedureCodeSequence() { return procedureCodeSequence; }
    public void setProcedureCodeSequence(String v) { procedureCodeSequence = v; }
    private String referencedFrameNumber;
    public String getReferencedFrameNumber() { return referencedFrameNumber; }
    public void setReferencedFrameNumber(String v) { referencedFrameNumber = v; }
    private String referencedSOPClassUID;
    public String getReferencedSOPClassUID() { return referencedSOPClassUID; }
    public void setReferencedSOPClassUID(String v) { referencedSOPClassUID = v; }
    private String referencedSOPInstanceUID;
    public String getReferencedSOPInstanceUID() { return referencedSOPInstanceUID; }
    public void setReferencedSOPInstanceUID(String v) { referencedSOPInstanceUID = v; }
    private String referencedStudySequence;
    public String getReferencedStudySequence() { return referencedStudySequence; }
    public void setReferencedStudySequence(String v) { referencedStudySequence = v; }
    private String referringPhysicianName;
    public String getReferringPhysicianName() { return referringPhysicianName; }
    public void setReferringPhysicianName(String v) { referringPhysicianName = v; }
    private String rescaleType;
    public String getRescaleType() { return rescaleType; }
    public void setRescaleType(String v) { rescaleType = v; }
    private String seriesDate;
    public String getSeriesDate() { return seriesDate; }
    public void setSeriesDate(String v) { seriesDate = v; }
    private String seriesDescription;
    public String getSeriesDescription() { return seriesDescription; }
    public void setSeriesDescription(String v) { seriesDescription = v; }
    private String seriesInstanceUID;
    public String getSeriesInstanceUID() { return seriesInstanceUID; }
    public void setSeriesInstanceUID(String v) { seriesInstanceUID = v; }
    private String seriesModality;
    public String getSeriesModality() { return seriesModality; }
    public void setSeriesModality(String v) { seriesModality = v; }
    private String seriesTime;
    public String getSeriesTime() { return seriesTime; }
    public void setSeriesTime(String v) { seriesTime = v; }
    private String softwareVersion;
    public String getSoftwareVersion() { return softwareVersion; }
    public void setSoftwareVersion(String v) { softwareVersion = v; }
    private String spatialResolution;
    public String getSpatialResolution() { return spatialResolution; }
    public void setSpatialResolution(String v) { spatialResolution = v; }
    private String stationName;
    public String getStationName() { return stationName; }
    public void setStationName(String v) { stationName = v; }
    private String studyDescription;
    public String getStudyDescription() { return studyDescription; }
    public void setStudyDescription(String v) { studyDescription = v; }
    private String studyID;
    public String getStudyID() { return studyID; }
    public void setStudyID(String v) { studyID = v; }
    private String studyInstanceUID;
    public String getStudyInstanceUID() { return studyInstanceUID; }
    public void setStudyInstanceUID(String v) { studyInstanceUID = v; }
}

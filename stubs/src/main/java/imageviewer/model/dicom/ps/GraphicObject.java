/*
 * Stand-in for the maker's image viewer class imageviewer.model.dicom.ps.GraphicObject, which no
 * registry serves: a plain data holder with the members PresentationStateDaoGateway calls. The
 * enum constants are the DICOM values of Graphic Annotation Units (0070,0005) and Graphic Type
 * (0070,0023).
 */
package imageviewer.model.dicom.ps;

public class GraphicObject {

    public enum AnnotationUnitType { PIXEL, DISPLAY }

    public enum GraphicType { POINT, POLYLINE, INTERPOLATED, CIRCLE, ELLIPSE }

    private AnnotationUnitType annotationUnits;
    private String graphicLayer;
    private GraphicType type;
    private short dimensions;
    private short numberOfPoints;
    private float[] data;

    public AnnotationUnitType getAnnotationUnits() { return annotationUnits; }
    public void setAnnotationUnits(AnnotationUnitType v) { annotationUnits = v; }
    public String getGraphicLayer() { return graphicLayer; }
    public void setGraphicLayer(String v) { graphicLayer = v; }
    public GraphicType getType() { return type; }
    public void setType(GraphicType v) { type = v; }
    public short getDimensions() { return dimensions; }
    public void setDimensions(short v) { dimensions = v; }
    public short getNumberOfPoints() { return numberOfPoints; }
    public void setNumberOfPoints(short v) { numberOfPoints = v; }
    public float[] getData() { return data; }
    public void setData(float[] v) { data = v; }
}

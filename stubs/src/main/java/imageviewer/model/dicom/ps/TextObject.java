/*
 * Stand-in for the maker's image viewer class imageviewer.model.dicom.ps.TextObject, which no
 * registry serves: a plain data holder with the members PresentationStateDaoGateway calls.
 */
package imageviewer.model.dicom.ps;

public class TextObject {

    private String annotationUnits;
    private String graphicLayer;
    private String textValue;
    private String thj;
    private float[] brhc;
    private float[] tlhc;

    public String getAnnotationUnits() { return annotationUnits; }
    public void setAnnotationUnits(String v) { annotationUnits = v; }
    public String getGraphicLayer() { return graphicLayer; }
    public void setGraphicLayer(String v) { graphicLayer = v; }
    public String getTextValue() { return textValue; }
    public void setTextValue(String v) { textValue = v; }
    public String getThj() { return thj; }
    public void setThj(String v) { thj = v; }
    public float[] getBrhc() { return brhc; }
    public void setBrhc(float[] v) { brhc = v; }
    public float[] getTlhc() { return tlhc; }
    public void setTlhc(float[] v) { tlhc = v; }
}

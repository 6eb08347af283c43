/*
 * Stand-in for the maker's image viewer class imageviewer.model.dicom.ps.GraphicLayer, which no
 * registry serves: a plain data holder with the members PresentationStateDaoGateway calls.
 */
package imageviewer.model.dicom.ps;

/**
 * Holds a graphic layer's name, description, order and recommended grayscale and RGB values;
 * setters store arguments unchecked, keeping the array by reference.
 */
public class GraphicLayer {

    private String graphicLayer;
    private String graphicLayerDescription;
    private short graphicLayerOrder;
    private short graphicLayerRecommendedGS;
    private short[] graphicLayerRecommendedRGB;

    public String getGraphicLayer() { return graphicLayer; }
    public void setGraphicLayer(String v) { graphicLayer = v; }
    public String getGraphicLayerDescription() { return graphicLayerDescription; }
    public void setGraphicLayerDescription(String v) { graphicLayerDescription = v; }
    public short getGraphicLayerOrder() { return graphicLayerOrder; }
    public void setGraphicLayerOrder(short v) { graphicLayerOrder = v; }
    public short getGraphicLayerRecommendedGS() { return graphicLayerRecommendedGS; }
    public void setGraphicLayerRecommendedGS(short v) { graphicLayerRecommendedGS = v; }
    public short[] getGraphicLayerRecommendedRGB() { return graphicLayerRecommendedRGB; }
    public void setGraphicLayerRecommendedRGB(short[] v) { graphicLayerRecommendedRGB = v; }
}

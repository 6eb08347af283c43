package imageserver.model;

/**
 * An echo request for one node. The router fills in the node description and the caller AE
 * title before the echo implementation runs.
 */
public class ImageServerEchoDescription {

    private String targetNode;
    private String implementation;
    private ImageServerNodeDescription nodeDescription;
    private String callerAETitle;

    public ImageServerEchoDescription(String targetNode) {
        this.targetNode = targetNode;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public ImageServerNodeDescription getNodeDescription() {
        return nodeDescription;
    }

    public void setNodeDescription(ImageServerNodeDescription nodeDescription) {
        this.nodeDescription = nodeDescription;
    }

    public String getCallerAETitle() {
        return callerAETitle;
    }

    public void setCallerAETitle(String callerAETitle) {
        this.callerAETitle = callerAETitle;
    }

    public String toXML() {
        return "<echo nodeName=\"" + Patient.escapeXmlAttribute(targetNode) + "\"/>";
    }
}

package imageserver.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query for the data service named by the site, with name/value parameters.
 */
public class ImageServerDataQueryDescription {

    private String site;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public ImageServerDataQueryDescription(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }

    /**
     * A value already stored under the same name is replaced.
     */
    public void addParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * Stores the parameter under key.toString(), so an enum key can be mapped back with valueOf.
     */
    public void addParam(Enum<?> key, String value) {
        addParam(key.toString(), value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<dataQuery site=\"").append(Patient.escapeXmlAttribute(site)).append("\">");
        for (Map.Entry<String, String> p : params.entrySet()) {
            sb.append("\n<param name=\"").append(Patient.escapeXmlAttribute(p.getKey()))
              .append("\" value=\"").append(Patient.escapeXmlAttribute(p.getValue())).append("\"/>");
        }
        sb.append("\n</dataQuery>");
        return sb.toString();
    }
}

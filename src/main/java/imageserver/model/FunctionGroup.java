package imageserver.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named set of function implementations (function name to class name), with optional nested
 * groups. A function not set here is looked up in the default sub-group, when one is named and
 * present.
 */
public class FunctionGroup {

    private String name;
    private String defaultGroupName;
    private Map<String, String> functions = new LinkedHashMap<String, String>();
    private Map<String, FunctionGroup> groups = new LinkedHashMap<String, FunctionGroup>();

    public FunctionGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The name of the nested group used for functions this group does not define. May be null.
     */
    public void setDefaultGroupName(String defaultGroupName) {
        this.defaultGroupName = defaultGroupName;
    }

    /**
     * Replaces any class already set for the function.
     */
    public void setFunction(String functionName, String className) {
        functions.put(functionName, className);
    }

    /**
     * Returns the class set here, else the default group's class for the function, else null.
     */
    public String getFunctionClass(String functionName) {
        String className = functions.get(functionName);
        if (className == null && defaultGroupName != null) {
            FunctionGroup def = groups.get(defaultGroupName);
            if (def != null && def != this) {
                className = def.getFunctionClass(functionName);
            }
        }
        return className;
    }

    /**
     * A child with the same name replaces the earlier one.
     */
    public void addGroup(FunctionGroup child) {
        groups.put(child.getName(), child);
    }

    /**
     * Returns the nested group with that name, or null.
     */
    public FunctionGroup getGroup(String childName) {
        return groups.get(childName);
    }

    /**
     * Writes the group with its functions first, then its nested groups, each on its own line.
     * The default attribute is left out when no default group is named.
     */
    public String toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<functionGroup name=\"").append(Patient.escapeXmlAttribute(name)).append("\"");
        if (defaultGroupName != null) {
            sb.append(" default=\"").append(Patient.escapeXmlAttribute(defaultGroupName)).append("\"");
        }
        sb.append(">\n");
        for (Map.Entry<String, String> f : functions.entrySet()) {
            sb.append("<function name=\"").append(Patient.escapeXmlAttribute(f.getKey()))
              .append("\" class=\"").append(Patient.escapeXmlAttribute(f.getValue())).append("\"/>\n");
        }
        for (FunctionGroup g : groups.values()) {
            sb.append(g.toXML()).append("\n");
        }
        sb.append("</functionGroup>");
        return sb.toString();
    }
}

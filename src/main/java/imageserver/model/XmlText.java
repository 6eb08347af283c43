package imageserver.model;

/**
 * Attribute-value helper shared by the model classes written in this package.
 */
final class XmlText {

    private XmlText() {}

    /**
     * Null gives "". Otherwise the five XML special characters are replaced with entities, and
     * anything else is written as is. Dates and numbers go through String.valueOf.
     */
    static String attr(Object value) {
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

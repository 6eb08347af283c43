/*
 * Talks to an archive node over its HTTP command interface. Both find variants build the same XML
 * find command from a find description, send it to the node's URL and wrap the reply in a results
 * element; one streams to an output stream, the other returns a string. Attribute values and UIDs
 * are XML-escaped before they go into the command, and delete sends a single study delete command.
 */
package imageserver.impl.archive;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.messaging.HTTPImageServerArchiveMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import utility.java.DateHelper;

public class ArchiveHelper {

    /**
     * Writes the opening tag before sending. If the send fails, the RuntimeException escapes the
     * IOException catch, so the closing tag is never written and the caller gets the exception.
     */
    public static void find(OutputStream out, ImageServerFindDescription isfd, ImageServerNodeDescription isnd, Logger LOG) {

        HTTPImageServerArchiveMessaging armsg = new HTTPImageServerArchiveMessaging(isnd.getURL(), "command");

        String archiveQuery = buildArchiveQuery(isfd);

        LOG.debug("Archive query: " + archiveQuery);

        try {
            out.write("<results>".getBytes());
            if (!armsg.sendArchiveMessage(archiveQuery, out))
                throw new RuntimeException("Archive query failed: " + archiveQuery);
            out.write("</results>".getBytes());
            LOG.debug("Archive query done");
        } catch (IOException e) {
            LOG.error("", e);
        }
    }

    /**
     * Returns the archive reply wrapped as <results>...</results>.
     */
    public static String find(ImageServerFindDescription isfd, ImageServerNodeDescription isnd, Logger LOG) {
        HTTPImageServerArchiveMessaging armsg = new HTTPImageServerArchiveMessaging(isnd.getURL(), "command");
        
        String result = "ERR";
        String archiveQuery = buildArchiveQuery(isfd);

        LOG.debug("Archive query: " + archiveQuery);

        result = armsg.sendArchiveMessage(archiveQuery);
        LOG.debug("Archive returning result stringlen: " + result.length());
        result = "<results>" + result + "</results>";

        return result;
    }

    private static String buildArchiveQuery(ImageServerFindDescription isfd) {
        List<String> uids = isfd.getRequestedUIDs();

        StringBuffer cmd = new StringBuffer();
        cmd.append("<find scope=\"");
        cmd.append(isfd.getResultScope().toString().toLowerCase());
        cmd.append("\"");
        cmd.append(" additionalData=\"").append(isfd.isAdditionalData()).append("\" ");
        cmd.append("> ");

        // addStudy makes sure <study is opened at most once however many filters are present;
        // addedStudy records that it must be closed.
        boolean addStudy = true;
        boolean addedStudy = false;
        if (isfd.getPatientID() != null && !isfd.getPatientID().equals("")) {
            if (addStudy) {
                cmd.append("   <study ");
                addStudy = false;
                addedStudy = true;
            }
            cmd.append(" patient_id=\"").append(escapeXml(isfd.getPatientID())).append("\" ");
        }

        if (isfd.getModality() != null && !isfd.getModality().equals("")) {
            if (addStudy) {
                cmd.append("   <study ");
                addStudy = false;
                addedStudy = true;
            }
            cmd.append(" modality=\"").append(escapeXml(isfd.getModality())).append("\" ");
        }

        if (isfd.getStartDate() != null && !isfd.getStartDate().equals("")) {
            if (addStudy) {
                cmd.append("   <study ");
                addStudy = false;
                addedStudy = true;
            }
            Date date = isfd.getStartDate();
            String dateString = getDateString(date);

            cmd.append(" beginDate=\"").append(dateString).append("\" ");
        }

        if (isfd.getEndDate() != null && !isfd.getEndDate().equals("")) {
            if (addStudy) {
                cmd.append("   <study ");
                addStudy = false;
                addedStudy = true;
            }
            Date date = isfd.getEndDate();
            String dateString = getDateString(date);

            cmd.append(" endDate=\"").append(dateString).append("\" ");
        }

        // The study element is closed only when at least one filter opened it; with no filters, no
        // study element appears.
        if (addedStudy) {
            cmd.append(" />");
        }

        if (uids.size() > 0) {
            for (String img : uids) {
                // Null entries and the literal string "null" are skipped. Each remaining UID
                // becomes a study, series, instance or collection element, chosen by its recorded
                // scope, with study as the default.
                if (img != null && !img.equals("null")) {
                    String idScope = "study";

                    if (isfd.getUIDScope(img) == ImageServerFindDescription.Scope.SERIES) {
                        idScope = "series";
                    }
                    if (isfd.getUIDScope(img) == ImageServerFindDescription.Scope.INSTANCE) {
                        idScope = "instance";
                    }
                    if (isfd.getUIDScope(img) == ImageServerFindDescription.Scope.COLLECTION) {
                        idScope = "collection";
                    }
                    cmd.append("<").append(idScope).append(" id=\"").append(escapeXml(img)).append("\"/>");
                }
            }
        }

        cmd.append(" </find>");
        return cmd.toString();
    }

    /**
     * Dates are formatted with the first pattern in DateHelper's format list.
     */
    private static String getDateString(Date date) {

        String[] dateFormats = DateHelper.getDateFormats();
        return DateHelper.format(date, dateFormats[0]);
    }

    //escape a value for use inside an XML attribute
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped again;
        // for example, a"<b becomes a&quot;&lt;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**Sends a delete request for the given study to the archive.
     */
    public static String delete(ImageServerNodeDescription node, String imagePath) {
        // Returns the archive's raw reply so the caller can judge whether the delete succeeded.
        HTTPImageServerArchiveMessaging armsg = new HTTPImageServerArchiveMessaging(node.getURL(), "command");
        String deleteQuery = "<delete studyUID=\"" + escapeXml(imagePath) + "\" />";
        return armsg.sendArchiveMessage(deleteQuery);
    }
}

/*
 * Adds query text, the current node and a found-image count to the command fields, and renders
 * them as one self-closing find element.
 */
package imageserver.tracker;

import imageserver.model.Patient;

public class FindCmd extends Command {
    private String query = null;
    private String curNode = null;
    
    
    /**
     * Defaults to 0, so toXML reports zero found until this is set.
     */
    private int imagesFound;
    
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getCurNode() {
        return curNode;
    }

    public void setCurNode(String cur) {
        this.curNode = cur;
    }
    
    public int getImagesFound() {
    	return imagesFound;
    }
    
    public void setImagesFound(int num) {
    	this.imagesFound = num;
    }
    
    @Override
    public String toXML() {
    	// Unset fields print as the text null, since string concatenation turns null into it.
    	String xml = "<find " + ISTracker.TrkrConst.CUR+"=\""+getCurNode()+"\" "
        +ISTracker.TrkrConst.END+"=\""+getEndNode()+"\" "
        +ISTracker.TrkrConst.STATUS+"=\""+getStatus()+"\" "
        +ISTracker.TrkrConst.TRYNUM+"=\""+getTryNum()+"\"";
    	
    	// An image key wins: with a key, IMG is written and the count is left out; with the key
    	// null and 3 found, IMGFOUND is 3.
    	if (getImageKey() != null) {
            xml+= " "+ISTracker.TrkrConst.IMG+"=\""+getImageKey()+"\"";
        } else {
            xml += " "+ISTracker.TrkrConst.IMGFOUND+"=\""+getImagesFound()+"\""; 
        }
              
    	if (getErrMsg() != null) {
            xml +=" "+ ISTracker.TrkrConst.ERRMSG+"=\"" + Patient.escapeXmlAttribute(getErrMsg()) + "\"";
        }
    	
    	if (getUpdatedTstamp() != null)  {
              xml+= " timestamp=\""+getUpdatedTstamp()+"\"";
          }
       
          xml+="/>";
       
          return xml;
    }
}

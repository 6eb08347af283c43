/*
 * Image transfer header that adds scope, compression, archive tally, study UID, image key and file
 * length to Header. toXML writes all of these as attributes of one empty header element. String
 * setters let scope and compression be parsed from text.
 */
package imageserver.client.node;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;

public class ImageHeader extends Header {
	
	/**
	 * Scope defaults to STUDY; compression, tally, UID and key start null, and file length starts
	 * at 0.
	 */
	private ImageServerFindDescription.Scope scope = ImageServerFindDescription.Scope.STUDY;
	private String archiveTally;
	private ImageServerMoveDescription.Compression compression;
	private String studyUid;
	private long fileLength;
	private String imageKey;

	public ImageHeader(){
	}

	public ImageServerFindDescription.Scope getScope() {
		return scope;
	}

	public void setScope(ImageServerFindDescription.Scope scope) {
		this.scope = scope;
	}
	
	public void setScope(String imageKeyScope) {
		this.scope = ImageServerFindDescription.Scope.getScope(imageKeyScope);
	}
	
	public void setStudyUID(String uid){
		this.studyUid = uid;
	}
	
	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long length) {
		this.fileLength = length;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}
	
	public String getStudyUID() {
		return studyUid;
	}

	public void setArchiveTally(String archiveTally) {
		this.archiveTally = archiveTally;
	}

	public String getArchiveTally() {
		return archiveTally;
	}

	public void setCompression(ImageServerMoveDescription.Compression compression) {
		this.compression = compression;
	}
	
	public void setCompression(String value) {
		// Any failure to parse, such as an unknown name or null, sets compression to NONE instead
		// of throwing.
		try {
			compression = ImageServerMoveDescription.Compression.valueOf(value);
		} catch (Exception e) {
			System.err.println("Failed to add compresesion for: "+value+" defaulting to NONE");
			compression = ImageServerMoveDescription.Compression.NONE;
		}
	}
	
	public ImageServerMoveDescription.Compression getCompression() {
		return compression;
	}
	
	public String toXML() {
		String header = "<header ";
		// datatype is always written as IMAGE, whatever the inherited datatype field holds.
		header += " datatype=\"" + Type.IMAGE + "\"";
		// Null fields become empty attribute values, so every attribute is always present. For
		// example, a new header yields compression="" scope="STUDY" fileLength="0".
		header += " compression=\"" + (compression==null?"":compression.toString()) + "\"";
		header += " archiveTally=\"" + (archiveTally==null?"":archiveTally) + "\"";
		header += " scope=\"" + (scope == null?"":scope.toString()) + "\"";
		header += " studyUID=\"" + (studyUid == null?"":studyUid) + "\"";
		header += " imageKey=\"" + (imageKey == null?"":imageKey) + "\"";
		header += " fileLength=\"" + String.valueOf(fileLength) + "\"";
		header += ">";
		header += "</header>";
		return header;
	}
}

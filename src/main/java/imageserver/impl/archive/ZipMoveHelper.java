/*
 * Packs studies or image collections into zip streams sent over sockets through ZipChannelSender.
 * Each study or collection gets an ImageHeader with its UID or name, scope, compression and summed
 * uncompressed size. Entries are laid out as virtual paths, with associated data written before
 * the images at each level. Both send methods return the last channel still open and not
 * half-closed, so the caller does the final shutdown and reply check.
 */
package imageserver.impl.archive;

import imageserver.client.node.ImageHeader;
import imageserver.impl.socket.SocketHelper;
import imageserver.model.AssociatedData;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.apache.log4j.Logger;

public class ZipMoveHelper {
	private static Logger LOG = Logger.getLogger(ZipMoveHelper.class);
	/**
	 * Opens one connection per study, each with its own header. Each earlier study's connection is
	 * half-closed, its reply checked and closed before the next opens. Returns the channel of the
	 * last study, or null when the list is empty.
	 */
	public static SocketChannel sendImages(ImageServerMoveDescription ismd, String address, int port, String imageKey, List<Study> studies) throws IOException {
		
			SocketChannel channel = null;
			for( Study s : studies ) {
				if( channel != null ) {
					channel.socket().shutdownOutput();
					SocketHelper.checkSuccess(LOG, channel);
					channel.close();
				}
				
				ImageHeader header = new ImageHeader();
				header.setScope(ismd.getImageKeyScope(s.getStudyUID()));
				header.setArchiveTally(s.getArchiveTallyFormatted());
				header.setCompression(ismd.getCompression());
				header.setStudyUID(s.getStudyUID());
				header.setImageKey(imageKey);
				
				// The header length is the sum of the instance files' recorded sizes rather than
				// the zip's size, so associated data is not counted.
				long studySize = getStudySize(s);
				
				LOG.debug("Uncompressed size: " + studySize);
				header.setFileLength(studySize);
				
				ZipChannelSender zipsend = new ZipChannelSender(header, address, port);
				zipsend.open();
				channel = zipsend.getChannel();
				
				// Entries are named patientID/studyUID/seriesUID/sopUID with the platform
				// separator. Associated data sits under the level it is linked to.
				String studyvp = s.getPatient().getPatID() + File.separator + s.getStudyUID();
			
				List<AssociatedData> adata = s.getAssociatedData();
				AssociatedData.DataLink dataLink = AssociatedData.makeDataLink("STUDY", s.getStudyUID());
				
				
				writeAssociatedData(zipsend, studyvp, adata, dataLink);
			
			
				for( Series ser : s.getSeries() ) {
					// A failure within one series closes the connection unfinished and fails the
					// send.
					try {
						/**
						 * Send series
						 */
						String seriesvp = studyvp + File.separator + ser.getSeriesIUID();
					
						adata = ser.getAssociatedData();
						dataLink = AssociatedData.makeDataLink("SERIES", ser.getSeriesIUID());
						
						writeAssociatedData(zipsend, seriesvp, adata, dataLink);
						
						
						
						for( ImageInstance ins: ser.getImageInstances() ) {
							/**
							 * Send instance
							 */
							String instvp = seriesvp + File.separator +  ins.getSopIUID();
							
							 adata = ins.getAssociatedData();
							 dataLink = AssociatedData.makeDataLink("INSTANCE", ins.getSopIUID());
							
							writeAssociatedData(zipsend, instvp, adata, dataLink);
							
							
							// The image entry is named by the instance's own virtual path, while
							// its associated data entries lie below that path.
							File instance = new File(ins.getFilePath());
							
							zipsend.addZipEntry(instance, instvp);
							
						}
					} catch (Exception e) {
						LOG.error("problem adding zip entry for series ", e );
						// Closing here drops the connection without half-closing it first, so no
						// reply is checked for this study.
						zipsend.close();
						throw new IOException("problem adding zip entry for series " + ser.getSeriesIUID(), e);
					}
					
				}
				
				LOG.debug("Send complete");
			}
		
		return channel;
	}
	
	
	
	public static SocketChannel sendCollection(String address, int port, ImageCollection coll) throws IOException {
			LOG.debug("Sending collections");
				
				int ctr= 0;
				LOG.debug("Sending coll: " + coll.toXML());
				
				/**
				 * Create collection metadata
				 */
				String adatafilename = "imageCollection" + coll.getId() + System.currentTimeMillis(); 
				File metaDataFile = File.createTempFile(adatafilename, 
						"-collection.xml", new File(".")	);
				FileWriter fw = new FileWriter(metaDataFile);
				fw.write(coll.toXML());

				fw.close();
				
				ImageHeader header = new ImageHeader();
				header.setScope(ImageServerFindDescription.Scope.COLLECTION);
				header.setArchiveTally("n/a");
				header.setStudyUID(coll.getName());
				header.setImageKey(coll.getName());
				
				header.setCompression(ImageServerMoveDescription.Compression.ZIP);
				
				long collSize = getCollectionSize(coll);
				
				// The header size adds the metadata file to the images' recorded sizes; associated
				// data files are not counted.
				collSize += metaDataFile.length();
				
				LOG.debug("Uncompressed size: " + collSize);
				header.setFileLength(collSize);
				
				ZipChannelSender zipsend = new ZipChannelSender(header, address, port);
				zipsend.open();
				
				String virtualPath = adatafilename + File.separator + adatafilename + "-collection.xml";
				
				zipsend.addZipEntry(metaDataFile, virtualPath);
				
				
				writeCollectionImages(coll, adatafilename, zipsend, ctr);
				return zipsend.getChannel();
	}
	
	/**
	 * ctr is passed by value and numbers this collection's images: two images starting at 0 get
	 * suffixes 0 and 1. Every child then starts from 2, so siblings can repeat suffixes under
	 * their own folders. Each child folder is nested inside its parent's imageCollection<id>
	 * folder.
	 */
	public static void writeCollectionImages(ImageCollection coll, String vpath, ZipChannelSender zipsend, int ctr) throws IOException {
		/**
		 * Dump images
		 */
		String virtualPath = vpath + File.separator + "imageCollection" + coll.getId(); 
		
		for( ImageInstance ins : coll.getImages() ) {
			String instvp = virtualPath + File.separator +  ins.getSopIUID() + ctr++;
			List<AssociatedData> adata = ins.getAssociatedData();
			 AssociatedData.DataLink dataLink = AssociatedData.makeDataLink("INSTANCE", ins.getSopIUID());
			writeAssociatedData(zipsend, instvp, adata, dataLink);		
			
			File instance = new File(ins.getFilePath());
			
			zipsend.addZipEntry(instance, instvp);
		}

		/**
		 * Write children
		 */
		
		if (coll.getChildren() != null && coll.getChildren().size() > 0) {
			for( ImageCollection collkid : coll.getChildren() ) {
				writeCollectionImages(collkid, virtualPath, zipsend, ctr);
			}
			
		}
		
	}
	
	
	/**
	 * Recursively adds the recorded image sizes of the collection and all its descendants. A null
	 * image list or a null size counts as zero.
	 */
	private static long getCollectionSize(ImageCollection coll) {
		long size = 0;
		if( coll.getImages() != null )
			for( ImageInstance ins : coll.getImages() ) {
				size += (ins.getSize() == null ? 0 : ins.getSize());
			}
		
		if (coll.getChildren() != null && coll.getChildren().size() > 0) {
			for( ImageCollection collkid : coll.getChildren() ) {
				size += getCollectionSize(collkid);
			}
		}
		
		return size;
	}
	
	
	private static void writeAssociatedData(ZipChannelSender zipsend, String virtualPath, 
			List<AssociatedData> adata,
			AssociatedData.DataLink dataLink) throws IOException {
		
		// For each item, a temp XML file wraps the item's XML in the data link's begin and end
		// markup and is sent as associatedData<id>-adata.xml. The data file at its URI follows as
		// associatedData<id>.data only if it exists on disk.
		if( adata != null && adata.size() > 0 )  {
			for(AssociatedData a : adata ) {
				/**
				 * Create attachment
				 */
				String adatafilename = "associatedData" + a.getId(); 
				File metaDataFile = File.createTempFile(adatafilename, 
						"-adata.xml", new File(".")	);
	           FileWriter fw = new FileWriter(metaDataFile);
	           fw.write(dataLink.writeBeginXML());
	           fw.write(a.toXML());
	           fw.write(dataLink.writeEndXML());
	           fw.close();
	          
	           String metadatavp = virtualPath + File.separator + adatafilename + "-adata.xml";
				
				
	           zipsend.addZipEntry(metaDataFile, metadatavp);
	           				
	           File data = new File(a.getDataURI());
										
	           String datavp = virtualPath + File.separator + adatafilename + ".data";
	           if( data.exists() )
	        	   zipsend.addZipEntry(data, datavp);
	           else
	        	   LOG.debug("Additional data item does not exist: " + data.getAbsolutePath());
							
			}
				
		} else {
			
			LOG.debug("No assoc data found");
		}
		
	}
	
	
	/**
	 * Null sizes are skipped, so instances without a recorded size add nothing to the header's
	 * file length.
	 */
	private static long getStudySize(Study s) {
		long size = 0;
		
		for( Series ser : s.getSeries() ) {
			LOG.debug("Sending series: " + ser);
			for( ImageInstance in : ser.getImageInstances() ) {
				if( in.getSize() != null ) 
					size += in.getSize();
				
			}
		}
		
		
		return size;
	}
	
}

/*
 * Copies images from a source node into the target node's local base directory. move checks the
 * target directory first, queries the source at instance scope and gathers one path per study or
 * per instance. It copies each path to a location built from optional move parameters and
 * header-path defaults. Every target is checked against the canonical base before anything is
 * created. A RuntimeException at any step stops the copy, stores its message for getErrorMessage
 * and yields "ERR"; otherwise "SUC".
 */
package imageserver.impl.archive;

import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Series;
import imageserver.model.Study;
import imageserver.router.ImageServerMove;
import imageserver.util.ArchiveResultsUtil;
import imageserver.util.FileCopyUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FilesystemCMove extends ImageServerMove {
	
	/**
	 * These are the defaults when the move description omits the header path, file name or
	 * extension. They are handed to FileCopyUtils, which builds each image's location from them.
	 */
	private static final String DEFAULT_HEADER_FILE_NAME = "sopinstuid";
	private static final String DEFAULT_HEADER_PATH = "patientid/studyinstuid/seriesinstuid";
	private static final String DEFAULT_HEADER_FILE_EXT = ".dcm";
	// optional move parameters
	public final static String FILE_PATH_PARAM = "filePath";
	public final static String TARGET_PATH_PARAM = "targetPath";
	public final static String HEADER_PATH_PARAM = "headerPath";
	public final static String HEADER_FILE_NAME = "headerFileName";
	public final static String HEADER_FILE_EXTENSION = "headerFileExtension";
	
	private Logger LOG = Logger.getLogger(CMove.class);
	private String errmsg;
	/**
	 * Looks up the requested images on the source node and copies the files into the target node's base directory
	 */
	@Override
	public String move(ImageServerMoveDescription ismd, 
			ImageServerNodeDescription fromNode, 
			ImageServerNodeDescription toNode )
	{
		String toBasePath = toNode.getURL();
		File toDir = new File(toBasePath);
		if( ! toDir.exists() || ! toDir.isDirectory() )
		{
			return fail("To Node base path does not exist or is not a directory: " + toDir.getAbsolutePath());
		} 
		
		
		try {
			ImageServerFindDescription fd = new ImageServerFindDescription(null);
			fd.setNodeDescription(fromNode);
			fd.getRequestedUIDs().addAll(ismd.getTargetImages());
			fd.setResultScope(ImageServerFindDescription.Scope.INSTANCE);
			
			String results =  ArchiveHelper.find( fd, fromNode, LOG);
		
			List<Study> studies = ArchiveResultsUtil.getStudies(results);
			
			List<String> filepaths = new ArrayList<String>();
			
			 for( Study s : studies ) {
				 	// A study-level path, when set and not the text "null", replaces all of that
				 	// study's instance paths.
				 	if (s.getFilePath() != null && ! s.getFilePath().equals("") && ! s.getFilePath().equalsIgnoreCase("null")) {
				 		filepaths.add(s.getFilePath());
				 	} else {
				 		for( Series ser : s.getSeries() ) {
							for( ImageInstance ins: ser.getImageInstances() ) {
								filepaths.add(ins.getFilePath());
							}
				 		}
				 	}
							
			 }
			 
			 
			for(String filePath : filepaths ) {
				LOG.debug("Moving path: " + filePath);	
				
				LOG.debug("From location : " + filePath + " to base path: " + toBasePath);
					
				
				File fromFile = new File(filePath);
		            if (! fromFile.exists())
		            {
		            	throw new RuntimeException("Source file or directory does not exist: " + fromFile.getAbsolutePath());
		            }
	
		            
		             boolean flatten = false;
		            String explicitPath = ismd.getParameter(TARGET_PATH_PARAM);
		            String headerPath = ismd.getParameter(HEADER_PATH_PARAM);
		            String headerFileName = ismd.getParameter(HEADER_FILE_NAME);
		            String headerFileExt = ismd.getParameter(HEADER_FILE_EXTENSION);
		            
		            if( headerPath == null )
		            	headerPath = DEFAULT_HEADER_PATH;
		            if( headerFileName == null)
		            	headerFileName = DEFAULT_HEADER_FILE_NAME;
		            if( headerFileExt == null)
		            	headerFileExt = DEFAULT_HEADER_FILE_EXT;
		            
		            // Take targetPath "a/b". A source directory d turns it into a/b/d, so toFile
		            // is base/a/b/d and parent is base/a/b, and flattening puts the copy into
		            // base/a/b. A single file gives toFile base/a/b and parent base/a, so it lands
		            // in base/a.
		            if (explicitPath != null) {
		            	/**
		            	 * Use specified path
		            	 */
		            	if( fromFile.isDirectory() )
		            		explicitPath = explicitPath + File.separator + fromFile.getName();
		            	
		            	flatten = true;
		            	LOG.debug("Explicit path provided: " + explicitPath);
		            } else if( headerPath != null ) {
		            	flatten = true;	
		            	explicitPath = ".";
		            }
		            
		            File toFile = new File(toDir, explicitPath);
		            File parent = toFile.getParentFile();
		            
		            if (flatten) {
		            		toFile = parent;
		            }
		            
		            // Both paths are compared after canonicalisation, so a targetPath using ".."
		            // to leave the base is rejected before any directory is made.
		            if (! isWithin(toDir, toFile) || ! isWithin(toDir, parent)) {
		            	throw new RuntimeException("Target path is outside the base path: " + explicitPath);
		            }
		        
		            if (! parent.exists())
		            {
		                parent.mkdirs();
		                if (! parent.exists()) {
		                	throw new RuntimeException("Unable to create parent directory " + parent.getPath());
		                }
		            }
		            try
		            {
		                if (fromFile.isDirectory())
		                {
			                FileCopyUtils.copyDirs (fromFile, toFile, flatten, headerPath, headerFileName, headerFileExt);
		                }
		                else
		                {
			                // a single image goes to its header path, as copyDirs places each image
			                String newpath = FileCopyUtils.buildHeaderPath(headerPath + "/" + headerFileName, fromFile);
			                // If buildHeaderPath gives null, the file keeps its own name with
			                // nothing appended. Otherwise headerFileExt (default ".dcm") is added
			                // to the last element of the header path.
			                File target = new File(toFile, newpath == null ? fromFile.getName() : newpath);
			                target = new File(target.getParentFile(), target.getName() + (newpath == null ? "" : headerFileExt));
			                // The header path is built from the source file itself, so the final
			                // target is checked against the base as well.
			                if (! isWithin(toDir, target))
			                	throw new RuntimeException("Target path is outside the base path: " + newpath);
			                target.getParentFile().mkdirs();
			                FileCopyUtils.copyFile (fromFile, target);	
		                }
		            }
		            catch (IOException ioe)
		            {	 
		            		// The IOException is rewrapped as a RuntimeException so the outer
		            		// catch reports it through fail like the other errors.
		            		LOG.error("IOException during copy:", ioe);
		            		throw new RuntimeException("Failed during copy: " + ioe.getMessage());
		            }
	

			}

			 
		} catch (RuntimeException re) {
			 	return fail(re.getMessage());
		}
		 	
		return "SUC";	
	}
	

	private String fail(String msg) {
		LOG.error(msg);
		errmsg = msg;
		return "ERR";
	}
	
	/**
	 * Compares canonical paths and accepts only equality or a prefix of the base plus a separator.
	 * This way /data/base2 does not count as inside /data/base. If canonicalisation fails, the
	 * path counts as outside.
	 */
	private static boolean isWithin(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.equals(b) || p.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public String getErrorMessage() {
		return errmsg;
	}

}

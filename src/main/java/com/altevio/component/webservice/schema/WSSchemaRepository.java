package com.altevio.component.webservice.schema;

import com.altevio.component.webservice.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.extensions.schema.Schema;

import org.eclipse.xsd.XSDConcreteComponent;
import org.w3c.dom.Element;

/**
 * The constructors are private; a WSSchemaRepository is obtained through the
 * static <code>getWSSchemaRepository</code> methods.  These methods retrieve
 * existing repositories identified by location so as to avoid creating multiple instances.
 * 
 * @see WSSchemaException
 * @see WSSchemaRepositoryException
 * @see WSRequestSchema
 * @see WSResponseSchema
 */
public class WSSchemaRepository {

	/**
	 * Creates and returns an instance of <code>WSSchemaRepository</code> which will
	 * reside in the given location.  If a <code>WSSchemaRepository</code> is already
	 * set at the given location, then that repository is returned instead.
	 * @param location An absolute path String.  This MUST be a valid, available 
	 * location, otherwise a <code>WSSchemaRepositoryException</code> will be thrown.
	 * @return A WSSchemaRepository instance.
	 * @throws WSSchemaRepositoryException Location was not valid.
	 */
	public static WSSchemaRepository getWSSchemaRepository(String location) throws WSSchemaRepositoryException {
		// The File overload keys repositories by absolute path, so "dir" and its absolute path find
		// the same entry. For a null location, new File(null) throws NullPointerException before
		// validate runs, and nothing is put into the map.
		return getWSSchemaRepository(new File(location));
	}
	
	/**
	 * Creates and returns an instance of <code>WSSchemaRepository</code> which will
	 * reside in the given location.  If a <code>WSSchemaRepository</code> is already
	 * set at the given location, then that repository is returned instead.
	 * @param dir A <code>File</code> instance that indicates the location.  This MUST 
	 * represent a valid, available location, otherwise a <code>WSSchemaRepositoryException</code> 
	 * will be thrown.
	 * @return A WSSchemaRepository instance.
	 * @throws WSSchemaRepositoryException Location was not valid.
	 */
	public static WSSchemaRepository getWSSchemaRepository(File dir) throws WSSchemaRepositoryException {
		WSSchemaRepository repos = null;
		// For a null dir, the constructor throws WSSchemaRepositoryException from validate, so the
		// getAbsolutePath call below is never reached.
		if(dir != null && reposMap.containsKey(dir.getAbsolutePath())) {
			repos = (WSSchemaRepository)reposMap.get(dir.getAbsolutePath());
		}
		else {
			repos = new WSSchemaRepository(dir);
			// reposMap is a plain HashMap with no synchronization. Concurrent first calls for the
			// same location can each construct and stage a repository.
			reposMap.put(dir.getAbsolutePath(), repos);
		}
		return repos;
	}
	
	private WSSchemaRepository(File dir) throws WSSchemaRepositoryException {
		// Validation may create the directory. It must run before staging because copy writes
		// files under reposLoc.
		validate(dir);
		repos = dir;
		reposLoc = dir.getAbsolutePath();		
		// The base schemas are copied with overwrite off, so files already in the repository are
		// left as they are.
		stageInvokerBaseSchemas();
	}
	

	/**
	 * Copies data from the source input stream to the named target file.
	 * If the target file exists and <code>overwriteExisting</code> is <code>false</code>, 
	 * then nothing is done.  If the target file doesn't exist or <code>overwriteExisting</code> 
	 * is <code>true</code>, then the target file is written.
	 * @param stream The source instance containin the data that needs to be copied.
	 * @param name The target file name. This MUST be just a simple file name without 
	 * any location information.
	 * @param overwriteExisting Instructs this method on whether it should overwrite
	 * an existing file.
	 * @throws WSSchemaRepositoryException Thrown for nulls or I/O issues.
	 */
	public void copy(InputStream stream, String name, boolean overwriteExisting) throws WSSchemaRepositoryException {
		try {
			if(stream == null || name == null) {
				// This NullPointerException is thrown inside the try block, so the catch below
				// turns it into a WSSchemaRepositoryException.
				throw new NullPointerException("Neither InputStream nor target file name can be null");
			}
			// The name is appended to the repository path without any checks. A name containing
			// separators or ".." resolves outside the simple-name form the javadoc requires.
			File target = new File(reposLoc + File.separator + name);
			if(target.exists() && !overwriteExisting) {
				return;
			}
			FileOutputStream fos = new FileOutputStream(target);
			try {
				int bytesRead;
				// A read that returns 0 or -1 ends the copy.
				byte[] buf = new byte[20000];
				while((bytesRead = stream.read(buf)) > 0) {
					fos.write(buf, 0, bytesRead);
				}
				fos.flush();
			}
			finally {
				// The stream passed in is neither closed here nor reset.
				fos.close();
			}
		}
		catch(Exception exc) {
			String msg = exc.getMessage();
			throw new WSSchemaRepositoryException(
				"Failed to copy source stream into " + name + " with reason:  " +
				(msg != null ? msg : 
					("A " + exc.getClass().getName() + " was" +
					"thrown while attempting to copy content.")),
				exc);
		
		}
	}
	
	/**
	 * Copies XML data from the source <code>Element</code> to the named target file. 
	 * If the target file exists and <code>overwriteExisting</code> is <code>false</code>, 
	 * then nothing is done.  If the target file doesn't exist or <code>overwriteExisting</code> 
	 * is <code>true</code>, then the target file is written.
	 * @param elem The <code>Element</code> instance to be copied.
	 * @param name The target file name. This MUST be just a simple file name without 
	 * any location information.
	 * @param overwriteExisting Instructs this method on whether it should overwrite
	 * an existing file.
	 * @throws WSSchemaRepositoryException Thrown for nulls or I/O issues.
	 */
	public void copy(Element elem, String name, boolean overwriteExisting) throws WSSchemaRepositoryException {
		try {
			if(elem == null || name == null) {
				throw new NullPointerException("Neither element nor target file name can be null");
			}
			File target = new File(reposLoc + File.separator + name);
			if(target.exists() && !overwriteExisting) {
				return;
			}
			// The output stream is handed to XMLUtils.print, which closes it.
			XMLUtils.print(elem, new FileOutputStream(target));
		}
		catch(Exception exc) {
			String msg = exc.getMessage();
			throw new WSSchemaRepositoryException(
				"Failed to copy source element into " + name + " with reason:  " +
				(msg != null ? msg : 
					("A " + exc.getClass().getName() + " was" +
					"thrown while attempting to copy content.")),
				exc);
			
		}
	}
	
	/**
	 * Copies data from the source schema instance to the named target file.
	 * If the target file exists and <code>overwriteExisting</code> is <code>false</code>, 
	 * then nothing is done.  If the target file doesn't exist or <code>overwriteExisting</code> 
	 * is <code>true</code>, then the target file is written.
	 * @param schema The source instance containing the data that needs to be copied.
	 * @param name The target file name. This MUST be just a simple file name without 
	 * any location information.
	 * @param overwriteExisting Instructs this method on whether it should overwrite
	 * an existing file.
	 * @throws WSSchemaRepositoryException Thrown for nulls or I/O issues.
	 */
	public void copy(Schema schema, String name, boolean overwriteExisting) throws WSSchemaRepositoryException {
		try {
			if(schema == null || name == null) {
				throw new NullPointerException("Neither schema nor target file name can be null");
			}
			File target = new File(reposLoc + File.separator + name);
			if(target.exists() && !overwriteExisting) {
				return;
			}
			XMLUtils.print(schema, new FileOutputStream(target));
		}
		catch(Exception exc) {
			String msg = exc.getMessage();
			throw new WSSchemaRepositoryException(
				"Failed to copy source schema into " + name + " with reason:  " +
				(msg != null ? msg : 
					("A " + exc.getClass().getName() + " was" +
					"thrown while attempting to copy content.")),
				exc);
			
		}
	}
	
	/**
	 * Copies XML data from the source <code>XSDConcreteComponent</code> instance to the named 
	 * target file. 
	 * If the target file exists and <code>overwriteExisting</code> is <code>false</code>, 
	 * then nothing is done.  If the target file doesn't exist or <code>overwriteExisting</code> 
	 * is <code>true</code>, then the target file is written.
	 * @param comp The <code>XSDConcreteComponent</code> instance to be copied.
	 * @param name The target file name. This MUST be just a simple file name without 
	 * any location information.
	 * @param overwriteExisting Instructs this method on whether it should overwrite
	 * an existing file.
	 * @throws WSSchemaRepositoryException Thrown for nulls or I/O issues.
	 */
	public void copy(XSDConcreteComponent comp, String name, boolean overwriteExisting) throws WSSchemaRepositoryException {
		try {
			if(comp == null || name == null) {
				throw new NullPointerException("Neither schema model nor target file name can be null");
			}
			File target = new File(reposLoc + File.separator + name);
			if(target.exists() && !overwriteExisting) {
				return;
			}
			XMLUtils.print(comp, new FileOutputStream(target));
		}
		catch(Exception exc) {
			String msg = exc.getMessage();
			throw new WSSchemaRepositoryException(
				"Failed to copy schema model into " + name + " with reason:  " +
				(msg != null ? msg : 
					("A " + exc.getClass().getName() + " was" +
					"thrown while attempting to copy content.")),
				exc);
			
		}
	}
	
	/**
	 * Copies data from the source <code>WSSchema</code> instance to the named 
	 * target file. 
	 * If the target file exists and <code>overwriteExisting</code> is <code>false</code>, 
	 * then nothing is done.  If the target file doesn't exist or <code>overwriteExisting</code> 
	 * is <code>true</code>, then the target file is written.
	 * @param wsSchema The <code>WSSchema</code> instance to be copied.
	 * @param name The target file name. This MUST be just a simple file name without 
	 * any location information.
	 * @param overwriteExisting Instructs this method on whether it should overwrite
	 * an existing file.
	 * @throws WSSchemaRepositoryException Thrown for I/O issues.
	 */
	public void copy(WSSchema wsSchema, String name, boolean overwriteExisting) throws WSSchemaRepositoryException {
		// This null check sits outside any try block, so a raw NullPointerException reaches the
		// caller instead of a WSSchemaRepositoryException.
		if(wsSchema == null || name == null) {
			throw new NullPointerException("Neither schema model nor target file name can be null");
		}
		copy(wsSchema.getXSDSchema(), name, overwriteExisting);
	}
	
	/**
	 * Returns the string representing the absolute path for this repository.
	 */
	public String getLocationString() {
		return reposLoc;
	}

	/**
	 * Returns a <code>File</code> instance that represents the location
	 * of this repository.
	 */
	public File getLocation() {
		return repos;
	}


	/**
	 * Performs a number of validations on the given location to ensure that it will
	 * satisfy the needs of this component.  It may create the directory if it doesn't
	 * exist.  If unsuccessful in any validation step, a WSSchemaRepositoryException will
	 * be thrown.
	 */
	private void validate(File dir) throws WSSchemaRepositoryException {
		if(dir == null) {
			throw new WSSchemaRepositoryException(
				"Repository directory name cannot be null", new NullPointerException());
		}
		if(!dir.exists()) {
			try {
				// mkdirs reports failure by returning false rather than by throwing, so a failed
				// creation is caught by the isDirectory check below.
				dir.mkdirs();
			}
			catch(Exception exc) {
				throw new WSSchemaRepositoryException(
					"Repository location doesn't exist.  A " + exc.getClass().getName() + " was" +
					"thrown while attempting to create it.", exc);
			}
		}
		// This also rejects a path that exists as a regular file.
		if(!dir.isDirectory()) {
			throw new WSSchemaRepositoryException("Repository location must be a directory");
		}
	}
	
	/**
	 * Copies the invoker metaschema files found in this package on the classpath
	 * into the repository, leaving already existing copies in place.
	 */
	private void stageInvokerBaseSchemas() throws WSSchemaRepositoryException {
		try {
			Class clazz = getClass();
			ClassLoader loader = clazz.getClassLoader();
			String srcLoc = clazz.getPackage().getName().replace('.', '/');
			String[] schemas = new String[]{
				"invokerBase.xsd",
				"invokerRequest.xsd",
				"invokerResponse.xsd",
			};
			InputStream schStream = null;
			for(int i = 0; i < schemas.length; i++) {
				// Each stream is opened here and closed after the copy.
				schStream = loader.getResourceAsStream(srcLoc + '/' + schemas[i]);
				if(schStream == null) {
					// All three schemas must be on the classpath. A missing one stops staging and
					// fails repository construction, and any files copied before it stay in the
					// directory.
					throw new FileNotFoundException("Can't find invoker metaschema " + schemas[i] + " in classpath.");
				}
				try {
					copy(schStream, schemas[i], false);
				}
				finally {
					schStream.close();
				}
			}
		}
		catch(Exception exc) {
			String msg = exc.getMessage();
			throw new WSSchemaRepositoryException(
				"Failed to stage request and response metaschemas with reason:  " +
				(msg != null ? msg : 
					("A " + exc.getClass().getName() + " was" +
					"thrown while attempting to copy files.")),
				exc);
		}
	}

	private File repos;
	private String reposLoc;
	
	/**
	 * This maps a location string to its repository and lives for as long as the class stays
	 * loaded.
	 */
	private static Map reposMap = new HashMap();
	
	public static void main(String[] args) {
		try {
			getWSSchemaRepository("e:/test/ebay/wsrepos");
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
}

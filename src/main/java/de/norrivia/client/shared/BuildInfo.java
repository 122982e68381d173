package de.norrivia.client.shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * Utility class to get version and other build information
 * <br><br>
 * Utility Klasse um build und Version Informationen zu erhalten.
 * 
 */
public final class BuildInfo {
	
    
	/** Resource of name & value pairs with build information. */
    private static final String BUILD_INFO_RESOURCE = "init/properties/build.info"; 
    
    private static final String PROP_VERSION = "version";           	/** The value of property name version */
    private static final String PROP_BUILDNUMBER = "build-number";    	/** The value of property name build-number */
    private static final String PROP_BUILDNOTE = "build-note";
    private static final String PROP_TIMESTAMP = "timestamp";       	/** The value of property name timestamp */
    
    
/**
 * 
 * Private Constructor. Instantiation not allowed at all. 
 */
    private BuildInfo() {
    }
    
    
    /**
     * Reads the resource again on every call and caches nothing, so each getter does its own
     * lookup and a missing resource fails every getter with IOException.
     */
    private static Properties loadBuildInfoProperties()
        throws IOException {
    	
        Properties prop = new Properties();
        ClassLoader cl = BuildInfo.class.getClassLoader();
        try (InputStream is = cl.getResourceAsStream( BUILD_INFO_RESOURCE )) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so the
            // null is turned into IOException to give callers one failure type to handle.
            if( is == null ){
                throw new IOException( "Resource " + BUILD_INFO_RESOURCE + " not found." );
            }
            prop.load( is );        
        }
        return prop;
        
    }

    
    /**
     * 
     * Gets the Version PROP_VERSION from property file init/properties/build.info
     * <br><br>
     * Holt die Version PROP_VERSION aus property file init/properties/build.info sofern vorhanden
     * 
     * @return Version oder null / version or null
     * @throws IOException
     */
    public static String getVersion() throws IOException
    {
        Properties prop = loadBuildInfoProperties();
        // getProperty returns null when the key is absent, so null means the file was found but
        // has no such entry.
        String version = prop.getProperty( PROP_VERSION );
        return version;
    }

    
    /**
     * 
     * Gets the BuildNumber PROP_BUILDNUMBER
     * <br><br>
     * Holt die BuildNumber PROP_BUILDNUMBER
     * 
     * @return BuildNumber oder null / BuildNumber or null
     * @throws IOException
     * @deprecated BuildInfo.getVersion() verwenden
     */
    @Deprecated
    public static String getBuildNumber() throws IOException
    {
        Properties prop = loadBuildInfoProperties();
        String buildNumber = prop.getProperty( PROP_BUILDNUMBER );
        return buildNumber;
    }

    
    /**
     * 
     * Gets the BUildNote PROP_BUILDNOTE or null
     * <br>
     * <br>Holt die BuildNote PROP_BUILDNOTE oder null
     * 
     * @return BuildNote oder null / BuildNote or null
     * @throws IOException
     * @deprecated BuildInfo.getVersion() verwenden
     */
    @Deprecated
    public static String getBuildNote() throws IOException
    {
        Properties prop = loadBuildInfoProperties();
        String buildNote = prop.getProperty( PROP_BUILDNOTE );
        return buildNote;
    }

    
    
    /**
     * 
     * Gets the Timestamp PROP_TIMESTAMP
     * <br>
     * <br>Holt den Timestamp PROP_TIMESTAMP
     * 
     * @return Timestamp oder null / Timestamp or null
     * @throws IOException
     */
    public static String getTimestamp() throws IOException
    {
        Properties prop = loadBuildInfoProperties();
        String timestamp = prop.getProperty( PROP_TIMESTAMP );
        return timestamp;
    }


    /**
     * Get the PROP_VERSION and BuildDate as one String.
     * <br><br>
     * Get the PROP_VERSION und BuildDate als einen String.
     * 
     * @return the prop version or error message
     */
    public static String getFullVersionInformation()
    {
        // Starts as null so the value is defined on every path; a file with a version but no
        // timestamp gives e.g. "1.2 null", because string concatenation prints null as "null".
        String timestamp = null;
    	String version; 
    	
    	/* 
    	 * If Exception occurs during loadBuildInfoProperties(), this exception is catched,
    	 * the method is exit here, as the prop may be null.
    	 */
    	try
    	{
            version = getVersion();
            timestamp = getTimestamp();
    	}
    	catch (IOException e)
    	{
    		// Returns a message instead of rethrowing, so this method never throws and never
    		// returns null.
    		return "Version information not available from property file: '" + BUILD_INFO_RESOURCE + "' Reason: " + e.toString();
    	}
    	
    	// Only the version decides success; a missing timestamp alone still takes the version
    	// branch.
    	if( version != null )
            return version + " " + timestamp;
    	
        return "Version information not available.";
    }
}

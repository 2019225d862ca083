/*
 * Defines the management contract that StandardMBean turns into the JMX view of
 * CustomScriptManagement. Parameterless getters become read-only attributes (AllScripts,
 * CacheSize, CacheReport), and every other method becomes an operation, which is why the
 * description and parameter-name overrides match on these names.
 */
package de.seldelia.plugins.customscript.sar;

import de.seldelia.wwt.datamodel.custom.CustomScript;

import java.io.IOException;
import java.util.List;

/**
 * MBean for managing custom scripts.
 * <p>
 * This management bean covers just the function of a pure administration
 * interface, i.e. create, list and remove custom scripts.
 * </p>
 */
public interface CustomScriptManagementMBean {

	public static final String JNDI_NAME = "de.seldelia.plugins.customscript.sar:service=CustomScriptManagement";
    
    public CustomScript getCustomScript(int scriptId);
    
    public String getCustomScriptSource(int scriptId);

    public List<CustomScript> getScriptsByEntryPointForAllUnits(String entryPoint);

    public List<CustomScript> getActiveScriptsByEntryPointForAllUnits(String entryPoint);

    public List<CustomScript> getAllScripts();

    public List<CustomScript> getScriptsByEntryPointAndUnit(String entryPoint, long unitId);

    public List<CustomScript> getActiveScriptsByEntryPointAndUnit(String entryPoint, long unitId);

    public void setEnabled(int scriptId, boolean enabled);

    public void removeCustomScript(int scriptId);

    public int createFromFileCustomScript(String entryPoint, String name, int scriptOrder, String language, String sourceFile, boolean enabled) throws IOException ;

    public int createCustomScript(CustomScript customScript);

    public void saveToFile(int scriptId, String sourceFile) throws IOException ;

    public void updateFromFile(int scriptId, String sourceFile) throws IOException;

    public void clearCache();

    public void clearGroovyCLCache();

    public int getCacheSize();

    /**
     * The three invalidateScriptCache overloads share one operation name, so JMX clients tell them
     * apart by signature.
     */
    public void invalidateScriptCache();

    public void invalidateScriptCache(String method);

    public void invalidateScriptCache(long unitId);

    public String getCacheReport();

    public List<CustomScript> getFromCache(String DS, String method);
    
    /**
     * The boxed Long admits null, unlike the primitive long taken by invalidateScriptCache(long).
     */
    public List<CustomScript> getFromCache(String DS, String method, Long unitId);
    
    public void removeFromCache(String DS, String method);

    public void removeFromCache(String DS, String method, Long unitId);

}

/*
 * Declares the operations local callers reach on the facade: reads and writes of scripts, the
 * active-list lookups that fill the shared cache, and calls that report or drop cached lists and
 * compiled Groovy classes.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import de.seldelia.wwt.datamodel.custom.CustomScript;

import java.util.List;

import javax.ejb.Local;

/**
 * Local view of the custom script facade: persistence of the scripts, the cache of the active
 * script lists and the Groovy class loader cache.
 */
@Local
public interface CustomScriptFacadeLocal {

    public CustomScript getCustomScript(int scriptId);

    public List<CustomScript> getScriptsByEntryPointForAllUnits(String entryPoint);

    /**
     * Unlike the previous method, answers from the cache, so later changes to scripts are not seen
     * until the entry is dropped.
     */
    public List<CustomScript> getActiveScriptsByEntryPointForAllUnits(String entryPoint);

    public List<CustomScript> getAllScripts();

    public List<CustomScript> getScriptsByEntryPointAndUnit(String entryPoint, long unitId);

    public List<CustomScript> getActiveScriptsByEntryPointAndUnit(String entryPoint, long unitId);

    public void removeCustomScript(int scriptId);

    public int createCustomScript(CustomScript customScript);

    public void saveCustomScript(CustomScript customScript);

    public void clearCache();

    public void clearGroovyCLCache();

    public int getCacheSize();

    public void invalidateScriptCache();

    public void invalidateScriptCache(String method);

    public void invalidateScriptCache(long unitId);

    public String getCacheReport();

    /**
     * Reads only: null on a miss, and nothing is loaded.
     */
    public List<CustomScript> getFromCache(String DS, String method);

    public List<CustomScript> getFromCache(String DS, String method, Long unitId);

    public void removeFromCache(String DS, String method);

    public void removeFromCache(String DS, String method, Long unitId);

}

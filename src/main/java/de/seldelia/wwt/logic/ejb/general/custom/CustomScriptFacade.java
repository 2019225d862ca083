/*
 * Persists CustomScript rows and answers an entry point's scripts, either straight from JPQL or,
 * for the active lists, from a static map shared by every bean instance. A miss runs the
 * enabled-only query, compiles each Groovy source into a shared GroovyClassLoader, then stores the
 * list under [DS, entry point, unit]. Creating, saving or removing a script never touches the map;
 * lists stay as loaded until a clear, invalidate or remove call drops them.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import de.seldelia.wwt.datamodel.custom.CustomScript;

import groovy.lang.GroovyClassLoader;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores the custom scripts and caches the active script lists, which the application runs, keyed
 * by data source, entry point ("method") and unit (null for all units).
 */
@Stateless
public class CustomScriptFacade implements CustomScriptFacadeLocal {

    private static final Log log = LogFactory.getLog(CustomScriptFacade.class);

    /** The data source of the persistence unit rts, as persistence.xml names it. */
    public static final String DS = "java:/rtsDS";

    /** Shared by all instances of the bean; a key is [DS, method, unitId]. */
    private static final Map<List<Object>, List<CustomScript>> scriptCache = new ConcurrentHashMap<List<Object>, List<CustomScript>>();

    /**
     * The parent is this class's loader, so compiled scripts can resolve application classes;
     * their classes stay in this loader's cache until clearGroovyCLCache, and getCacheReport
     * counts them.
     */
    private static final GroovyClassLoader groovyClassLoader = new GroovyClassLoader(CustomScriptFacade.class.getClassLoader());

    @PersistenceContext(unitName = "rts")
    EntityManager em;

    public CustomScript getCustomScript(int scriptId) {
        return em.find(CustomScript.class, scriptId);
    }

    @SuppressWarnings("unchecked")
    public List<CustomScript> getAllScripts() {
        return em.createQuery("select cs from CustomScript cs order by cs.scriptOrder").getResultList();
    }

    public List<CustomScript> getScriptsByEntryPointForAllUnits(String entryPoint) {
        return findScripts(entryPoint, null, false);
    }

    public List<CustomScript> getScriptsByEntryPointAndUnit(String entryPoint, long unitId) {
        return findScripts(entryPoint, unitId, false);
    }

    public List<CustomScript> getActiveScriptsByEntryPointForAllUnits(String entryPoint) {
        return getActiveScripts(entryPoint, null);
    }

    public List<CustomScript> getActiveScriptsByEntryPointAndUnit(String entryPoint, long unitId) {
        return getActiveScripts(entryPoint, unitId);
    }

    /**
     * The scripts of the entry point for all units, and with a unit also those of that unit.
     */
    @SuppressWarnings("unchecked")
    private List<CustomScript> findScripts(String entryPoint, Long unitId, boolean activeOnly) {
        // Example: entry point "select", unit 7 and activeOnly give "... where cs.entryPoint =
        // :entryPoint and (cs.unitId is null or cs.unitId = :unitId) and cs.enabled = true order
        // by cs.scriptOrder", so unit 8's rows never match.
        Query query = em.createQuery("select cs from CustomScript cs where cs.entryPoint = :entryPoint and "
                + (unitId == null ? "cs.unitId is null" : "(cs.unitId is null or cs.unitId = :unitId)")
                + (activeOnly ? " and cs.enabled = true" : "") + " order by cs.scriptOrder");
        query.setParameter("entryPoint", entryPoint);
        // The :unitId parameter exists only in the unit variant of the text; binding a name the
        // query lacks would throw.
        if (unitId != null) {
            query.setParameter("unitId", unitId);
        }
        return query.getResultList();
    }

    /**
     * Answers from the cache; on a miss loads the list, compiles its Groovy scripts into the class
     * loader cache and caches the list.
     */
    private List<CustomScript> getActiveScripts(String entryPoint, Long unitId) {
        List<Object> key = cacheKey(DS, entryPoint, unitId);
        List<CustomScript> scripts = scriptCache.get(key);
        // The check and the put are separate steps, so two calls that miss together both load and
        // compile, and the later put replaces the earlier list.
        if (scripts == null) {
            scripts = findScripts(entryPoint, unitId, true);
            for (CustomScript cs : scripts) {
                if ("groovy".equalsIgnoreCase(cs.getLanguage())) {
                    // Decodes with the platform default charset and drops the returned class; a
                    // syntax error throws here, before the put, so nothing is cached.
                    groovyClassLoader.parseClass(new String(cs.getSource()));
                }
            }
            scriptCache.put(key, scripts);
            log.debug("cached " + scripts.size() + " scripts under " + key);
        }
        return scripts;
    }

    /**
     * Arrays.asList lists compare and hash element by element, nulls included, so a key built
     * later with the same DS, method and unit finds the entry; a Long 5 and a null unit are
     * different keys.
     */
    private static List<Object> cacheKey(String DS, String method, Long unitId) {
        return Arrays.asList(new Object[] { DS, method, unitId });
    }

    /**
     * The cache is untouched, so a new enabled script is missing from cached active lists until
     * they are dropped.
     */
    public int createCustomScript(CustomScript customScript) {
        em.persist(customScript);
        return customScript.getId();
    }

    public void saveCustomScript(CustomScript customScript) {
        em.merge(customScript);
    }

    public void removeCustomScript(int scriptId) {
        em.remove(em.find(CustomScript.class, scriptId));
    }

    public void clearCache() {
        scriptCache.clear();
    }

    public void clearGroovyCLCache() {
        groovyClassLoader.clearCache();
    }

    public int getCacheSize() {
        return scriptCache.size();
    }

    public void invalidateScriptCache() {
        invalidate(0, DS);
    }

    public void invalidateScriptCache(String method) {
        invalidate(1, method);
    }

    public void invalidateScriptCache(long unitId) {
        // Boxed so equals matches the Long in the keys; all-unit entries hold null at part 2 and
        // never match.
        invalidate(2, Long.valueOf(unitId));
    }

    /**
     * Drops the entries of this facade's DS whose key holds the value at the given part.
     */
    private void invalidate(int part, Object value) {
        for (Iterator<List<Object>> it = scriptCache.keySet().iterator(); it.hasNext();) {
            List<Object> key = it.next();
            // Example: invalidate(2, 5L) drops [DS, "drop2", 5] and keeps [DS, "drop2", null].
            if (DS.equals(key.get(0)) && value.equals(key.get(part))) {
                it.remove();
            }
        }
    }

    public String getCacheReport() {
        StringBuffer report = new StringBuffer();
        for (Map.Entry<List<Object>, List<CustomScript>> entry : scriptCache.entrySet()) {
            List<Object> key = entry.getKey();
            // One line per entry, e.g. "java:/rtsDS / cache / unit 5: 2 scripts a b".
            report.append(key.get(0)).append(" / ").append(key.get(1)).append(" / ")
                    .append(key.get(2) == null ? "all units" : "unit " + key.get(2))
                    .append(": ").append(entry.getValue().size()).append(" scripts");
            for (CustomScript cs : entry.getValue()) {
                report.append(' ').append(cs.getName());
            }
            report.append('\n');
        }
        report.append("Groovy class loader cache: ").append(groovyClassLoader.getLoadedClasses().length).append(" classes\n");
        return report.toString();
    }

    /**
     * Only reads: null on a miss, and nothing is loaded; this overload addresses the all-unit
     * entry.
     */
    public List<CustomScript> getFromCache(String DS, String method) {
        return scriptCache.get(cacheKey(DS, method, null));
    }

    public List<CustomScript> getFromCache(String DS, String method, Long unitId) {
        return scriptCache.get(cacheKey(DS, method, unitId));
    }

    public void removeFromCache(String DS, String method) {
        scriptCache.remove(cacheKey(DS, method, null));
    }

    public void removeFromCache(String DS, String method, Long unitId) {
        scriptCache.remove(cacheKey(DS, method, unitId));
    }

}

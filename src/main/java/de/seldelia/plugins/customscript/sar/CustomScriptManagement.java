/*
 * Exposes custom script administration and script-cache control as a JMX service, and hands each
 * operation to a CustomScriptFacadeLocal found through JNDI. getFacade resolves that facade on the
 * first call and keeps it, so the lookup happens on the first management call and not when the
 * bean is built. The file-based methods do the only local work: they move a script's source bytes
 * between the server's filesystem and the stored script. setEnabled and updateFromFile load the
 * script, change one field and save it back.
 */
package de.seldelia.plugins.customscript.sar;

import de.seldelia.wwt.datamodel.custom.CustomScript;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.management.NotCompliantMBeanException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.annotation.ejb.Management;
import org.jboss.annotation.ejb.Service;

/**
 * MBean for managing custom scripts.
 * <p>
 * This management bean covers just the function of a pure administration
 * interface, i.e. create, list and remove custom scripts.
 * </p>
 */
@Service(objectName = CustomScriptManagementMBean.JNDI_NAME)
@Management(CustomScriptManagementMBean.class)
public class CustomScriptManagement extends CustomScriptManagementMBeanJavadoc implements CustomScriptManagementMBean {

    private static final Log log = LogFactory.getLog(CustomScriptManagement.class);

    /**
     * Cached facade reference; it is null until getFacade succeeds and is then reused for every
     * later call.
     */
    CustomScriptFacadeLocal customScriptFacade;
   
    /**
     * A failed lookup surfaces as an unchecked IllegalStateException, so any management call can
     * fail with it while naming is unavailable.
     */
    private CustomScriptFacadeLocal getFacade() {
        if (customScriptFacade == null) {
            try {
                 InitialContext ctx = new InitialContext();
                 customScriptFacade = (CustomScriptFacadeLocal) ctx.lookup("rts/CustomScriptFacade/local");
                 return customScriptFacade;
            } catch (NamingException ex) {
                // The field stays null on failure, so the next call retries the lookup. The naming
                // error is handed on to the caller.
                log.error("runs into", ex);
                 throw new IllegalStateException(ex);
            }
        }
        return customScriptFacade;
    }
    
    /**
     * Passing the interface to StandardMBean makes JMX derive attributes and operations from
     * CustomScriptManagementMBean, and it throws NotCompliantMBeanException if this class does not
     * implement it; the superclass supplies the descriptions.
     */
    public CustomScriptManagement() throws NotCompliantMBeanException {
        super(CustomScriptManagementMBean.class);
    }

    public CustomScript getCustomScript(int scriptId) {
		return getFacade().getCustomScript(scriptId);
    }

    public String getCustomScriptSource(int scriptId) {
        CustomScript cs = getCustomScript(scriptId);
        // The source is stored as bytes, and new String decodes them with the platform default
        // charset, so non-ASCII text reads correctly only if it was stored in that charset.
        return new String(cs.getSource());
    }

    public List<CustomScript> getScriptsByEntryPointForAllUnits(String entryPoint) {
       return getFacade().getScriptsByEntryPointForAllUnits(entryPoint);
    }

    public List<CustomScript> getActiveScriptsByEntryPointForAllUnits(String entryPoint) {
        return getFacade().getActiveScriptsByEntryPointForAllUnits(entryPoint);
    }

    public List<CustomScript> getAllScripts() {
        return getFacade().getAllScripts();
    }

    public List<CustomScript> getScriptsByEntryPointAndUnit(String entryPoint, long unitId) {
        return getFacade().getScriptsByEntryPointAndUnit(entryPoint, unitId);
    }

    public List<CustomScript> getActiveScriptsByEntryPointAndUnit(String entryPoint, long unitId) {
       return getFacade().getActiveScriptsByEntryPointAndUnit(entryPoint, unitId);
    }

    public void setEnabled(int scriptId, boolean enabled) {
        // The whole script is loaded and saved back, and only the enabled flag differs from what
        // was read.
        CustomScript cs = getCustomScript(scriptId);
        cs.setEnabled(enabled);
        getFacade().saveCustomScript(cs);
    }

    public void removeCustomScript(int scriptId) {
		getFacade().removeCustomScript(scriptId);
    }

    public int createFromFileCustomScript(String entryPoint, String name, int scriptOrder, String language, String sourceFile, boolean enabled) throws IOException {
        CustomScript customScript = new CustomScript();

        customScript.setEntryPoint(entryPoint);
        customScript.setName(name);
        customScript.setScriptOrder(scriptOrder);
        customScript.setLanguage(language);
        customScript.setEnabled(enabled);
        // The file is read fully into memory before the facade is called, so a missing or
        // unreadable file throws IOException and nothing is created.
        customScript.setSource(FileUtils.readFileToByteArray(new File(sourceFile)));

        return getFacade().createCustomScript(customScript);
    }

    public void saveToFile(int scriptId, String sourceFile) throws IOException {
        CustomScript cs = getCustomScript(scriptId);

        // Writes the stored bytes unchanged and replaces any existing file; commons-io creates
        // missing parent directories.
        FileUtils.writeByteArrayToFile(new File(sourceFile), cs.getSource());
    }

    public void updateFromFile(int scriptId, String sourceFile) throws IOException {
        CustomScript cs = getCustomScript(scriptId);

        // Only the source is replaced; name, order, language and enabled state are saved back as
        // loaded.
        cs.setSource(FileUtils.readFileToByteArray(new File(sourceFile)));
        getFacade().saveCustomScript(cs);
    }

	public int createCustomScript(CustomScript customScript) {
		return getFacade().createCustomScript(customScript);
    }
    
    /**
     * The cache operations from here on pass straight through to the facade and keep no local
     * state.
     */
    public void clearCache() {
        getFacade().clearCache();
    }

    public void clearGroovyCLCache() {
        getFacade().clearGroovyCLCache();
    }

    public int getCacheSize() {
        return getFacade().getCacheSize();
    }

    public void invalidateScriptCache() {
        getFacade().invalidateScriptCache();
    }

    public void invalidateScriptCache(String methodName) {
        getFacade().invalidateScriptCache(methodName);
    }

    public void invalidateScriptCache(long unitId) {
        getFacade().invalidateScriptCache(unitId);
    }

    public String getCacheReport() {
        return getFacade().getCacheReport();
    }

    public List<CustomScript> getFromCache(String DS, String method) {
        return getFacade().getFromCache(DS, method);
    }
    
    public List<CustomScript> getFromCache(String DS, String method, Long unitId) {
        return getFacade().getFromCache(DS, method, unitId);
    }
    
    public void removeFromCache(String DS, String method) {
        getFacade().removeFromCache(DS, method);
    }

    public void removeFromCache(String DS, String method, Long unitId) {
        getFacade().removeFromCache(DS, method, unitId);
    }

}

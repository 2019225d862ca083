/*
 * Checks the script service end to end: deploy runs once, then each test calls the MBean through a
 * JMX proxy, or reads an attribute straight from the platform MBeanServer, and the calls reach the
 * facade and an in-memory database. All tests share that database and the facade's static cache,
 * so each uses its own entry point names and asserts with sets or contains rather than full lists.
 * The cache tests trace how active lists stay stale after writes, how each drop removes only its
 * keys and how Groovy sources fill the class loader cache.
 */
package de.seldelia.plugins.customscript.sar;

import static org.junit.Assert.*;

import de.seldelia.wwt.datamodel.custom.CustomScript;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacade;

import host.JBossStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMX;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys the service through the JBoss stand-in and drives it through the MBeanServer, as a JMX
 * client does.
 */
public class CustomScriptManagementTest {

    /**
     * Must equal the facade's key part 0, or getFromCache and removeFromCache address other keys.
     */
    private static final String DS = CustomScriptFacade.DS;

    private static MBeanServer server;

    private static ObjectName name;

    private static CustomScriptManagementMBean mbean;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void deploy() throws Exception {
        // Binds the JNDI names and registers the service on the platform MBeanServer, which is why
        // the server is fetched from ManagementFactory here.
        name = JBossStandIn.deploy();
        server = ManagementFactory.getPlatformMBeanServer();
        // Each interface call becomes an invoke or attribute access on the server by object name.
        mbean = JMX.newMBeanProxy(server, name, CustomScriptManagementMBean.class);
    }

    /**
     * Every script gets order 0, so their order among themselves is undefined; tests that care
     * about order set it explicitly. getBytes uses the platform charset.
     */
    private static int create(String entryPoint, String scriptName, String language, String source, boolean enabled, Long unitId) {
        CustomScript cs = new CustomScript();
        cs.setEntryPoint(entryPoint);
        cs.setName(scriptName);
        cs.setScriptOrder(0);
        cs.setLanguage(language);
        cs.setSource(source.getBytes());
        cs.setEnabled(enabled);
        cs.setUnitId(unitId);
        return mbean.createCustomScript(cs);
    }

    private static List<String> names(List<CustomScript> scripts) {
        List<String> names = new ArrayList<String>();
        for (CustomScript cs : scripts) {
            names.add(cs.getName());
        }
        return names;
    }

    /**
     * Parses the report's last line, "Groovy class loader cache: N classes"; the cached-list lines
     * say "scripts", so the first match is that line.
     */
    private static int groovyClasses() {
        Matcher m = Pattern.compile("(\\d+) classes").matcher(mbean.getCacheReport());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void deployRegistersServiceUnderItsObjectName() throws Exception {
        assertEquals(new ObjectName(CustomScriptManagementMBean.JNDI_NAME), name);
        assertTrue(server.isRegistered(name));
        // Reading the script back proves the call reached the database through the service.
        int id = create("deploy", "d", "groovy", "1", true, null);
        assertEquals("d", mbean.getCustomScript(id).getName());
    }

    @Test
    public void createFromFileStoresFilesAndMissingFileCreatesNothing() throws Exception {
        File a = folder.newFile("a.groovy");
        File b = folder.newFile("b.groovy");
        FileUtils.writeStringToFile(a, "println 'a'", "UTF-8");
        FileUtils.writeStringToFile(b, "println 'b'", "UTF-8");
        // Order 2 for a and 1 for b, so the ordered listing below gives b before a; b is disabled,
        // yet the plain listing includes it.
        int idA = mbean.createFromFileCustomScript("fromFile", "a", 2, "groovy", a.getPath(), true);
        int idB = mbean.createFromFileCustomScript("fromFile", "b", 1, "groovy", b.getPath(), false);
        assertEquals("println 'a'", mbean.getCustomScriptSource(idA));
        assertEquals("println 'b'", mbean.getCustomScriptSource(idB));
        assertFalse(mbean.getCustomScript(idB).isEnabled());
        assertEquals(Arrays.asList("b", "a"), names(mbean.getScriptsByEntryPointForAllUnits("fromFile")));

        // Count taken before the failing call; a missing file must throw IOException and add no
        // row.
        int count = mbean.getAllScripts().size();
        try {
            mbean.createFromFileCustomScript("fromFile", "c", 3, "groovy", new File(folder.getRoot(), "none").getPath(), true);
            fail();
        } catch (IOException expected) {
        }
        assertEquals(count, mbean.getAllScripts().size());
    }

    @Test
    public void createAndViewScripts() {
        int idA = create("view", "a", "groovy", "return 1", true, 3L);
        int idB = create("view", "b", "javascript", "1;", false, null);
        assertTrue(idA != idB);
        assertEquals(Long.valueOf(3), mbean.getCustomScript(idA).getUnitId());
        assertEquals("javascript", mbean.getCustomScript(idB).getLanguage());
        assertEquals("return 1", mbean.getCustomScriptSource(idA));
        assertEquals("1;", mbean.getCustomScriptSource(idB));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void allScriptsAttributeListsEveryScript() throws Exception {
        int idA = create("all", "a", "groovy", "1", true, null);
        int idB = create("all", "b", "groovy", "2", false, 4L);
        List<Integer> ids = new ArrayList<Integer>();
        // Read by attribute name rather than through the proxy; other tests' scripts are present
        // too, hence contains.
        for (CustomScript cs : (List<CustomScript>) server.getAttribute(name, "AllScripts")) {
            ids.add(cs.getId());
        }
        assertTrue(ids.contains(idA) && ids.contains(idB));
    }

    @Test
    public void entryPointSelectionsByUnitAndActiveOnly() {
        // Six rows: enabled and disabled unit-less ones, enabled and disabled unit 7 ones, an
        // enabled unit 8 one and one under another entry point, which no query below may return.
        create("select", "all on", "groovy", "1", true, null);
        create("select", "all off", "groovy", "2", false, null);
        create("select", "unit7 on", "groovy", "3", true, 7L);
        create("select", "unit7 off", "groovy", "4", false, 7L);
        create("select", "unit8 on", "groovy", "5", true, 8L);
        create("other", "other", "groovy", "6", true, null);

        assertEquals(set("all on", "all off"), set(mbean.getScriptsByEntryPointForAllUnits("select")));
        assertEquals(set("all on"), set(mbean.getActiveScriptsByEntryPointForAllUnits("select")));
        // For unit 7 the unit-less rows join the unit's own; unit 8's row stays out.
        assertEquals(set("all on", "all off", "unit7 on", "unit7 off"), set(mbean.getScriptsByEntryPointAndUnit("select", 7)));
        assertEquals(set("all on", "unit7 on"), set(mbean.getActiveScriptsByEntryPointAndUnit("select", 7)));
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    private static Set<String> set(List<CustomScript> scripts) {
        return new HashSet<String>(names(scripts));
    }

    @Test
    public void setEnabledIsStored() {
        int idA = create("enable", "a", "groovy", "1", true, null);
        int idB = create("enable", "b", "groovy", "2", false, null);
        mbean.setEnabled(idA, false);
        mbean.setEnabled(idB, true);
        assertFalse(mbean.getCustomScript(idA).isEnabled());
        assertTrue(mbean.getCustomScript(idB).isEnabled());
    }

    @Test
    public void removeDeletesOnlyThatScript() {
        int idA = create("remove", "a", "groovy", "1", true, null);
        int idB = create("remove", "b", "groovy", "2", true, null);
        mbean.removeCustomScript(idA);
        assertNull(mbean.getCustomScript(idA));
        assertNotNull(mbean.getCustomScript(idB));
    }

    @Test
    public void saveToFileThenUpdateFromFileKeepsBytesAndMissingFileKeepsSource() throws Exception {
        int idA = create("files", "a", "groovy", "", true, null);
        int idB = create("files", "b", "groovy", "old", true, null);
        // Script a starts empty; these bytes include 0xE4, 0 and 0xFF, which are not valid UTF-8
        // text, so only a byte-for-byte copy passes.
        byte[] bytes = new byte[] { 'x', (byte) 0xE4, 0, (byte) 0xFF, '\n' };
        File in = folder.newFile("in.bin");
        FileUtils.writeByteArrayToFile(in, bytes);
        mbean.updateFromFile(idA, in.getPath());

        // The sub folder doesn't exist yet, so saveToFile has to create it.
        File out = new File(folder.getRoot(), "sub/out.bin");
        mbean.saveToFile(idA, out.getPath());
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(out));
        mbean.updateFromFile(idB, out.getPath());
        assertArrayEquals(bytes, mbean.getCustomScript(idB).getSource());

        try {
            // A missing file throws IOException and leaves b's source as it was.
            mbean.updateFromFile(idB, new File(folder.getRoot(), "none").getPath());
            fail();
        } catch (IOException expected) {
        }
        assertArrayEquals(bytes, mbean.getCustomScript(idB).getSource());
    }

    @Test
    public void cacheHoldsActiveListsUntilDropped() {
        create("cache", "a", "groovy", "1", true, null);
        create("cache", "b", "groovy", "2", true, 5L);
        // Nothing is cached until the first active lookup.
        assertNull(mbean.getFromCache(DS, "cache"));
        mbean.getActiveScriptsByEntryPointForAllUnits("cache");
        mbean.getActiveScriptsByEntryPointAndUnit("cache", 5);
        // Created after both lists were cached, so neither cached list below includes it, even
        // when fetched through the active lookup again.
        create("cache", "c", "groovy", "3", true, null);
        assertEquals(set("a"), set(mbean.getFromCache(DS, "cache")));
        assertEquals(set("a"), set(mbean.getActiveScriptsByEntryPointForAllUnits("cache")));
        // The unit 5 list holds the unit-less a and the unit's own b.
        assertEquals(set("a", "b"), set(mbean.getFromCache(DS, "cache", 5L)));
        String report = mbean.getCacheReport();
        assertTrue(report, report.contains(DS + " / cache / all units: 1 scripts a"));
        assertTrue(report, report.contains(DS + " / cache / unit 5: 2 scripts"));
        // At least, not equal: other tests' entries stay in the static cache.
        assertTrue(mbean.getCacheSize() >= 2);
    }

    @Test
    public void eachCacheDropRemovesItsEntriesOnly() {
        create("drop1", "a", "groovy", "1", true, null);
        create("drop2", "b", "groovy", "2", true, null);
        fill();
        // Trace: removeFromCache drops only drop1's all-unit key; removing drop1 unit 5 then
        // leaves both drop2 keys; after refilling, invalidating "drop1" drops both its keys,
        // invalidating unit 5 then drops only drop2's unit key, and the no-argument form drops all
        // that remain.
        mbean.removeFromCache(DS, "drop1");
        assertCached(false, true, true, true);
        mbean.removeFromCache(DS, "drop1", 5L);
        assertCached(false, false, true, true);
        fill();
        mbean.invalidateScriptCache("drop1");
        assertCached(false, false, true, true);
        mbean.invalidateScriptCache(5L);
        assertCached(false, false, true, false);
        fill();
        mbean.invalidateScriptCache();
        assertCached(false, false, false, false);
        fill();
        // clearCache also removes entries left by other tests, so the size is exactly zero.
        mbean.clearCache();
        assertEquals(0, mbean.getCacheSize());
    }

    /**
     * Four keys: all units and unit 5 for each entry point.
     */
    private static void fill() {
        mbean.getActiveScriptsByEntryPointForAllUnits("drop1");
        mbean.getActiveScriptsByEntryPointAndUnit("drop1", 5);
        mbean.getActiveScriptsByEntryPointForAllUnits("drop2");
        mbean.getActiveScriptsByEntryPointAndUnit("drop2", 5);
    }

    private static void assertCached(boolean drop1, boolean drop1Unit5, boolean drop2, boolean drop2Unit5) {
        assertEquals(drop1, mbean.getFromCache(DS, "drop1") != null);
        assertEquals(drop1Unit5, mbean.getFromCache(DS, "drop1", 5L) != null);
        assertEquals(drop2, mbean.getFromCache(DS, "drop2") != null);
        assertEquals(drop2Unit5, mbean.getFromCache(DS, "drop2", 5L) != null);
    }

    @Test
    public void groovyScriptsAreCompiledIntoClassLoaderCache() {
        create("groovy", "a", "groovy", "return 1", true, null);
        // "Groovy" is compiled as well, since the language check ignores case; the javascript
        // source is never parsed, so its text causes no error.
        create("groovy", "b", "Groovy", "return 2", true, null);
        create("groovy", "c", "javascript", "this is no groovy", true, null);
        // Clears first so the count doesn't depend on what earlier tests compiled.
        mbean.clearGroovyCLCache();
        assertEquals(0, groovyClasses());
        mbean.getActiveScriptsByEntryPointForAllUnits("groovy");
        assertEquals(2, groovyClasses());
        mbean.clearGroovyCLCache();
        assertEquals(0, groovyClasses());

        // Fails to compile, which throws before the put, so no entry for "broken" is left.
        create("broken", "x", "groovy", "this is { no groovy", true, null);
        try {
            mbean.getActiveScriptsByEntryPointForAllUnits("broken");
            fail();
        } catch (RuntimeException expected) {
        }
        assertNull(mbean.getFromCache(DS, "broken"));
    }

    @Test
    public void mbeanInfoShowsParameterNamesAndDescriptions() throws Exception {
        for (MBeanOperationInfo op : server.getMBeanInfo(name).getOperations()) {
            if (op.getName().equals("createFromFileCustomScript")) {
                assertEquals("Create a script entry within the databse with from a given file", op.getDescription());
                // Index 4 is the fifth parameter, the source file path.
                assertEquals("sourceFile", op.getSignature()[4].getName());
                assertEquals("the scripts's source file", op.getSignature()[4].getDescription());
                return;
            }
        }
        fail();
    }
}

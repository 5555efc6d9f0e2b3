/*
 * Checks that InitCfg.main writes the configuration nodes into a ZooKeeper server started
 * in-process, using the config.ini shipped on the classpath or variants of its text. Each variant
 * is written to a temporary config.ini, and InitCfg is then loaded and run in a class loader of
 * its own, so its static state starts over for every run. The test's own ZkHelp reads the values
 * back, because every copy of ZkHelp connects to the same server. Values on the server persist
 * between tests, and each run overwrites the nodes it writes.
 */
package com.gardatia.platform.configcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InitCfgTest {

    /**
     * The twelve paths the first test expects main to fill; each one is checked only for braces at
     * both ends and for no "null" text.
     */
    private static final String[] NODES = {Constants.ZK_GLOBAL_COMP_SERVICE_PATH, Constants.ZK_CACHE_REDIS_PATH,
            Constants.ZK_COMMON_LOCK_PATH, Constants.ZK_COMMON_DB_PATH, Constants.ZK_ELASTICSEARCH_PATH,
            Constants.ZK_EMM_PATH, Constants.ZK_PUSH_PATH, Constants.ZK_RABBITMQ_PATH, Constants.ZK_SOCKETIO_PATH,
            Constants.ZK_MDMCONFIG_PATH, Constants.ZK_IOSMDMCONFIG_PATH, Constants.ZK_DEVICEREL_PATH};

    private static ZkHelp zkHelp;
    private static String shippedIni;

    @BeforeAll
    static void startServer() throws Exception {
        LocalZooKeeper.start();
        zkHelp = ZkHelp.getInstance();
        // The shipped file is read once and serves as the base text for every variant below.
        try (var in = InitCfg.class.getClassLoader().getResourceAsStream("config.ini")) {
            shippedIni = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void writesTheTwelveNodesFromTheShippedConfigIni() {
        // Runs in the test's own class loader, so it reads the shipped config.ini rather than a
        // temporary one.
        InitCfg.main(new String[0]);

        for (String node : NODES) {
            String value = zkHelp.getValue(node);
            assertTrue(value.startsWith("{") && value.endsWith("}"), node + " = " + value);
            assertFalse(value.contains("null"), node + " = " + value);
        }
        assertTrue(zkHelp.getValue(Constants.ZK_COMMON_DB_PATH).contains(
                "'db.url':'jdbc:mysql://127.0.0.1:3306/gardatia-core?useUnicode=true"));
        assertTrue(zkHelp.getValue(Constants.ZK_COMMON_LOCK_PATH).endsWith(",'realCluster':'127.0.0.1:6379'}"));
        assertTrue(zkHelp.getValue(Constants.ZK_GLOBAL_COMP_SERVICE_PATH).contains(
                "'Authorize': {'session.multi_users':'yes','session.timeout_app':'1296000000'"));
    }

    @Test
    void databaseTypeGivesItsCodeAndUrl() throws Exception {
        // Each row holds a database type, its expected numeric code and a fragment of the expected
        // db.url. For example, db2 expects code 3, the same as mysql, with a jdbc:db2 URL.
        String[][] cases = {
                {"mysql", "3", "'db.url':'jdbc:mysql://127.0.0.1:3306/gardatia-core?useUnicode=true"},
                {"oracle", "1", "'db.url':'jdbc:oracle:@127.0.0.1:3306/gardatia-core','db.username':'root'"},
                {"sqlserver", "2", "'db.url':'jdbc:sqlserver://127.0.0.1:3306;DatabaseName=gardatia-core','db.username':'root'"},
                {"db2", "3", "'db.url':'jdbc:db2://127.0.0.1:3306/gardatia-core?useUnicode=true"}};
        for (String[] type : cases) {
            // Only the exact text "rootDb.type = mysql" is replaced; if the shipped file spaces
            // that line differently, every case runs as mysql.
            Class<?> initCfg = runInitCfg(shippedIni.replace("rootDb.type = mysql", "rootDb.type = " + type[0]));

            // Reads the static field of the freshly loaded copy of InitCfg, not the one loaded by
            // the test.
            assertEquals(Integer.parseInt(type[1]), initCfg.getField("dbType").getInt(null), type[0]);
            assertEquals(type[1], System.getProperty("DbType"), type[0]);
            assertTrue(zkHelp.getValue(Constants.ZK_COMMON_DB_PATH).contains(type[2]), type[0]);
        }
    }

    @Test
    void missingAuthorizeKeysFallBack() throws Exception {
        // Removes every line starting with "session." together with its newline, so the Authorize
        // settings must come from defaults: multi_users 'no' and both timeouts '0'.
        runInitCfg(shippedIni.replaceAll("session\\..*\\n", ""));

        assertTrue(zkHelp.getValue(Constants.ZK_GLOBAL_COMP_SERVICE_PATH).endsWith(
                ",'Authorize': {'session.multi_users':'no','session.timeout_app':'0','session.timeout_web':'0'}}"));
    }

    @Test
    void aConfigIniThatFailsToLoadLeavesTheDefaults() throws Exception {
        // The section header has no closing bracket, so loading is expected to fail. The lock node
        // then holds the built-in defaults, not the cluster given here.
        runInitCfg("[Locker\nlocker.cluster = 127.0.0.1:6379\n");

        assertEquals("{'cluster':'192.168.1.244:6379','timeOut':3000,'maxActive':512,'minIdle':256,'maxWait':5000}",
                zkHelp.getValue(Constants.ZK_COMMON_LOCK_PATH));
        assertTrue(zkHelp.getValue(Constants.ZK_GLOBAL_COMP_SERVICE_PATH).contains("6379'},'Authorize': {"));
    }

    @Test
    void dbTypePropertyOverridesTheFieldAtClassLoad() throws Exception {
        // Must be set before the class is initialized below, because the field is read at class
        // load; clearing it in finally keeps it from reaching later tests.
        System.setProperty("DbType", "1");
        try {
            // Passing null gives a loader without a temporary config.ini, and true forces static
            // initialization.
            assertEquals(1, Class.forName(InitCfg.class.getName(), true, loaderWith(null)).getField("dbType").getInt(null));
        } finally {
            System.clearProperty("DbType");
        }
    }

    /** Runs InitCfg.main in a class loader of its own, which finds the given config.ini first. */
    private static Class<?> runInitCfg(String ini) throws Exception {
        URLClassLoader loader = loaderWith(ini);
        Class<?> initCfg = loader.loadClass(InitCfg.class.getName());
        initCfg.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        // The isolated loader has its own ZkHelp class and so its own singleton connection;
        // closing it releases that connection after each run.
        Object ownZkHelp = loader.loadClass(ZkHelp.class.getName()).getMethod("getInstance").invoke(null);
        ownZkHelp.getClass().getMethod("closeZk").invoke(ownZkHelp);
        return initCfg;
    }

    private static URLClassLoader loaderWith(String ini) throws Exception {
        List<URL> urls = new ArrayList<>();
        if (ini != null) {
            Path dir = Files.createTempDirectory("config");
            Files.writeString(dir.resolve("config.ini"), ini);
            urls.add(dir.toUri().toURL());
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // With the platform loader as parent, application classes are not delegated to the test's
        // loader and are loaded again from these URLs. The temporary directory comes first, so its
        // config.ini is found before the one on the classpath.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }
}

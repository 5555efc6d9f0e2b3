/*
 * Exercises the ZkHelp singleton against the shared in-process ZooKeeper server, whose address and
 * digest credential LocalZooKeeper sets before the first getInstance. Paths given without an
 * environment prefix are stored under /dev. Tests share one client and use separate paths, so
 * their nodes do not collide.
 */
package com.gardatia.platform.configcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.IZkDataListener;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZkHelpTest {

    private static ZkHelp zkHelp;

    @BeforeAll
    static void startServer() throws Exception {
        LocalZooKeeper.start();
        zkHelp = ZkHelp.getInstance();
    }

    @Test
    void clearCacheMarksTheLicenseNode() {
        ClearCache.main(new String[0]);

        // ClearCache.main is expected to set the license node for that address to "1".
        assertEquals("1", zkHelp.getValue("/gardatia/platform/license/203.0.113.52"));
    }

    @Test
    void reInitReconnectsAndReadsWhatWasWritten() {
        zkHelp.setPathData("/reinit/value", "before");

        // The node lives on the server, so after reconnecting the value written before is still
        // read back.
        zkHelp.reInit();

        assertEquals("before", zkHelp.getValue("/reinit/value"));
    }

    @Test
    void setPathDataWritesUnderTheEnvironmentPrefixWithTheAdminAcl() throws Exception {
        zkHelp.setPathData("/written/by/test", "plain");
        zkHelp.setPathData("/dev/written/prefixed", "prefixed");

        // getValue accepts a path with or without the /dev prefix.
        assertEquals("plain", zkHelp.getValue("/dev/written/by/test"));
        assertEquals("plain", zkHelp.getValue("/written/by/test"));
        assertEquals("prefixed", zkHelp.getValue("/written/prefixed"));
        // The client is used directly with an absolute path, to show that an already prefixed path
        // is not prefixed twice.
        assertFalse(zkHelp.client.exists("/dev/dev/written/prefixed"));
        // A node that does not exist reads as an empty string.
        assertEquals("", zkHelp.getValue("/written/missing"));
        // Intermediate levels created along the way must carry the same digest ACL as the leaf,
        // built from the config.auth credential.
        for (String level : new String[] {"/dev", "/dev/written", "/dev/written/by/test"}) {
            List<ACL> acls = zkHelp.client.getAcl(level).getKey();
            assertEquals("digest", acls.get(0).getId().getScheme(), level);
            assertEquals(DigestAuthenticationProvider.generateDigest("admin:test-secret"), acls.get(0).getId().getId(),
                    level);
        }
    }

    @Test
    void addNodeIsNodeExistAndDelete() {
        zkHelp.addNode("/dev/nodes/parent/child");
        assertTrue(zkHelp.isNodeExist("/nodes/parent/child"));

        // delete removes only the named node; its parent, created by addNode, remains.
        zkHelp.delete("/dev/nodes/parent/child");
        assertFalse(zkHelp.isNodeExist("/dev/nodes/parent/child"));
        assertTrue(zkHelp.isNodeExist("/dev/nodes/parent"));
    }

    @Test
    void regInClusterListsEveryServer() {
        assertTrue(zkHelp.regInCluster("/cluster/service", "server-a"));
        assertTrue(zkHelp.regInCluster("/cluster/service", "server-b"));

        assertEquals(Set.of("server-a", "server-b"), Set.copyOf(zkHelp.getChildren("/cluster/service")));
        // getAcl returns the ACL list paired with the node's Stat; a non-zero ephemeral owner
        // shows the registration is ephemeral.
        assertTrue(zkHelp.client.getAcl("/dev/cluster/service/server-a").getValue().getEphemeralOwner() != 0);
        // Creating an ephemeral node that already exists returns false.
        assertFalse(zkHelp.createEphemeral("/cluster/service/server-a", "server-a"));
    }

    @Test
    void listenersHearDataAndChildChanges() throws Exception {
        zkHelp.setPathData("/watched", "old");
        CompletableFuture<Object> data = new CompletableFuture<>();
        CompletableFuture<List<String>> children = new CompletableFuture<>();
        // Both listeners are subscribed before the changes they wait for; each completes a future
        // when it is called.
        zkHelp.subscribeDataChanges("/watched", new IZkDataListener() {
            public void handleDataChange(String path, Object value) {
                data.complete(value);
            }

            public void handleDataDeleted(String path) {
            }
        });
        zkHelp.subscribeChildChanges("/watched", (path, current) -> children.complete(current));

        zkHelp.setPathData("/watched", "new");
        zkHelp.createEphemeral("/watched/child", "child");

        // The ten-second timeouts make a missing event fail the test instead of hanging it.
        assertEquals("new", data.get(10, TimeUnit.SECONDS));
        assertEquals(List.of("child"), children.get(10, TimeUnit.SECONDS));
    }
}

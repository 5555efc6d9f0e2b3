package com.gardatia.platform.configcenter;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * One real ZooKeeper server, started in-process on 127.0.0.1 on a free port for the whole test
 * run; ZkHelp is a singleton, so config.cluster points it there (and config.auth sets its
 * credential) before its first getInstance.
 */
final class LocalZooKeeper {

    private static ServerCnxnFactory factory;

    static synchronized void start() throws Exception {
        if (factory != null) {
            return;
        }
        File dir = Files.createTempDirectory("zookeeper").toFile();
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        System.setProperty("config.cluster", "127.0.0.1:" + factory.getLocalPort());
        System.setProperty("config.auth", "admin:test-secret");
    }
}

/*
 * Sets the license node for one fixed IP to "1" through the shared ZkHelp instance, then reads
 * that path back and prints it.
 */
package com.gardatia.platform.configcenter;

public class ClearCache {

    private static final String ZK_LICENSE_PATH = "/gardatia/platform/license/";

    public static void main(String[] args) {
        String ip = "203.0.113.52";
        String path = ZK_LICENSE_PATH + ip;
        ZkHelp.getInstance().setPathData(path, "1");
        System.out.println("======" + ZkHelp.getInstance().getValue(path));
    }

}

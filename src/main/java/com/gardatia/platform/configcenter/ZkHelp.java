/*
 * Wraps a ZkClient as a single shared object for reading, writing and watching configuration nodes
 * in ZooKeeper. getInstance builds it once and runs init, which picks the server list and the
 * environment prefix from system properties, opens the client, and registers digest credentials
 * plus an all-permissions ACL used when nodes are created. Most path-taking methods prepend
 * environmentFlag unless the path already starts with an Env name, so callers may pass paths with
 * or without it. A failure caused by NoAuthException makes a method re-add the digest credentials
 * and retry once; other failures are logged and, in most methods that catch them, swallowed.
 */
package com.gardatia.platform.configcenter;

import com.gardatia.platform.configcenter.bean.Env;

import java.util.ArrayList;
import java.util.List;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkInterruptedException;
import org.I0Itec.zkclient.serialize.SerializableSerializer;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Perms;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkHelp {
    public static final Logger logger = LoggerFactory.getLogger(ZkHelp.class);

    /**
     * Created lazily by getInstance; reInit reconnects this same object rather than replacing it.
     */
    private static ZkHelp instance = null;

    private ZkHelp() {

    }

    /**
     * 用单例模式得到实例
     *
     * @return zkHelp实例
     */
    public static synchronized ZkHelp getInstance() {
        // The method is synchronized, so check-and-create is atomic and init, with its connection,
        // runs once even when first callers race.
        if (instance == null) {
            instance = new ZkHelp();
            instance.init();
        }

        return instance;
    }

    // 环境标识，测试和生产 不同
    public static String environmentFlag = Env.DEV.getName();

    // 注册中心客户端
    public ZkClient client = null;
    /**
     * Used only when neither config.cluster nor a recognised config.type replaces it in init.
     */
    public String zooKeeperCluster = "127.0.0.1:2182,127.0.0.1:2183,127.0.0.1:2184";
    /**
     * Filled by init with the digest admin ACL and passed to every node creation in this class.
     */
    private List<ACL> acls = new ArrayList<ACL>();

    // 注册中心服务器的session超时，单位毫秒
    public int sessionTimeout = 15000;
    // 注册中心服务的连接超时，单位毫秒
    public int connectionTimeout = 30000;

    /**
     * Scheme name of ZooKeeper's digest provider, used both for the ACL Id and for addAuthInfo, so
     * the two must match.
     */
    private static String digest = "digest";
    /**
     * Credentials in user:password form from the config.auth property; hashed for the ACL and sent
     * as-is as session auth.
     */
    private static String authInfo = System.getProperty("config.auth", "admin:CHANGE_ME");
    /**
     * Set by init and reused by every retry path; it stays null if init's auth step threw before
     * reaching it.
     */
    private byte[] authInfoByte = null;

    /**
     * @brief: 初始化数据
     */
    public void init() {
        // config.cluster wins outright: it replaces the server list and leaves environmentFlag
        // unchanged.
        String configCluster = System.getProperty("config.cluster");
        if (!StringUtils.isEmpty(configCluster)) {
            logger.info("Config cluster is set, in use : " + configCluster);
            zooKeeperCluster = configCluster;
        } else {
            String configType = System.getProperty("config.type");
            if (!StringUtils.isEmpty(configType)) {
                // A leading slash is added, e.g. config.type=abc gives "/abc", which is then
                // compared with Env names to pick a server list; unmatched values keep the current
                // list.
                environmentFlag = "/" + configType;
                if (environmentFlag.equals(Env.TEST.getName()) || environmentFlag.equals(Env.INTE.getName())) {
                    zooKeeperCluster = "192.168.1.113:2181,192.168.1.113:2182,192.168.1.113:2183";
                }
                if (environmentFlag.equals(Env.MONI.getName()) || environmentFlag.equals(Env.PROD.getName())) {
                    zooKeeperCluster = "127.0.0.1:2181,127.0.0.1:2182,127.0.0.1:2183";
                }
                logger.info("Config type is set , Current config type=" + environmentFlag + ", config cluster : " + zooKeeperCluster);
            } else {
                logger.info("Config type and Config cluster both are not set , use default config type=" + environmentFlag + ", config cluster : " + zooKeeperCluster);
            }
        }

        // The connection is opened here with the chosen list; SerializableSerializer stores node
        // data as Java-serialized objects.
        client = new ZkClient(zooKeeperCluster, sessionTimeout, connectionTimeout, new SerializableSerializer());

        // acl授权
        try {
            // generateDigest turns user:password into the user:hash form that digest ACLs expect;
            // it throws a checked exception, hence the catch.
            Id adminId = new Id(digest, DigestAuthenticationProvider.generateDigest(authInfo));
            ACL adminACL = new ACL(Perms.ALL, adminId);
            acls.add(adminACL);

            authInfoByte = authInfo.getBytes("UTF-8");
            // Registers the credentials on the current session so this client satisfies the ACL it
            // puts on nodes.
            client.addAuthInfo(digest, authInfoByte);
        } catch (Exception ex) {
            // Failures are only printed; the client is kept and used without the ACL or
            // credentials.
            ex.printStackTrace();
        }
    }

    /**
     * @brief 重新刷新初始化数据
     */
    public void reInit() {
        // The old client is closed before init builds a new one, and init rereads the system
        // properties.
        this.closeZk();
        this.init();
    }

    /**
     * @param path node path
     * @return true path已带环境标识
     * @brief 检查path是否有环境标识
     */
    public boolean checkEnv(String path) {
        // Plain prefix test against every Env name; true as soon as one matches, false for a path
        // matching none.
        boolean matched = false;

        for (Env env : Env.values()) {
            if (path.startsWith(env.getName())) {
                matched = true;
                break;
            }
        }

        return matched;
    }

    /**
     * @brief： 关闭Zookeeper连接
     */
    public void closeZk() {
        try {
            client.close();
        } catch (ZkInterruptedException e) {
            logger.error("zookeeper client close error!", e);
        }
    }

    /**
     * @param node data node
     * @brief: 删除节点
     */
    public void delete(String node) {
        try {
            // The path is used as given, with no environment prefix, unlike the read and watch
            // methods.
            client.delete(node);
        } catch (Exception ex) {
            // ZkClient wraps KeeperException in its own exception, so the cause is checked; the
            // single retry is not caught, so a second failure reaches the caller.
            if (ex.getCause() instanceof KeeperException.NoAuthException) {
                client.addAuthInfo(digest, authInfoByte);
                client.delete(node);
                logger.info("Call delete, NoAuthException captured, Re auth");
            } else {
                logger.error("zookeeper client delete error, node=" + node, ex);
            }
        }
    }

    /**
     * @param node data node
     * @brief: 增加节点
     */
    public void addNode(String node) {
        try {
            // With createParents true, missing parents are created and an already existing node is
            // not treated as an error.
            client.createPersistent(node, true, acls);
        } catch (Exception ex) {
            if (ex.getCause() instanceof KeeperException.NoAuthException) {
                client.addAuthInfo(digest, authInfoByte);
                client.createPersistent(node, true, acls);
                logger.info("Call addNode, NoAuthException captured, Re auth");
            } else {
                logger.error("zookeeper client create node error, node" + node, ex);
            }
        }
    }

    /**
     * 订阅节点数据变化事件,自动添加环境标志
     *
     * @param path     路径
     * @param listener 数据变化监听器
     */
    public void subscribeDataChanges(String path, final IZkDataListener listener) {
        if (!checkEnv(path)) {
            // For example "/app/conf" becomes environmentFlag + "/app/conf"; an already prefixed
            // path is left alone.
            path = environmentFlag + path;
        }

        client.subscribeDataChanges(path, listener);
    }

    /**
     * 订阅节点变化事件,自动添加环境标志
     *
     * @param path     子节点的路径
     * @param listener 变化事件监听器
     */
    public void subscribeChildChanges(String path, final IZkChildListener listener) {
        if (!checkEnv(path)) {
            path = environmentFlag + path;
        }

        client.subscribeChildChanges(path, listener);
    }

    /**
     * @brief 获取子节点
     */
    public List<String> getChildren(String path) {
        if (!checkEnv(path)) {
            path = environmentFlag + path;
        }
        List<String> children = new ArrayList<String>();

        try {
            // Copied into a fresh list so the caller always gets a list, empty after a logged
            // failure.
            children.addAll(client.getChildren(path));
        } catch (Exception ex) {
            if (ex.getCause() instanceof KeeperException.NoAuthException) {
                client.addAuthInfo(digest, authInfoByte);
                children.addAll(client.getChildren(path));
                logger.info("Call getChildren, NoAuthException captured, Re auth");
            } else {
                logger.error("Get node children error : " + path, ex);
            }
        }

        return children;
    }

    /**
     * @param path node path
     * @return 节点值，失败时为空字符串
     * @brief 获取节点值
     */
    public String getValue(String path) {
        if (!checkEnv(path)) {
            path = environmentFlag + path;
        }

        // Stays "" only when the read fails with a non-auth error.
        String value = "";

        try {
            value = client.readData(path);
        } catch (Exception ex) {
            if (ex.getCause() instanceof KeeperException.NoAuthException) {
                client.addAuthInfo(digest, authInfoByte);
                value = client.readData(path);
                logger.info("Call getValue, NoAuthException captured, Re auth");
            } else {
                logger.error("Get node value error : " + path, ex);
            }
        }

        return value;
    }

    /**
     * 将自己注册到所在服务器集群
     *
     * @param path       集群路径
     * @param serverName 服务器名称
     */
    public boolean regInCluster(String path, String serverName) {
        // Joined before any prefixing; createEphemeral and setPathData each add environmentFlag
        // themselves.
        String newPath = path + "/" + serverName;

        logger.info("Start register micro service " + newPath + " in cluster");

        // 注册持久化结点
        try {
            // Makes the cluster path and its parents persistent, writing null data to the last
            // one, so the ephemeral child has a parent; setPathData has no retry of its own, hence
            // this catch.
            setPathData(path, null);
        } catch (Exception ex) {
            if (ex.getCause() instanceof KeeperException.NoAuthException) {
                client.addAuthInfo(digest, authInfoByte);
                setPathData(path, null);
                logger.info("Call regInCluster, NoAuthException captured, Re auth");
            } else {
                logger.error("Register cluster error : path=" + path + ", serverName=" + serverName, ex);
            }
        }

        // An ephemeral node is removed when this client's session ends, so the registration lasts
        // only as long as the connection.
        boolean created = createEphemeral(newPath, serverName);
        if (created) {
            // getChildren prefixes the same way, so it lists the parent just registered.
            logger.info("Servers:" + getChildren(path));
            logger.info("Register micro service " + serverName + " ok");
        }

        return created;
    }

    /**
     * 注册临时节点
     *
     * @param path  节点路径
     * @param value 节点值
     */
    public boolean createEphemeral(String path, String value) {
        if (!checkEnv(path)) {
            path = environmentFlag + path;
        }

        boolean created = false;

        // 注册临时结点
        try {
            client.createEphemeral(path, value, acls);
            // Set only after the call returns, so any caught failure leaves false.
            created = true;
        } catch (Exception ex) {
            if (ex.getCause() instanceof KeeperException.NoAuthException) {
                client.addAuthInfo(digest, authInfoByte);
                client.createEphemeral(path, value, acls);
                created = true;
                logger.info("Call createEphemeral, NoAuthException captured, Re auth");
            } else {
                logger.error("Register micro service " + path + " in cluster error", ex);
            }
        }

        return created;
    }

    /**
     * @param path  node path
     * @param value node value
     * @brief 设置路径数据
     */
    public void setPathData(String path, String value) {
        if (!checkEnv(path)) {
            path = environmentFlag + path;
        }

        String tmpPath = "";

        // 创建每一级目录，并给数据赋值
        String[] array = path.split("/");
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (!array[i].equals("")) {
                tmpPath += "/" + array[i];
                // Each missing level gets null data and the shared ACL; existing levels keep their
                // data.
                if (client.exists(tmpPath) == false) {
                    client.createPersistent(tmpPath, null, acls);
                }

                // 如果是最后一个，增加数据
                if (i == length - 1) {
                    client.writeData(tmpPath, value);
                }
            }
        }
    }

    /**
     * @param path node path
     * @return true 节点存在
     * @brief: 判断节点是否存在
     */
    public boolean isNodeExist(String path) {
        if (!checkEnv(path)) {
            path = environmentFlag + path;
        }

        boolean exists = false;

        try {
            exists = client.exists(path);
        } catch (Exception ex) {
            if (ex.getCause() instanceof KeeperException.NoAuthException) {
                client.addAuthInfo(digest, authInfoByte);
                exists = client.exists(path);
                logger.info("Check node exist failed, NoAuthException captured, Re auth");
            } else {
                logger.error("Check node exist [" + path + "] failed", ex);
                // Unlike the other readers, non-auth failures are rethrown so a caller can tell a
                // failed check from an absent node.
                throw ex;
            }
        }

        return exists;
    }

    /**
     * Re-adds the digest credentials on the current session; true means only that this call did
     * not throw.
     */
    public boolean reAuth() {
        try {
            client.addAuthInfo(digest, authInfoByte);
            return true;
        } catch (Exception ex) {
            logger.error("ReAuth error", ex);
            return false;
        }
    }
}

package com.gardatia.platform.configcenter;

/**
 * @Description: Used to save the NODE where the service configuration is stored
 */
public class Constants {
    /**
     * Storing global configuration of nodes
     */
    public final static String ZK_GLOBAL_COMP_SERVICE_PATH = "/gardatia/platform/global/config";
    /**
     * Cache configuration storage node
     */
    public final static String ZK_CACHE_REDIS_PATH         = "/gardatia/platform/redis";
    /**
     * Lock configuration storage node
     */
    public final static String ZK_COMMON_LOCK_PATH         = "/gardatia/platform/lock/redis";

    /**
     * DB configuration storage node
     */
    public final static String ZK_COMMON_DB_PATH         = "/gardatia/platform/mysql";

    /**
     * elasticsearch configuration storage node
     */
    public final static String ZK_ELASTICSEARCH_PATH       = "/gardatia/platform/elasticsearch";

    /**
     * emm configuration storage node
     */
    public final static String ZK_EMM_PATH                 = "/gardatia/platform/emm";

    /**
     * push configuration storage node
     */
    public final static String ZK_PUSH_PATH = "/gardatia/platform/push";

    /**
     * rabbitmq configuration storage node
     */
    public final static String ZK_RABBITMQ_PATH            = "/gardatia/platform/rabbitmq";

    /**
     * socketio configuration storage node
     */
    public final static String ZK_SOCKETIO_PATH            = "/gardatia/platform/socketio";

    /**
     * MDMConfig configuration storage node
     */
    public final static String ZK_MDMCONFIG_PATH           = "/gardatia/platform/mdmconfig";
    /**
     * IOSMDMConfig configuration storage node
     */
    public final static String ZK_IOSMDMCONFIG_PATH        = "/gardatia/platform/iosmdmconfig";

    /**
     * Device relation configuration storage node
     */
    public final static String ZK_DEVICEREL_PATH           = "/gardatia/platform/devicerel";

}

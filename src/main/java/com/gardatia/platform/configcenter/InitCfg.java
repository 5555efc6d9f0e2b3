/*
 * Seeds every configuration node named in Constants, twelve in all, with single-quoted, JSON-like
 * text built by string concatenation. Each node starts from a built-in default string. When
 * config.ini loads from the classpath, every string is rebuilt from that file's sections. main
 * then writes all twelve values through the shared ZkHelp instance and prints each one it reads
 * back. dbType is first taken from the DbType system property in the static block, then reset from
 * RootDB's rootDb.type, and it decides the shape of the database URL.
 */
package com.gardatia.platform.configcenter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.ini4j.Config;
import org.ini4j.Ini;

public class InitCfg {

    /**
     * Database type code as main maps it: 3 for mysql, 1 for oracle, 2 for sqlserver. It is public
     * and static, so other code in this JVM can read it after main has run.
     */
    public static int   dbType                      = 3;
    private static String GLOBAL_COMP_SERVICE_PATH  = Constants.ZK_GLOBAL_COMP_SERVICE_PATH;
    /**
     * Default for the global node, written as it stands only when config.ini is not loaded. After
     * a successful load it is replaced by the string built in main, whose EMQTT part is the same
     * fixed text.
     */
    private static String GLOBAL_COMP_SERVICE_PATH_VALUE  = "{'EMQTT': {'httpUrl': '192.168.1.123','httpUrlPort': 8080},'MessageQueue': {'type':'redis','watch':'192.168.1.241:6379,192.168.1.242:6379,192.168.1.243:6379','cluster':'192.168.1.241:6379,192.168.1.242:6379,192.168.1.243:6379'},'Authorize': {'session.multi_users':'yes','session.timeout_app':'1296000000','session.timeout_web':'1800000'}}";


    private static String lock_cache_path           = Constants.ZK_COMMON_LOCK_PATH;
    /**
     * Lock default. The value rebuilt in main also adds 'watch' and 'realCluster' keys, which this
     * default lacks.
     */
    private static String lock_cache_path_value     = "{'cluster':'192.168.1.244:6379','timeOut':3000,'maxActive':512,'minIdle':256,'maxWait':5000}";

    private static String cache_redis_path          = Constants.ZK_CACHE_REDIS_PATH;
    /**
     * Cache default. The rebuilt value keeps these keys and adds 'realCluster'.
     */
    private static String cache_redis_path_value    = "{'watch':'192.168.1.241:6379,192.168.1.242:6379,192.168.1.243:6379','cluster':'192.168.1.241:6379,192.168.1.242:6379,192.168.1.243:6379','timeOut':3000,'maxActive':512,'minIdle':256,'maxWait':5000}";

    private static String common_db_path            = Constants.ZK_COMMON_DB_PATH;
    /**
     * Default database node, in the same shape main builds: an initDBInfo object with driver, JDBC
     * URL and credentials, a poolCfgParam object, the rootDb name, and encrypt.config fixed at 0.
     */
    private static String common_db_path_value      = "{'initDBInfo' : "
            +"{'db.type':'mysql', 'db.driverClass':'com.mysql.jdbc.Driver', "
            +"'db.url':'jdbc:mysql://192.168.3.126:3306/gardatia-core?useUnicode=true&characterEncoding=utf8&generateSimpleParameterMetadata=true&autoReconnect=true&useSSL=false&serverTimezone=Asia/Shanghai', "
            +"'db.username':'root', 'db.password':'YOUR_DB_PASSWORD','db.port':'3306','db.ip':'192.168.3.126'"
            +"},"
            +"'poolCfgParam' : "
            +"{'db.initialSize' : 10, 'db.maxActive' : 100, 'db.minIdle' : 5, 'db.maxWait' : 10000},"
            +"'rootDb' : 'gardatia-core',"
            +"'encrypt.config' : 0 "
            +"}";

    private static String push_path                    = Constants.ZK_PUSH_PATH;
    private static String push_path_value              = "{'env.isProd' : 0 }";

    private static String es_path                   = Constants.ZK_ELASTICSEARCH_PATH;
    private static String es_path_value             = "{'esHost':'192.168.3.126','esPort':9200,'esProtocol':'http','esShards':3,'esReplicas':0,}";

    private static String emm_path                  = Constants.ZK_EMM_PATH;
    private static String emm_path_value            = "{'emm.saas.service.ip':'192.168.3.126','emm.saas.service.port':8095}";

    private static String rabbitmq_path             = Constants.ZK_RABBITMQ_PATH;
    /**
     * RabbitMQ default. The rebuilt value in main also carries 'rabbitmq.enabled'.
     */
    private static String rabbitmq_path_val         = "{'rabbitmq.addresses':'192.168.1.210:5672,192.168.1.216:5672','rabbitmq.username':'rabbitadmin','rabbitmq.password':'YOUR_RABBITMQ_PASSWORD','rabbitmq.virtual-host':'/','rabbitmq.connection-timeout':15000,'rabbitmq.cache-size':1024}";

    private static String socketio_path             = Constants.ZK_SOCKETIO_PATH;
    private static String socketio_path_val         = "{'socketio.useHttps':1,'socketio.maxFramePayloadLength':1048576,'socketio.maxHttpContentLength':1048576,'socketio.bossCount':1,'socketio.workCount':100,'socketio.allowCustomRequests':1,'socketio.upgradeTimeout':10000,'socketio.pingTimeout':60000,'socketio.pingInterval':25000}";

    private static String mdmconfig_path            = Constants.ZK_MDMCONFIG_PATH;
    private static String mdm_config_path_val       = "{'fileType':'all','md5':'e8e43eef0b07c37adec7d2180953097d','ver':'2','type':'sdkConfigUpdate','url':'https://172.16.30.34:9074/gardatia/mos/files/all.zip'}";

    private static String iosmdmconfig_path         = Constants.ZK_IOSMDMCONFIG_PATH;
    private static String iosmdm_config_path_val    = "{'hostport':'mdm-host.example:5031','selfsigned':false,'sharedir':'/data/ios','publickey':'/data/ios/publicKey.txt'}";

    private static String devicerel_path            = Constants.ZK_DEVICEREL_PATH;
    private static String devicerel_path_val        = "{'relation':''}";

    static {
        // Runs once when the class initializes, before main. For example, -DDbType=1 starts dbType
        // at 1. Integer.parseInt throws NumberFormatException on non-numeric text, and that would
        // fail class initialization.
        if(System.getProperty("DbType")!=null){
            dbType = Integer.parseInt(System.getProperty("DbType"));
        }
    }
    public static void main(String[] args) {
        ZkHelp zkHelp = ZkHelp.getInstance();

        Config cfg = new Config();
        // Set on the Ini before load, so parsing follows this config.
        cfg.setMultiSection(false);
        Ini ini = new Ini();
        ini.setConfig(cfg);

        try {
            // config.ini is found through this class's class loader, so it must be on the
            // classpath. If it is missing or loading throws IOException, the catch below only prints
            // it, and every node still gets written with the defaults.
            ClassLoader classLoader = InitCfg.class.getClassLoader();  
            URL resource = classLoader.getResource("config.ini");  
            if (resource == null) {
                throw new FileNotFoundException("config.ini is not on the classpath");
            }
            // Every assignment below comes after this call, so an IOException from it leaves all
            // twelve values at their defaults rather than some rebuilt and some not.
            ini.load(resource);

            // 'watch' and 'cluster' both come from locker.cluster. Numeric fields are inserted
            // without quotes, so the ini text goes in raw. A missing key becomes the word null
            // through concatenation, for example 'timeOut':null.
            lock_cache_path_value = "{'watch':'" + ini.get("Locker", "locker.cluster") + "','cluster':'" + ini.get("Locker", "locker.cluster") + "','timeOut':" + ini.get("Locker", "locker.timeOut") + ",'maxActive':" + ini.get("Locker", "locker.maxActive") + ",'minIdle':" + ini.get("Locker", "locker.minIdle") + ",'maxWait':" + ini.get("Locker", "locker.maxWait") + ",'realCluster':'"+ini.get("Locker", "locker.realCluster")+"'}";
            // Same layout as the lock value, read from the Cache section's keys.
            cache_redis_path_value = "{'watch':'" + ini.get("Cache", "cache.cluster") + "','cluster':'" + ini.get("Cache", "cache.cluster") + "','timeOut':" + ini.get("Cache", "cache.timeOut") + ",'maxActive':" + ini.get("Cache", "cache.maxActive") + ",'minIdle':" + ini.get("Cache", "cache.minIdle") + ",'maxWait':" + ini.get("Cache", "cache.maxWait") + ",'realCluster':'"+ini.get("Cache", "cache.realCluster")+"'}";

            // Whatever the type text, the chain below leaves dbType at 1, 2 or 3, so one URL
            // branch always overwrites this empty string.
            String dbUrl = "";
            // Matching is by substring and checked in order: mysql, then oracle, then sqlserver.
            // Any other text, or none, falls back to 3. The property is set again because the static
            // block has already run, and other code in this JVM reading DbType should see the same
            // type as the field.
            String dbTypeStr = String.valueOf(ini.get("RootDB", "rootDb.type"));
            // Example: a type of "oracle:thin" contains "oracle" and gives 1. A missing key gives
            // String.valueOf's "null", which matches none of the three and falls to 3.
            if(dbTypeStr.indexOf("mysql")>=0){
                System.setProperty("DbType", "3");
                dbType = 3;
            }else if(dbTypeStr.indexOf("oracle")>=0){
                System.setProperty("DbType", "1");
                dbType = 1;
            }else if(dbTypeStr.indexOf("sqlserver")>=0){
                System.setProperty("DbType", "2");
                dbType = 2;
            }else{
                System.setProperty("DbType", "3");
                dbType = 3;
            }

            if(dbType==1){
                dbUrl = ini.get("RootDB", "rootDb.type")+":@"+ini.get("RootDB", "rootDb.ip")+":"+ini.get("RootDB", "rootDb.port")+"/"+ini.get("RootDB", "rootDb.dbName")+"',";
            }else if(dbType==3){
                dbUrl = ini.get("RootDB", "rootDb.type")+"://"+ini.get("RootDB", "rootDb.ip")+":"+ini.get("RootDB", "rootDb.port")+"/"+ini.get("RootDB", "rootDb.dbName")+"?useUnicode=true&useSSL=false&characterEncoding=utf8&generateSimpleParameterMetadata=true&autoReconnect=true&serverTimezone=Asia/Shanghai',";
            }else if(dbType==2){
                dbUrl = ini.get("RootDB", "rootDb.type")+"://"+ini.get("RootDB", "rootDb.ip")+":"+ini.get("RootDB", "rootDb.port")+";DatabaseName="+ini.get("RootDB", "rootDb.dbName")+"',";
            }
            common_db_path_value = "{'initDBInfo' : " 
                    +"{'db.type':'"+ini.get("RootDB", "rootDb.type")+"', 'db.driverClass':'"+ini.get("RootDB", "rootDb.driverClass")+"', "
                    +"'db.url':'jdbc:"+dbUrl
                    +"'db.username':'"+ini.get("RootDB", "rootDb.username")+"', 'db.password':'"+ini.get("RootDB", "rootDb.password")+"','db.port':'"+ini.get("RootDB", "rootDb.port")+"','db.ip':'"+ini.get("RootDB", "rootDb.ip")+"'"
                    +"},"
                    +"'poolCfgParam' : "
                    +"{'db.initialSize' : "+ini.get("DbPool", "pool.initialSize")+", 'db.maxActive' : "+ini.get("DbPool", "pool.maxActive")+", 'db.minIdle' : "+ini.get("DbPool", "pool.minIdle")+", 'db.maxWait' : "+ini.get("DbPool", "pool.maxWait")+"},"
                    +"'rootDb' : '"+ini.get("RootDB", "rootDb.dbName")+"',"
                    +"'encrypt.config' : 0 "
                    +"}";

            // The trailing comma before the closing brace matches the default's layout.
            es_path_value = "{'esHost' : '"+ini.get("ElasticSearch", "es.host")+"', 'esPort' : "+ini.get("ElasticSearch", "es.port")+", 'esProtocol' : '"+ini.get("ElasticSearch", "es.protocol")+"', 'esShards' : "+ini.get("ElasticSearch", "es.shards")+", 'esReplicas' : "+ini.get("ElasticSearch", "es.replicas")+", }";
            // Only MessageQueue and Authorize come from the ini; EMQTT stays fixed. A missing
            // session key becomes 'no' for multi_users and '0' for each timeout. The 0 ends up
            // inside quotes because the surrounding text supplies them.
            GLOBAL_COMP_SERVICE_PATH_VALUE = "{'EMQTT': {'httpUrl': '192.168.1.123','httpUrlPort': 8080},'MessageQueue': {'type':'redis','watch':'"+ini.get("MessageQueue", "mq.cluster")+"','cluster':'"+ini.get("MessageQueue", "mq.cluster")+"'},'Authorize': {'session.multi_users':'"+(ini.get("Authorize", "session.multi_users")==null ? "no" : ini.get("Authorize", "session.multi_users"))+"','session.timeout_app':'"+(ini.get("Authorize", "session.timeout_app")==null ? 0 : ini.get("Authorize", "session.timeout_app"))+"','session.timeout_web':'"+(ini.get("Authorize", "session.timeout_web")==null ? 0 : ini.get("Authorize", "session.timeout_web"))+"'}}";
            emm_path_value = "{'emm.saas.service.ip':'"+ini.get("Emm", "emm.saas.service.ip")+"','emm.saas.service.port':"+ini.get("Emm", "emm.saas.service.port")+"}";
            push_path_value = "{'env.isProd':"+ini.get("Push", "push.env.isProd")+"}";
            // enabled, connection-timeout and cache-size are inserted unquoted; the addresses and
            // credentials are quoted.
            rabbitmq_path_val = "{'rabbitmq.enabled':"+ini.get("RabbitMq", "rabbitmq.enabled")+",'rabbitmq.addresses':'"+ini.get("RabbitMq", "rabbitmq.addresses")+"','rabbitmq.username':'"+ini.get("RabbitMq", "rabbitmq.username")+"','rabbitmq.password':'"+ini.get("RabbitMq", "rabbitmq.password")+"','rabbitmq.virtual-host':'"+ini.get("RabbitMq", "rabbitmq.virtual-host")+"','rabbitmq.connection-timeout':"+ini.get("RabbitMq", "rabbitmq.connection-timeout")+",'rabbitmq.cache-size':"+ini.get("RabbitMq", "rabbitmq.cache-size")+"}";
            socketio_path_val = "{'socketio.useHttps':"+ini.get("SocketIO", "socketio.useHttps")+",'socketio.maxFramePayloadLength':"+ini.get("SocketIO", "socketio.maxFramePayloadLength")+",'socketio.maxHttpContentLength':"+ini.get("SocketIO", "socketio.maxHttpContentLength")+",'socketio.bossCount':"+ini.get("SocketIO", "socketio.bossCount")+",'socketio.workCount':"+ini.get("SocketIO", "socketio.workCount")+",'socketio.allowCustomRequests':"+ini.get("SocketIO", "socketio.allowCustomRequests")+",'socketio.upgradeTimeout':"+ini.get("SocketIO", "socketio.upgradeTimeout")+",'socketio.pingTimeout':"+ini.get("SocketIO", "socketio.pingTimeout")+",'socketio.pingInterval':"+ini.get("SocketIO", "socketio.pingInterval")+"}";
            mdm_config_path_val = "{'fileType':'"+ini.get("MDMConfig", "MDMConfig.fileType")+"','md5':'"+ini.get("MDMConfig", "MDMConfig.md5")+"','ver':'"+ini.get("MDMConfig", "MDMConfig.ver")+"','type':'"+ini.get("MDMConfig", "MDMConfig.type")+"','url':'"+ini.get("MDMConfig", "MDMConfig.url")+"'}";
            // selfsigned is unquoted, so an ini value of true or false lands as a bare literal,
            // like the default's false.
            iosmdm_config_path_val = "{'hostport':'"+ini.get("IOSMDMConfig", "IOSMDMConfig.hostport")+"','selfsigned':"+ini.get("IOSMDMConfig", "IOSMDMConfig.selfsigned")+",'sharedir':'"+ini.get("IOSMDMConfig", "IOSMDMConfig.sharedir")+"','publickey':'"+ini.get("IOSMDMConfig", "IOSMDMConfig.publickey")+"'}";
            devicerel_path_val = "{'relation':'"+ini.get("DeviceRel", "DeviceRel.relation")+"'}";

        }catch (IOException e) {
            // Only IOException is caught here. After printing it, main continues and writes
            // whatever values are current.
            e.printStackTrace();
        }

        // The writes sit outside the try, so they run whether or not loading succeeded. Each
        // setPathData is followed by a getValue of the same path, so the console shows what each
        // node reads back as.
        zkHelp.setPathData(GLOBAL_COMP_SERVICE_PATH, GLOBAL_COMP_SERVICE_PATH_VALUE);
        System.out.println(zkHelp.getValue(GLOBAL_COMP_SERVICE_PATH));

        zkHelp.setPathData(cache_redis_path, cache_redis_path_value);
        System.out.println(zkHelp.getValue(cache_redis_path));

        zkHelp.setPathData(lock_cache_path, lock_cache_path_value);
        System.out.println(zkHelp.getValue(lock_cache_path));

        zkHelp.setPathData(common_db_path, common_db_path_value);
        System.out.println(zkHelp.getValue(common_db_path));

        zkHelp.setPathData(es_path, es_path_value);
        System.out.println(zkHelp.getValue(es_path));

        zkHelp.setPathData(emm_path, emm_path_value);
        System.out.println(zkHelp.getValue(emm_path));

        zkHelp.setPathData(push_path, push_path_value);
        System.out.println(zkHelp.getValue(push_path));

        zkHelp.setPathData(rabbitmq_path, rabbitmq_path_val);
        System.out.println(zkHelp.getValue(rabbitmq_path));

        zkHelp.setPathData(socketio_path, socketio_path_val);
        System.out.println(zkHelp.getValue(socketio_path));

        zkHelp.setPathData(mdmconfig_path, mdm_config_path_val);
        System.out.println(zkHelp.getValue(mdmconfig_path));

        zkHelp.setPathData(iosmdmconfig_path, iosmdm_config_path_val);
        System.out.println(zkHelp.getValue(iosmdmconfig_path));

        // The device relation node is written last. Without a DeviceRel.relation key, it holds
        // 'null' as quoted text.
        zkHelp.setPathData(devicerel_path, devicerel_path_val);
        System.out.println(zkHelp.getValue(devicerel_path));
    }

}

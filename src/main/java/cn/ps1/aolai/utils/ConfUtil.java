/*
 * Loads application settings once, during class initialization, into public static fields that the
 * rest of the program reads. The config, params and valid bundles are opened first. The static
 * block then calls initAppConf, which may switch every later getConf lookup from the config bundle
 * to a map returned by the gconfService bean. Each setting falls back to a default when its key is
 * absent. getParam and getValid always read their own bundles.
 */
package cn.ps1.aolai.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfUtil {

    private static Logger LOG = LoggerFactory.getLogger(ConfUtil.class);

    /**
     * getBundle runs before the static block, so initAppConf can already read app.gconf from
     * config; a missing bundle fails class initialization.
     */
    private static ResourceBundle CONF = ResourceBundle.getBundle("config");
    private static ResourceBundle PARAM = ResourceBundle.getBundle("params");
    private static ResourceBundle VALID = ResourceBundle.getBundle("valid");

    public static Map<String, String> GCONG = new HashMap<>();

    public static final String PUB_KEY = "pubk";
    public static final String PRI_KEY = "prik";
    public static final String JSONSTR = "jsonstr";
    public static final String IPADDR = "ipaddr";
    public static final String TICKET = "ticket";
    public static final String TOKEN = "token";
    public static final String CERT_K = "k";
    /**
     * Used as a regular expression by String.split, so both "ZH,EN" and "ZH;EN" give the two
     * entries ZH and EN.
     */
    public static final String COMMA = ",|;";

    public static final String USERID = "userId";
    public static final String USERCOMP = "userComp";
    public static final String CERTID = "certId";
    public static final String TRACEID = "traceId";

    /**
     * Starts false so that the first getConf inside initAppConf reads the config bundle.
     */
    private static boolean usingGconf = false;
    
    public static String APP_KEY = "";
    public static String ENC_KEY = "";
    public static String APP_CODE = "";
    public static String APP_CORE = "";
    public static String APP_MAIN = "";

    public static String BASE_DBID = "";
    public static String BASE_DOT = "";
    public static String BASE_NAME = "";
    public static String BASE_MAIN = "";
    public static String[] I18N_LOCALES = {};

    public static String SSO_URL = "";
    public static String VALID_MUST = "";
    public static String LIMIT_ROWS = "";

    /**
     * The static block overwrites this with http.timeout, or with 90000 when that key is absent.
     */
    public static int HTTP_TIMEOUT = 120000;
    public static int CACHE_TIME = Const.TWO_HH; //SECONDS
    public static boolean API_PERMIT = false; // [ true | FALSE ]
    public static boolean IS_TRACKING = false; // app trace [ true | FALSE ]
    public static boolean IS_API_OPEN = false; // open api [ true | FALSE ]
    public static boolean IS_ENC_RESP = false; // encoder response
    public static boolean IS_LOG_RESP = false; // log response
    public static int  IS_LOG_ARGS = 0;
    public static boolean IS_ENC_OMIT = false; // enc omit
    public static boolean IS_MULTI_LOGIN = false;
    public static boolean IS_CUSTOM_COLS = false; // custom columns

    /**
     * The leading space is kept, and the static block appends the operator, giving " regexp" by
     * default.
     */
    public static String REGEXP = " ";
    public static String RLIKE = " ";

    public static String SQL_EXPR[] = new String[] {
            "=", ">", "<", ">=", "<=", "<>", "!=",
            "regexp", "rlike", "is", "not", "null",
            "and", "or", "like", "in", "(", ")", "between", "length("
    };
    
    static {
        // Must run before every other lookup here, because it decides whether getConf reads GCONG
        // or the config bundle.
        initAppConf();
        APP_CODE = getConf("app.code");
        APP_KEY = getConf("app.key", "www.host.example");
        ENC_KEY = Digest.md5(APP_KEY);
        APP_CORE = getConf("app.core");
        APP_MAIN = getConf("app.main");

        BASE_DBID = getConf("base.dbid", "baseId");
        BASE_DOT = getConf("base.dot", ".");
        BASE_NAME = getConf("base.name");
        BASE_MAIN = getConf("base.main", "public");
        I18N_LOCALES = getConf("i18n.locales", "ZH,EN").split(COMMA);

        SSO_URL = getConf("sso.url");
        VALID_MUST = getConf("valid.must");
        LIMIT_ROWS = getConf("limit.rows");

        // A non-numeric value makes Integer.parseInt throw and aborts class initialization; the
        // same holds for log.args.
        HTTP_TIMEOUT = Integer.parseInt(getConf("http.timeout", "90000"));
        String conf = getConf("cache.time");
        if (conf.length() > 0) {
            CACHE_TIME = Integer.parseInt(conf);
        }
        // Any non-empty value turns a flag on; only a missing or empty key leaves it false.
        API_PERMIT = getConf("api.permit").length() > 0;
        IS_TRACKING = getConf("app.trace").length() > 0;
        IS_API_OPEN = getConf("api.open").length() > 0;
        IS_ENC_RESP = getConf("enc.resp").length() > 0;
        IS_LOG_RESP = getConf("log.resp").length() > 0;
        IS_LOG_ARGS = Integer.parseInt(getConf("log.args", "0"));
        IS_ENC_OMIT = getConf("enc.omit").length() > 0;
        IS_MULTI_LOGIN = getConf("multi.login").length() > 0;
        IS_CUSTOM_COLS = getConf("cols.custom").length() > 0;

        REGEXP += getConf("sql.regexp", "regexp");
        RLIKE += getConf("sql.rlike", "rlike");

        // When sql.expr is set, its items replace the whole default operator list rather than
        // extending it.
        conf = getConf("sql.expr");
        if (conf.length() > 0) {
            SQL_EXPR = conf.split(COMMA);
        }
    }

    // Loads settings from the "gconfService" bean when "app.gconf" is configured
    private static void initAppConf() {
        String args = getConf("app.gconf");
        usingGconf = (args.length() > 0);
        if (usingGconf) {
            // A null result, from a failed lookup or call, falls back to the config bundle.
            Object res = invoke(null, "appGconf", args);
            if (res == null) {
                usingGconf = false;
            } else {
                GCONG = (Map<String, String>) res;
            }
        }
    }

    private static String appConf(String key) { return appConf(key, ""); }
    private static String appConf(String key, String def) {
        String val = GCONG.get(key);
        return (val == null ? def : val);
    }

    /**
     * With a null bean, the gconfService bean is fetched from SpringContext. The method must be
     * public and take exactly one Object parameter; any exception is logged and turned into null.
     */
    public static Object invoke(Object bean, String method, Object args) {
        try {
            if (bean == null) {
                bean = SpringContext.getBean("gconfService");
            }
            Method m = bean.getClass().getMethod(method, Object.class);
            return m.invoke(bean, args);
        } catch (Exception e) {
            LOG.error("invoke....");
            e.printStackTrace();
        }
        return null;
    }
    
    public static String getConf(String key, String def) {
        return usingGconf ? appConf(key, def) : getProp(CONF, key, def);
    }

    public static String getConf(String key) {
        return usingGconf ? appConf(key) : getProp(CONF, key, "");
    }

    public static String getParam(String key) {
        return getProp(PARAM, key, "");
    }

    public static String getValid(String key) {
        return getProp(VALID, key, "");
    }

    /**
     * ResourceBundle.getString throws for a missing key; the exception is caught and the default
     * is returned, logged only at debug level.
     */
    private static String getProp(ResourceBundle rb, String key, String def) {
        try {
            return rb.getString(key);
        } catch (Exception e) {
            LOG.debug("getProp..." + e.getMessage());
            return def;
        }
    }
}

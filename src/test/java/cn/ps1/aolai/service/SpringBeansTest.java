package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.SpringContext;

class SpringBeansTest {

    /** The application's settings bean, as ConfUtil finds it by name. */
    public static class GconfService {
        public Map<String, String> appGconf(Object args) {
            return Map.of("app.code", "from-" + args);
        }
    }

    /**
     * Created empty, so scanning and the extra bean can be added before refresh.
     */
    static AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();

    @BeforeAll
    static void start() {
        ctx.scan("cn.ps1.aolai");
        ctx.registerBean("gconfService", GconfService.class);
        ctx.refresh();
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void scanGivesHttpsServiceWithUtilsBean() {
        HttpsService http = ctx.getBean(HttpsService.class);
        assertSame(ctx.getBean(UtilsService.class), http.utils);
        // After refresh, SpringContext resolves the bean name httpsService to the same instance.
        assertSame(http, SpringContext.getBean("httpsService"));
    }

    @Test
    void invokeReachesGconfServiceBean() {
        // invoke calls appGconf on the bean with "gconf", giving from-gconf.
        assertEquals(Map.of("app.code", "from-gconf"), ConfUtil.invoke(null, "appGconf", "gconf"));
    }
}

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.ps1.aolai.service.HttpsService;

/**
 * Does the host application's part: starts a Spring context scanning cn.ps1.aolai, GETs the URL
 * given with one parameter through the HttpsService bean, and prints the body and the cookies.
 */
public class Example {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("cn.ps1.aolai")) {
            HttpsService http = ctx.getBean(HttpsService.class);
            System.out.println(http.httpGet(args[0], Map.of("q", "example")));
            System.out.println(http.getCookies());
        }
    }
}

package cn.ps1.aolai.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the application context, so static code such as ConfUtil.invoke can find beans by name.
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext CONTEXT = null;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        CONTEXT = context;
    }

    public static Object getBean(String name) {
        return CONTEXT.getBean(name);
    }
}

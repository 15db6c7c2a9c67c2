/*
 * Hooks the app into the macOS application menu by using reflection on the com.apple.eawt classes,
 * so this class can load without them at compile time. The constructor registers a dynamic proxy
 * of this object as the application listener, disables the Preferences menu item and looks up
 * ApplicationEvent.setHandled. invoke then routes About and Quit callbacks to the App. If any
 * setup step throws, the error is printed to stderr and every later step is skipped.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.ThrowableUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * @exclude
 */
class MacApplicationListener implements InvocationHandler
{
    private final App app;

    /**
     * Resolved as the last step of the constructor, so it stays null whenever an earlier setup
     * step fails.
     */
    private Method setHandledMethod;

    public MacApplicationListener(App app)
    {
        this.app = app;

        try
        {
            Class<?> applicationClazz =
                Class.forName("com.apple.eawt.Application");

            // A fresh Application instance is created by reflection and used for both the listener
            // registration and the menu setting below.
            Object macApplication = applicationClazz.newInstance();

            Class<?> listenerClazz =
                Class.forName("com.apple.eawt.ApplicationListener");
            Method addListenerMethod =
                applicationClazz.getMethod("addApplicationListener",
                    listenerClazz);

            // The proxy implements only the listener interface and has this object as its handler,
            // so every listener callback on it arrives in invoke.
            Object listenerProxy = Proxy.newProxyInstance(
                MacApplicationListener.class.getClassLoader(),
                new Class<?>[] { listenerClazz }, this);

            addListenerMethod.invoke(macApplication, listenerProxy);

            Method setEnabledPreferencesMenuMethod =
                applicationClazz.getMethod("setEnabledPreferencesMenu",
                    Boolean.TYPE);

            // Passing FALSE disables the Preferences menu item.
            setEnabledPreferencesMenuMethod.invoke(macApplication, Boolean.FALSE);

            Class<?> applicationEventClazz = Class.forName("com.apple.eawt.ApplicationEvent");
            setHandledMethod = applicationEventClazz.getMethod("setHandled", Boolean.TYPE);
        }
        catch (Throwable t)
        {
            System.err.println("The initialization of MacApplicationListener"
                + " has failed:\n" + ThrowableUtil.detailedReason(t));
        }
    }

    /**
     * Dispatch is by method name only; any other name, or a call whose args is not exactly one
     * event, does nothing.
     */
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String methodName = method.getName();
        if ("handleAbout".equals(methodName)) {
            if (args != null && args.length == 1)
                handleAbout(args[0]);
        } else 
        if ("handleQuit".equals(methodName)) {
            if (args != null && args.length == 1)
                handleQuit(args[0]);
        }

        // Always return null.
        return null;
    }

    private void handleAbout(Object event)
    {
        app.about();
        // The About event is marked handled only after app.about() has run.
        setHandled(event, true);
    }

    private void handleQuit(Object event)
    {
        // Under the eawt API, marking a quit event unhandled stops the system from terminating the
        // process itself, which leaves shutdown to app.close().
        setHandled(event, false);
        app.close();
    }

    private void setHandled(Object event, boolean b)
    {
        try
        {
            setHandledMethod.invoke(event, (b ? Boolean.TRUE : Boolean.FALSE));
        }
        catch (Throwable t)
        {
            // A failed reflective call is only reported, so the About or Quit handling around it
            // still completes.
            System.err.println("Invocation of method ApplicationEvent.setHandled"
                + " has failed:\n" + ThrowableUtil.detailedReason(t));
        }
    }
}

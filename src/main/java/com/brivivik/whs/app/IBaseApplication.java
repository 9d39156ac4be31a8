package com.brivivik.whs.app;

/**
 * The application object, holder of the app's manager singletons.
 */
public interface IBaseApplication {
}

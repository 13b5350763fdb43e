// Stand-in for Sensors Analytics' SensorsDataInstrumented (com.sensorsdata.analytics.android.sdk): the mark its build
// plug-in puts on the click handlers it instrumented.
package com.sensorsdata.analytics.android.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface SensorsDataInstrumented {
}

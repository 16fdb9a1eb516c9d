/*
 * Stand-in for ActiveAndroid (no version is served): a small replacement on Android's SQLite with
 * only the members SGO calls. Tables come from the @Table and @Column annotations.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Required here; ActiveAndroid falls back to the field's name.
     */
    String name();
}

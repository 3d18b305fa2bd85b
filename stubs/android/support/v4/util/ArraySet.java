/*
 * Stand-in for the Android support library's ArraySet (not served by Maven Central in the version
 * this app needs): a java.util set under the support library's name.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Keeps insertion order, whereas the support ArraySet orders items by hash code.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}

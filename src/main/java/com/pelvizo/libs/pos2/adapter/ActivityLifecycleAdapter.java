/*
 * Declares an empty public adapter class with no fields or methods.
 */
package com.pelvizo.libs.pos2.adapter;

public class ActivityLifecycleAdapter {
}

/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.mivatix.edt.rsv.preferences;

public class PreferenceInitializer {
}

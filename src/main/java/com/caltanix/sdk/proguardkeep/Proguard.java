package com.caltanix.sdk.proguardkeep;

/**
 * Marks a class whose names obfuscation must keep, as Unity calls it by name.
 */
public interface Proguard {
}

package com.quatera.pokey.configuration;

/**
 * Settings stores the region by name, so renaming a constant makes a stored value fall back to EU.
 */
public enum Region {
    EU

}

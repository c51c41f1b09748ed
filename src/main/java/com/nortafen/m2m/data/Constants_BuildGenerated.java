package com.nortafen.m2m.data;

/**
 * Build constants of the SDK release (rels 339, build 411), the base of M2mConstants.
 */
public class Constants_BuildGenerated {
    public static final String VERSION = "339-411";
}

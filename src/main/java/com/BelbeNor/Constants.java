package com.BelbeNor;

/**
 * Build-wide switches. DemoVersion selects the demo edition: saving files, quick lists, maps,
 * range maps, extended descriptions and region ticks end in a demo message.
 */
public class Constants {

    public static final boolean DemoVersion = true;

}

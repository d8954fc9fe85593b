package com.gardarex.phonegap.plugin.backgroundservice.sample;

/**
 * Global Param
 */
public class Globals {

}

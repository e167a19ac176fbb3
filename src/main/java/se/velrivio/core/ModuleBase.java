package se.velrivio.core;

/**
 * Core class for the VelriVio modules
 */
public abstract class ModuleBase extends VelriVioBase {


}

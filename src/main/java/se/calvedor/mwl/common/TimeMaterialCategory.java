package se.calvedor.mwl.common;

/**
 * A category of time/material articles.
 */
public class TimeMaterialCategory {
}

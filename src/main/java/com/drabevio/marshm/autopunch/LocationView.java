package com.drabevio.marshm.autopunch;

/**
 * The type of LocationTracker._locview; nothing in this code calls a member of it.
 */
public class LocationView {
}

package com.sap.cds.ql;

/**
 * Marker for items that can be placed into a select list.
 */
public interface Selectable {

}

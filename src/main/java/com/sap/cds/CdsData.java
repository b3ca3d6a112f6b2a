package com.sap.cds;

import java.util.Map;

/**
 * Structured data as a map from element names to values.
 */
public interface CdsData extends Map<String, Object> {

}

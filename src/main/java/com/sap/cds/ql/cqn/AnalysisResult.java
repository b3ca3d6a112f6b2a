package com.sap.cds.ql.cqn;

import java.util.Map;

import com.sap.cds.reflect.CdsEntity;

/**
 * The result of analyzing a statement or reference with the {@link CqnAnalyzer}.
 */
public interface AnalysisResult extends Path {

	/**
	 * The root entity is where the ref starts, the target entity where it ends.
	 */
	CdsEntity rootEntity();

	Map<String, Object> rootKeys();

	CdsEntity targetEntity();

	Map<String, Object> targetKeys();

	Map<String, Object> targetKeyValues();

	Map<String, Object> targetValues();

}

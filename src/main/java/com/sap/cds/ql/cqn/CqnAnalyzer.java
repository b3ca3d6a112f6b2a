package com.sap.cds.ql.cqn;

import com.sap.cds.ql.impl.CqnAnalyzerImpl;
import com.sap.cds.reflect.CdsModel;

/**
 * Analyzes CQN statements and references against a CDS model.
 */
public class CqnAnalyzer {

	private final CdsModel model;
	private final CqnAnalyzerSPI spi;

	/**
	 * Private; instances come from create, which fixes the model for every later call.
	 */
	private CqnAnalyzer(CdsModel model, CqnAnalyzerSPI spi) {
		this.model = model;
		this.spi = spi;
	}

	/**
	 * Creates an analyzer for the given model.
	 * 
	 * @param model the CDS model
	 * @return the analyzer
	 */
	public static CqnAnalyzer create(CdsModel model) {
		// The SPI methods take the model as an argument, so this analyzer passes it on each call.
		return new CqnAnalyzer(model, new CqnAnalyzerImpl());
	}

	/**
	 * Resolves a reference to a structured type.
	 * 
	 * @param ref the reference
	 * @return the analysis result
	 */
	public AnalysisResult analyze(CqnStructuredTypeRef ref) {
		return spi.analyze(model, ref);
	}

	/**
	 * Resolves the target of a query.
	 * 
	 * @param query the query
	 * @return the analysis result
	 */
	public AnalysisResult analyze(CqnSelect query) {
		return spi.analyze(model, query);
	}

	/**
	 * Resolves the target of the update like that of a query.
	 */
	public AnalysisResult analyze(CqnUpdate update) {
		return spi.analyze(model, update);
	}

	/**
	 * Resolves the target of the delete like that of a query.
	 */
	public AnalysisResult analyze(CqnDelete delete) {
		return spi.analyze(model, delete);
	}

	/**
	 * Takes no model: the answer depends only on the statement.
	 */
	public boolean isCountQuery(CqnStatement cqn) {
		return spi.isCountQuery(cqn);
	}

	/**
	 * Resolves the ref items of the query's select list against the model.
	 */
	public Iterable<ResolvedRefItem> resolveRefItems(CqnSelect query) {
		return spi.resolveRefItems(model, query);
	}

	/**
	 * The service provider interface that performs the analysis.
	 */
	public interface CqnAnalyzerSPI {

		boolean isCountQuery(CqnStatement cqn);

		AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref);

		AnalysisResult analyze(CdsModel model, CqnSelect query);

		AnalysisResult analyze(CdsModel model, CqnUpdate query);

		AnalysisResult analyze(CdsModel model, CqnDelete query);

		Iterable<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query);

	}

}

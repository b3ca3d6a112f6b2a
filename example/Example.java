/*
 * Runs the library end to end from a command line. It reads a CSN model from the file named by the
 * first argument, or from a default path, and builds a select with a filter and a nested author
 * expand. It writes that select as CQN JSON, parses the JSON back, and analyzes the parsed query
 * against the model to print the target entity and its key values. Finally it builds a two-row
 * result by hand and reads the first row through the Book interface.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.impl.ResultImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

/**
 * Uses the library the way a caller does: reads a model, builds, writes, parses and analyzes a
 * query, and reads a result through a typed interface.
 */
public class Example {

	public interface Book {
		String getTitle();

		Integer getStock();
	}

	public static void main(String[] args) throws Exception {
		CdsModel model;
		// Without an argument the model is read from example/bookshop.json, relative to the
		// working directory; the stream is closed as soon as the model is read.
		try (InputStream csn = new FileInputStream(args.length > 0 ? args[0] : "example/bookshop.json")) {
			model = CdsModelReader.read(csn);
		}
		System.out.println("1. model: entities " + model.entities().map(e -> e.getQualifiedName()).sorted().toList());

		CqnSelect select = Select.from("Bookshop.Books")
				.columns(b -> b.get("title"), b -> b.get("stock"), b -> b.to("author").expand("name"))
				.where(b -> b.get("ID").eq(201).and(b.get("stock").gt(0)));
		String json = select.toJson();
		System.out.println("2. select as CQN: " + json);
		CqnSelect parsed = Select.cqn(json);
		System.out.println("   parsed back:   " + parsed.toJson());

		AnalysisResult analysis = CqnAnalyzer.create(model).analyze(parsed);
		System.out.println("3. target entity: " + analysis.targetEntity().getQualifiedName() + ", key values: "
				+ analysis.targetKeyValues());

		// The rows come from a plain list rather than a query, and no row type is set on the
		// builder.
		Result result = new ResultImpl.Factory().create().rows(List.of(
				Map.of("title", "Wuthering Heights", "stock", 12),
				Map.of("title", "Jane Eyre", "stock", 11)).stream()).result();
		Book first = result.listOf(Book.class).get(0);
		System.out.println("4. first of " + result.list().size() + " rows as Book: " + first.getTitle() + " (stock "
				+ first.getStock() + ")");
	}
}

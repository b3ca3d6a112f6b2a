package com.sap.cds.reflect.impl.reader.model;

/**
 * Holds the literal keys and values used when reading a CSN model; annotation names keep their
 * leading "@", plain CSN property names do not. The class is never instantiated.
 */
public final class CdsConstants {


	// annotation values

	/**
	 * The name of the Annotation to read deletable capability information
	 */
	public static final String ANNOTATION_ISDELETABLE = "@Capabilities.DeleteRestrictions.Deletable";

	/**
	 * The name of the Annotation to read insertable capability information
	 */
	public static final String ANNOTATION_ISINSERTABLE = "@Capabilities.InsertRestrictions.Insertable";

	/**
	 * The name of the Annotation to read updatable capability information
	 */
	public static final String ANNOTATION_ISUPDATABLE = "@Capabilities.UpdateRestrictions.Updatable";

	/**
	 * The name of the Annotation to read draft information
	 */
	public static final String ANNOTATION_DRAFT_ENABLED = "@odata.draft.enabled";

    /**
     * The name of the Annotation to read custom table name information
     */
    public static final String ANNOTATION_PERSISTENCE_NAME = "@cds.persistence.name";

	/**
	 * The name of the Annotation to read ignore output
	 */
	public static final String ANNOTATION_RUNTIME_IGNORE = "@calm.runtime.ignore";

	/**
	 * The name of the Annotation that indicates that insert, update, delete should be cascaded
	 */
	public static final String ANNOTATION_CASCADE_ALL = "@cascade.all";

	/**
	 * The name of the Annotation that indicates that update should be cascaded
	 */
	public static final String ANNOTATION_CASCADE_UPDATE = "@cascade.update";

	/**
	 * The name of the Annotation that indicates that delete should be cascaded
	 */
	public static final String ANNOTATION_CASCADE_DELETE = "@cascade.delete";

	/**
	 * The name of the Annotation that indicates that insert should be cascaded
	 */
	public static final String ANNOTATION_CASCADE_INSERT = "@cascade.insert";

	/**
	 * The name of the Annotation to read draft information
	 */
	public static final String ANNOTATION_DRAFT_PREPARE_ACTION = "@Common.DraftNode.PreparationAction";

	/**
	 * The name of the Annotation to read extended class information
	 */
	public static final String ANNOTATION_JAVA_EXTENDS = "@cds.java.extends";

	/**
	 * The name of the Annotation to read expand information
	 */
	public static final String ANNOTATION_JAVA_EXPAND = "@cds.java.expand";

	/**
	 * The name of the Annotation to read localized information
	 */
	public static final String ANNOTATION_LOCALIZED = "@cds.localized";

	/**
	 * The name of the Annotation to read name of java class
	 */
	public static final String ANNOTATION_CDS_JAVA_NAME = "@cds.java.name";

    /**
     * The name of the Annotation to check if element or type is a auto exposed entity
     */
    public static final String ANNOTATION_CDS_AUTOEXPOSED = "@cds.autoexposed";

    /**
	 * The name of the Annotation to check if element is readOnly
	 */
	public static final String ANNOTATION_READONLY = "@readonly";

	/**
	 * The name of the Annotation to check if element is validFrom
	 */
	public static final String ANNOTATION_VALID_FROM = "@cds.valid.from";

	/**
	 * The name of the annotation for the type of the element
	 */
	public static final String ANNOTATION_ODATA_TYPE = "@odata.Type";

	/**
	 * The name of the annotation to check if the persistence object already exists
	 */
	public static final String ANNOTATION_CDS_PERSISTENCE_EXISTS = "@cds.persistence.exists";

	// CSN values

	/**
	 * Marks the default value for a field in CSN.
	 */
	public static final String DEFAULT = "default";

	/**
	 * Marks a view mapped to a database view
	 */
	public static final String VIEW = "view";

	/**
	 * Top level collection of all definitions
	 */
	public static final String DEFINITIONS = "definitions";

	/**
	 * The kind of a definition
	 */
	public static final String KIND = "kind";

	/**
	 * The elements of a type or an entity such as <entity name="Bookshop.Book"> <elements>
	 */
	public static final String ELEMENTS = "elements";

	/**
	 * The context of an entity, type or service
	 */
	public static final String CONTEXT = "context";

	/**
	 * Marks a service
	 */
	public static final String SERVICE = "service";

	/**
	 * Marks an entity
	 */
	public static final String ENTITY = "entity";

	/**
	 * An abstract property
	 */
	public static final String ABSTRACT = "abstract";

	/**
	 * The items marked in an array
	 */
	public static final String ITEMS = "items";

	/**
	 * The type of an element
	 */
	public static final String TYPE = "type";

	/**
	 * A key attribute for an entity
	 */
	public static final String KEY = "key";

	/**
	 * A not null attribute for an entity
	 */
	public static final String NOT_NULL = "notNull";

	/**
	 * Marks a length attribute of a field
	 */
	public static final String LENGTH = "length";

	/**
	 * Marks a srid attribute of a field
	 */
	public static final String SRID = "srid";

	/**
	 * Marks a precision of a field
	 */
	public static final String PRECISION = "precision";

	/**
	 * Marks a scale attribute of a field
	 */
	public static final String SCALE = "scale";

	/**
	 * An Association type
	 */
	public static final String ASSOCIATION = "cds.Association";

	/**
	 * A Composition type
	 */
	public static final String COMPOSITION = "cds.Composition";

	/**
	 * the target of an composition or assoziation
	 */
	public static final String TARGET = "target";

	/**
	 * the target aspect of an composition or assoziation
	 */
	public static final String TARGET_ASPECT = "targetAspect";

	/**
	 * the cardinality of an composition or assoziation
	 */
	public static final String CARDINALITY = "cardinality";

	/**
	 * The on condition of an association
	 */
	public static final String ON = "on";

	/**
	 * A query keyword.
	 */
	public static final String QUERY = "query";

	/**
	 * A projection keyword.
	 */
	public static final String PROJECTION = "projection";

	/**
	 * An implementation keyword.
	 */
	public static final String IMPL = "impl";

	/**
	 * An actions keyword.
	 */
	public static final String ACTIONS = "actions";

	/**
	 * An action keyword.
	 */
	public static final String ACTION = "action";

	/**
	 * A function keyword.
	 */
	public static final String FUNCTION = "function";

	/**
	 * An returns keyword.
	 */
	public static final String RETURNS = "returns";

	/**
	 * A params keyword.
	 */
	public static final String PARAMS = "params";

	/**
	 * Marks a indexNumber
	 */
	public static final String INDEXNUM = "indexNo";

	/**
	 * The source entity of a projection
	 */
	public static final String SRC = "src";

	/**
	 * max value of annotation
	 */
	public static final String MAX = "max";

	/**
	 * min value of annotation
	 */
	public static final String MIN = "min";

	/**
	 * elements of an association
	 */
	public static final String FOREIGNKEYS = "foreignKeys";

	/**
	 * Redirected possibility
	 */
	public static final String REDIRECTED = "redirected";

	/**
	 * path for Refs
	 */
	public static final String PATH = "path";

	/**
	 * onCond for Consts
	 */
	public static final String ONCOND = "onCond";

	/**
	 * args for nested expression (duration())
	 */
	public static final String ARGS = "args";
	
	/**
	 * op for nested expression (duration())
	 */
	public static final String OP = "op";
	
	/**
	 * origin for redirected
	 */
	public static final String ORIGIN = "origin";
	
	/**
	 * generated field name
	 */
	public static final String GENERATED_FIELD_NAME = "generatedFieldName";
	
	/**
	 * Key of the CSN property that lists the allowed values of an enum type.
	 */
	public static final String ENUM = "enum";
	
	/**
	 * Key naming the function in a CSN function-call expression.
	 */
	public static final String FUNC = "func";

	public static final String CALL = "call";
	
	
	/**
	 * Values of elements
	 */
	public static final String $NOW = "$now";
	/**
	 * Bare forms without the "$" prefix, kept next to the prefixed ones so both spellings can be
	 * matched.
	 */
	public static final String NOW = "now";
	public static final String $USER = "$user";
	public static final String USER = "user";
	/**
	 * Dotted paths below $user; matching on "$user" alone does not cover these strings.
	 */
	public static final String $USER_LOCALE = "$user.locale";
	public static final String $USER_TENANT = "$user.tenant";
	public static final String $UUID = "$uuid";
	/**
	 * A path segment that stands for the current entity; relativePath in CdsModelUtils drops it
	 * when building element paths.
	 */
	public static final String $SELF = "$self";

	/**
	 * Marker for inferred associations
	 */
	public static final String $INFERRED = "$inferred";

	/**
	 * annotated virtual elements
	 */
	public static final String VIRTUAL = "virtual";

	/**
	 * annotated version elements
	 */
	public static final String VERSION = "version";

	/*
	 * Meta properties
	 */

	/**
	 * Marker for compiler version property
	 */
	public static final String CREATOR = "creator";


	/**
	 * The csn property of an annotation
	 */
	public static final String CSN = "csn";

	/**
	 * The cds.localized annotation
	 */
	public static final String CDS_LOCALIZED = "cds.localized";

	/**
	 * The localized property
	 */
	public static final String LOCALIZEDCSN = "localized";

	/**
	 * Marker for sql mapping annotation
	 */
	public static final String SQL_MAPPING = "@sql_mapping";
	
	/**
	 * Key for a plain value entry.
	 */
	public static final String VALUE = "value";
	
	/**
	 * Key for a source entry.
	 */
	public static final String SOURCE = "source";
	
	/**
	 * Marker for keys
	 */
	public static final String KEYS = "keys";

	/**
	 * Marker for namespace
	 */
	public static final String NAMESPACE = "namespace";

	/**
	 * Marker for meta
	 */
	public static final String META = "meta";

	/**
	 * Marker for event
	 */
	public static final String EVENT = "event";

	/**
	 * Marker for payload
	 */
	public static final String PAYLOAD = "payload";
	
	/**
	 * Marker for aspect
	 */
	public static final String ASPECT = "aspect";
    
    /**
     * Marker for syntax
     */
    public static final String $SYNTAX = "$syntax";

    /**
     * Marker for doc
     */
    public static final String DOC = "doc";

	/**
	 * Only static constants; the private constructor blocks instantiation.
	 */
	private CdsConstants() {}
}

package com.sap.cds.reflect;

/**
 * The CDS base types.
 */
public enum CdsBaseType {
	/**
	 * Each CDS name must stay unique, since cdsType returns the first match.
	 */
	UUID("cds.UUID"),
	BOOLEAN("cds.Boolean"),
	INTEGER("cds.Integer"),
	INTEGER64("cds.Integer64"),
	DECIMAL("cds.Decimal"),
	DECIMAL_FLOAT("cds.DecimalFloat"),
	DOUBLE("cds.Double"),
	DATE("cds.Date"),
	TIME("cds.Time"),
	DATETIME("cds.DateTime"),
	TIMESTAMP("cds.Timestamp"),
	STRING("cds.String"),
	LARGE_STRING("cds.LargeString"),
	BINARY("cds.Binary"),
	LARGE_BINARY("cds.LargeBinary");

	private final String cdsName;

	CdsBaseType(String cdsName) {
		this.cdsName = cdsName;
	}

	/**
	 * Returns the CDS name of this type, e.g. "cds.String".
	 * 
	 * @return the CDS name
	 */
	public String cdsName() {
		return cdsName;
	}

	/**
	 * Returns the base type with the given CDS name.
	 * 
	 * @param cdsName the CDS name, e.g. "cds.String"
	 * @return the base type, or null if no base type has this name
	 */
	public static CdsBaseType cdsType(String cdsName) {
		// A linear scan over the fifteen constants, done once for each type that is read.
		for (CdsBaseType type : values()) {
			// The match is exact and case-sensitive; a null name matches nothing, so the result is
			// null.
			if (type.cdsName.equals(cdsName)) {
				return type;
			}
		}
		return null;
	}
}

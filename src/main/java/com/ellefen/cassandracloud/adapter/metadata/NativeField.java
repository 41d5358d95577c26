/*
 * Describes one field of a native object: its SQL and native type, flags such as nullability and
 * key membership, size data, a filter bit mask, and an optional option set, default value and
 * label. A field is built by a constructor or copied. readAttributes then fills it from a Field
 * element, taking each missing attribute from the field that the owner's package metadata caches
 * for the same native type. writeField does the reverse and writes only values that differ from
 * those type defaults, so a write followed by a read against the same defaults restores them.
 * hasFilterFlag maps operation codes onto bits of the filterable mask.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.types.DataType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Metadata describing a single field of a native object.
 */
public abstract class NativeField extends MetadataElement {

	static String revision = "$Revision$";

	/**
	 * Each FLAG_BITn constant is bit n of the filterable mask; FLAG_ALL, 0x03FF, sets all ten bits
	 * 0 through 9, and FLAG_NONE sets none.
	 */
	public static final int FLAG_NONE = 0;	
	public static final int FLAG_BIT0 = 0x0001;
	public static final int FLAG_BIT1 = 0x0002;
	public static final int FLAG_BIT2 = 0x0004;
	public static final int FLAG_BIT3 = 0x0008;
	public static final int FLAG_BIT4 = 0x0010;
	public static final int FLAG_BIT5 = 0x0020;
	public static final int FLAG_BIT6 = 0x0040;
	public static final int FLAG_BIT7 = 0x0080;
	public static final int FLAG_BIT8 = 0x0100;
	public static final int FLAG_BIT9 = 0x0200;
	public static final int FLAG_ALL =  0x03FF;
	
	/**
	 * The object that owns this field.
	 */
	protected final DbObject owner;

	/**
	 * The type of this field
	 */
	protected final int sqlType;

	/**
	 * The driver-specific type name of this field.
	 */
	protected final String nativeType;

	/**
	 * Whether this field may contain NULLs. Defaults to true.
	 */
	protected boolean nullable = true;

	protected boolean unique;

	protected boolean updateable = true;

	protected boolean createable = true;

	protected boolean generated;

	/**
	 * The field is a reference id
	 */
	protected boolean refId;

	protected boolean rowId;

	/**
	 * The name of this field is case-sensitive
	 */
	protected boolean caseSensitive;

	protected boolean externalId;

	protected int length;
	
	protected int precision;

	protected int scale;

	/**
	 * Bit mask of the filter operations the field supports.
	 */
	protected int filterable;

	/**
	 * If this field is part of a key, this is the ordinal
	 * of the field.  Otherwise, this is -1;
	 */
	protected int primaryKeyOrdinal = -1;

	/**
	 * Looked up by name when read, and written back by its name only.
	 */
	protected OptionSet optionSet;
	
	protected String defaultValue;
	
	protected String label;
	
	protected String description;

	protected DataType hsqlType;

	/**
	 * Only the owner and the two types are set here; name stays unset and every other field keeps
	 * its declared starting value, such as nullable, updateable and createable true and
	 * primaryKeyOrdinal -1.
	 */
	protected NativeField(DbObject owner, String nativeType, int sqlType) {
		this.owner = owner;
		this.sqlType = sqlType;
		this.nativeType = nativeType;
	}

	/**
	 * Create a copy of another field for the given owner.
	 */
	protected NativeField(DbObject owner, NativeField f) {
		// The owner comes from the argument rather than from f, so the copy belongs to the new
		// object, while the optionSet and hsqlType references are shared with f.
		this.owner = owner;
		this.name = f.name;
		this.sqlType = f.sqlType;
		this.nativeType = f.nativeType;
		this.nullable = f.nullable;
		this.unique = f.unique;
		this.updateable = f.updateable;
		this.createable = f.createable;
		this.generated = f.generated;
		this.refId = f.refId;
		this.rowId = f.rowId;
		this.caseSensitive = f.caseSensitive;
		this.externalId = f.externalId;
		this.length = f.length;
		this.precision = f.precision;
		this.scale = f.scale;
		this.filterable = f.filterable;
		this.primaryKeyOrdinal = f.primaryKeyOrdinal;
		this.defaultValue = f.defaultValue;
		this.label = f.label;
		this.optionSet = f.optionSet;
		this.hsqlType = f.hsqlType;
	}

	/**
	 * Compares the serialized properties of two fields.
	 */
	public boolean sameAs(NativeField that) {
		// Returns true only when name, native type, every boolean flag, length, precision, scale
		// and filterable match, and default value and label match with nulls treated as equal;
		// sqlType, primaryKeyOrdinal, optionSet and hsqlType are not compared.
		if (this.name.equals(that.name)) {
			if (this.nativeType.equals(that.nativeType)) {
				if (this.nullable == that.nullable) {
					if (this.unique == that.unique) {
						if (this.updateable == that.updateable) {
							if (this.generated == that.generated) {
								if (this.createable == that.createable) {
									if (this.refId == that.refId) {
										if (this.rowId == that.rowId) {
											if (this.caseSensitive == that.caseSensitive) {
												if (this.externalId == that.externalId) {
													if (this.length == that.length) {
														if (this.precision == that.precision) {
															if (this.scale == that.scale) {
																if (this.filterable == that.filterable) {
																	if (equalsNullable(this.defaultValue, that.defaultValue)) {
																		if (equalsNullable(this.label, that.label)) {
																			return true;
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	protected static boolean equalsNullable(String x, String y) {
		// Covers both the case where both are null and the case where they are the same instance;
		// one null and the other not is unequal.
		if (x == y) return true;
		if (x == null || y == null) return false;
		return x.equals(y);
	}

	/**
	 * Copy the properties of another field.
	 */
	@Override
	protected void copyNameFrom(MetadataElement that) {
		// The cast throws ClassCastException for an argument that is not a field; the final
		// sqlType, nativeType and owner keep their values, and only the mutable properties are
		// taken over.
		super.copyNameFrom(that);
		NativeField f = (NativeField)that;
		this.nullable = f.nullable;
		this.unique = f.unique;
		this.generated = f.generated;
		this.updateable = f.updateable;
		this.createable = f.createable;
		this.refId = f.refId;
		this.rowId = f.rowId;
		this.caseSensitive = f.caseSensitive;
		this.externalId = f.externalId;
		this.length = f.length;
		this.precision = f.precision;
		this.scale = f.scale;
		this.filterable = f.filterable;
		this.primaryKeyOrdinal = f.primaryKeyOrdinal;
		this.optionSet = f.optionSet;
		this.defaultValue = f.defaultValue;
		this.label = f.label;
		this.hsqlType = f.hsqlType;
	}

	protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getAttributeValue(null, "name");
		// Load default values from global metadata.
		NativeField defaults = owner.pkg.metadata.getField(nativeType);

		// Each absent attribute takes the value that the defaults field holds for the same native
		// type.
		this.nullable = readBooleanAttribute(xmlReader, null, "nullable", defaults.nullable);
		this.unique = readBooleanAttribute(xmlReader, null, "unique", defaults.unique);
		this.generated = readBooleanAttribute(xmlReader, null, "generated", defaults.generated);
		this.updateable = readBooleanAttribute(xmlReader, null, "updateable", defaults.updateable);
		this.createable = readBooleanAttribute(xmlReader, null, "createable", defaults.createable);
		this.refId = readBooleanAttribute(xmlReader, null, "refid", defaults.refId);
		this.rowId = readBooleanAttribute(xmlReader, null, "rowid", defaults.rowId);
		this.caseSensitive = readBooleanAttribute(xmlReader, null, "caseSensitive", defaults.caseSensitive);
		this.externalId = readBooleanAttribute(xmlReader, null, "externalId", defaults.externalId);
		this.length = readIntAttribute(xmlReader, null, "length", defaults.length);
		this.precision = readIntAttribute(xmlReader, null, "precision", defaults.precision);
		this.scale = readIntAttribute(xmlReader, null, "scale", defaults.scale);
		this.filterable = readIntAttribute(xmlReader, null, "filterable", defaults.filterable);
		this.primaryKeyOrdinal = readIntAttribute(xmlReader, null, "primaryKeyOrdinal", defaults.primaryKeyOrdinal);

		// A row id without an explicit ordinal becomes the first key part.
		if (primaryKeyOrdinal == -1 && rowId) {
			// Example: rowid="true" with no primaryKeyOrdinal and a type default of -1 gives
			// ordinal 0, while an explicit ordinal such as 2 is kept.
			primaryKeyOrdinal = 0;
		}

		String optionSetName = xmlReader.getAttributeValue(null, "optionSet");
		if (optionSetName != null) {
			optionSet = owner.getMetadata().getOptionSet(optionSetName);
		}
		// Unlike the flags, defaultValue and label have no type default and stay null when absent.
		defaultValue = xmlReader.getAttributeValue(null, "defaultValue");
		label = xmlReader.getAttributeValue(null, "label");
		// Advances from the current start tag to the first END_ELEMENT, which for a Field without
		// child elements is its own end tag, so the caller's loop resumes after this field.
		int eventType = xmlReader.getEventType();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			eventType = xmlReader.next();
		}
	}

	/**
	 * Writes the attributes that differ from the defaults of the native type.
	 */
	final void writeField(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeEmptyElement("Field");
		xmlWriter.writeAttribute("name", name);
		xmlWriter.writeAttribute("nativeType", nativeType);
		// These are the same defaults readAttributes uses; an omitted value reads back as whatever
		// the defaults hold at read time.
		NativeField defaults = owner.pkg.metadata.getField(nativeType);
		// No point in comparing labels or default values
		if (nullable != defaults.nullable) {
			xmlWriter.writeAttribute("nullable", Boolean.toString(nullable));
		}
		if (unique != defaults.unique) {
			xmlWriter.writeAttribute("unique", Boolean.toString(unique));
		}
		if (generated != defaults.generated) {
			xmlWriter.writeAttribute("generated", Boolean.toString(generated));
		}
		if (updateable != defaults.updateable) {
			xmlWriter.writeAttribute("updateable", Boolean.toString(updateable));
		}
		if (createable != defaults.createable) {
			xmlWriter.writeAttribute("createable", Boolean.toString(createable));
		}
		if (refId != defaults.refId) {
			xmlWriter.writeAttribute("refid", Boolean.toString(refId));
		}
		if (rowId != defaults.rowId) {
			xmlWriter.writeAttribute("rowid", Boolean.toString(rowId));
		}
		if (primaryKeyOrdinal != defaults.primaryKeyOrdinal) {
			xmlWriter.writeAttribute("primaryKeyOrdinal", Integer.toString(primaryKeyOrdinal));
		}
		if (externalId != defaults.externalId) {
			xmlWriter.writeAttribute("externalId", Boolean.toString(externalId));
		}
		if (caseSensitive != defaults.caseSensitive) {
			xmlWriter.writeAttribute("caseSensitive", Boolean.toString(caseSensitive));
		}
		if (length != defaults.length) {
			xmlWriter.writeAttribute("length", Integer.toString(length));
		}
		if (precision != defaults.precision) {
			xmlWriter.writeAttribute("precision", Integer.toString(precision));
		}
		if (scale != defaults.scale) {
			xmlWriter.writeAttribute("scale", Integer.toString(scale));
		}
		if (filterable != defaults.filterable) {
			xmlWriter.writeAttribute("filterable", Integer.toString(filterable));
		}
		// These three are written whenever they are set, because readAttributes has no type
		// default to fall back on for them.
		if (optionSet != null) {
			xmlWriter.writeAttribute("optionSet", optionSet.name);
		}
		if (defaultValue != null) {
			xmlWriter.writeAttribute("defaultValue", defaultValue);
		}
		if (label != null) {
			xmlWriter.writeAttribute("label", label);
		}
		// The hook runs after all the standard attributes, while the empty Field element is still
		// the current element.
		writeExtras(xmlWriter);
	}

	/**
	 * Allows driver implementations to write additional data
	 * before the field node is closed.
	 */
	protected void writeExtras(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// NOP by default
	}

	/**
	 * Checks that the native driver has set hsqlType.
	 */
	protected void checkHsqlType() {
		// Passes the condition and message to ErrorCheck.check; getPrecisionFromType relies on
		// hsqlType being set.
		ErrorCheck.check(hsqlType != null, "expecting native driver to set hsqlType");
	}

	protected void readField(XMLStreamReader xmlReader) throws XMLStreamException {
		// Only checks that the reader is on a Field start tag; no attributes are read here.
		requireStartElement(xmlReader, "Field");
	}

	public int getSqlType() {
		return sqlType;
	}

	public DbObject getOwner() {
		return owner;
	}

	public OptionSet getOptionSet() {
		return optionSet;
	}

	public String getNativeType() {
		return nativeType;
	}

	/**
	 * Returns the same value as getNativeType.
	 */
	public String getNativeTypeName() {
		return nativeType;
	}

	public abstract int getDisplaySize();

	public int getPrecisionFromType() {
		// Takes precision from hsqlType, not from the precision field; hsqlType must be set first,
		// or this throws NullPointerException.
		return hsqlType.precision;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public void setUpdateable(boolean updateable) {
		this.updateable = updateable;
	}

	public boolean isCreateable() {
		return createable;
	}

	public boolean isRefId() {
		return refId;
	}

	public void setRefId(boolean refId) {
		this.refId = refId;
	}

	public boolean isRowId() {
		return rowId;
	}

	public void setRowId(boolean rowId) {
		this.rowId = rowId;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isExternalId() {
		return externalId;
	}

	public void setExternalId(boolean externalId) {
		this.externalId = externalId;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getFilterable() {
		return filterable;
	}

	public void setFilterable(int filterable) {
		this.filterable = filterable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns false by default.
	 */
	public boolean isFilterSupported(int state) {
		// The method is not final, so subclasses may override it; the base class reports no
		// operation as supported whatever the state.
		return false;
	}

	/**
	 * Tests the filterable mask for the flag of the given operation code.
	 */
	public boolean hasFilterFlag(int stateCode) {
		// Because flags starts at FLAG_NONE, a code not listed below is tested against an empty
		// mask, and (filterable & 0) == 0 holds, so any such code returns true.
		int flags = NativeField.FLAG_NONE;
		switch (stateCode) {
			// The codes do not map to bits in order: 22 uses bit 2 and 26 uses bit 1, and codes 28
			// and 29 have no case.
			case 21:
				flags = NativeField.FLAG_BIT0;
				break;
			case 22:
				flags = NativeField.FLAG_BIT2;
				break;
			case 23:
				flags = NativeField.FLAG_BIT3;
				break;
			case 24:
				flags = NativeField.FLAG_BIT5;
				break;
			case 25:
				flags = NativeField.FLAG_BIT4;
				break;
			case 26:
				flags = NativeField.FLAG_BIT1;
				break;
			case 27:
				flags = NativeField.FLAG_BIT6;
				break;
			case 30:
				flags = NativeField.FLAG_BIT7;
				break;
			case 31:
				flags = NativeField.FLAG_BIT8;
				break;
			case 32:
				flags = NativeField.FLAG_BIT9;
				break;
		}
		// Example: filterable 0x0005 with code 22 gives flags 0x0004, and 0x0005 & 0x0004 =
		// 0x0004, so the result is true; code 26 gives 0x0002, the AND is 0, so the result is
		// false.
		return (filterable & flags) == flags;
	}

	public int getPrimaryKeyOrdinal() {
		return primaryKeyOrdinal;
	}

	public void setPrimaryKeyOrdinal(int primaryKeyOrdinal) {
		this.primaryKeyOrdinal = primaryKeyOrdinal;
	}

	public DataType getHsqlType() {
		return hsqlType;
	}

	/**
	 * Set by the native driver; checkHsqlType and getPrecisionFromType depend on it.
	 */
	public void setHsqlType(DataType hsqlType) {
		this.hsqlType = hsqlType;
	}

	public String getDescription() {
		return description;
	}

}

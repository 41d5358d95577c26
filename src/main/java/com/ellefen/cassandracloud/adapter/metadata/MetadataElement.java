package com.ellefen.cassandracloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * MetadataElement is an abstract base class for all objects that participate in
 * the metadata model. It provides some common behavior and coordinates the
 * basic structure of an element.
 * 
 */
public abstract class MetadataElement {
	static String revision = "$Revision$";

	/**
	 * Name of the metadata object.
	 */
	protected String name;

	/**
	 * File extension for config files.
	 */
	public final static String CONFIG_EXTENSION = ".config";

	/**
	 * File extension for metadata map files.
	 */
	public final static String MAP_EXTENSION = ".map";
	public final static String NATIVE_EXTENSION = ".native";

	public final static String DATABASE_TAG = "Database";
	public final static String SCHEMA_TAG = "Schema";
	public final static String USE_SCHEMA_TAG = "UseSchema";
	public final static String CONFIG_OPTIONS_TAG = "ConfigOptions";
	public final static String SESSION_OPTIONS_TAG = "SessionOptions";
	public final static String USER_TAG = "User";
	public final static String PROPERTY_TAG = "Property";
	public final static String PASSWORD_TAG = "Password";

	public final static String DEFAULT_SCHEMA_ATTR = "defaultSchema";
	public final static String TYPE_ATTR = "type";
	public final static String MODE_ATTR = "mode";

	public final static String MAPPING_TAG = "Mapping";
	public final static String MAP_TAG = "Map";
	public final static String TABLE_TAG = "Table";
	public final static String COLUMN_TAG = "Column";
	public final static String RELATIONSHIP_TAG = "Relationship";
	public final static String EXPORTED_KEYS_TAG = "ExportedKeys";
	public final static String IMPORTED_KEYS_TAG = "ImportedKeys";
	public final static String EXPORTED_KEY_TAG = "ExportedKey";
	public final static String IMPORTED_KEY_TAG = "ImportedKey";

	public final static String SCHEMA_ATTR = "schema";

	public final static String NATIVE_TAG = "Native";
	public final static String PACKAGE_TAG = "Package";
	public final static String PACKAGES_TAG = "Packages";
	public final static String OBJECT_TAG = "Object";
	public final static String FIELD_TAG = "Field";
	public final static String FIELDS_TAG = "Fields";
	public final static String PARENTS_TAG = "Parents";
	public final static String PARENT_TAG = "Parent";
	public final static String CHILDREN_TAG = "Children";
	public final static String CHILD_TAG = "Child";
	public final static String OPTIONS_TAG = "Options";
	public final static String OPTION_TAG = "Option";
	public final static String OPTION_SET_TAG = "OptionSet";
	public final static String KEY_PART_TAG = "KeyPart";

	public final static String CAN_QUERY = "canQuery";
	public final static String CAN_INSERT = "canInsert";
	public final static String CAN_UPDATE = "canUpdate";
	public final static String CAN_DELETE = "canDelete";
	public final static String CAN_QUERY_DELETED = "canQueryDeleted";

	public final static String NAME_ATTR = "name";
	public final static String NATIVE_TYPE_ATTR = "nativeType";
	public final static String NULLABLE_ATTR = "nullable";
	public final static String FILTERABLE_ATTR = "filterable";
	public final static String UNIQUE_ATTR = "unique";
	public final static String UPDATEABLE_ATTR = "updateable";
	public final static String CREATEABLE_ATTR = "createable";
	public final static String GENERATED_ATTR = "generated";
	public final static String LENGTH_ATTR = "length";
	public final static String CASE_SENSITIVE_ATTR = "caseSensitive";
	public final static String PRECISION_ATTR = "precision";
	public final static String SCALE_ATTR = "scale";
	public final static String REF_ID_ATTR = "refid";
	public final static String ROW_ID_ATTR = "rowid";
	public final static String PRIMARY_KEY_ORDINAL_ATTR = "primaryKeyOrdinal";
	public final static String EXTERNAL_ID_ATTR = "externalId";

	public final static String PARENT_OBJECT_ATTR = "parentObject";
	public final static String PARENT_PACKAGE_ATTR = "parentPackage";
	public final static String PARENT_FIELD_ATTR = "parentField";
	public final static String CHILD_OBJECT_ATTR = "childObject";
	public final static String CHILD_PACKAGE_ATTR = "childPackage";
	public final static String CHILD_FIELD_ATTR = "childField";
	public final static String CASCADE_DELETE_ATTR = "cascadeDelete";
	public final static String PARENT_TAG_NAME = "parent";
	public final static String CHILD_TAG_NAME = "child";
	public final static String CHILD_KEY_PART_ATTR = "childKeyPart";
	public final static String PARENT_KEY_PART_ATTR = "parentKeyPart";
	public final static String KEY_PARTS_ATTR = "keyParts";

	public final static String OPTION_SET_ATTR = "optionSet";
	public final static String DEFAULT_VALUE_ATTR = "defaultValue";
	public final static String LABEL_ATTR = "label";
	public final static String IS_DEFAULT_ATTR = "isDefault";

	public final static String OBJECT_NAME_ATTR = "objectName";
	public final static String FIELD_NAME_ATTR = "fieldName";
	public final static String SQL_TYPE_ATTR = "sqlType";
	public final static String PRIMARY_KEY_ATTR = "primaryKey";
	public final static String FOREIGN_KEY_ATTR = "foreignKey";
	public final static String FK_SCHEMA_ATTR = "fkSchema";
	public final static String PK_SCHEMA_ATTR = "pkSchema";
	public final static String FK_TABLE_ATTR = "fkTable";
	public final static String PK_TABLE_ATTR = "pkTable";
	public final static String FK_COLUMN_ATTR = "fkColumn";
	public final static String PK_COLUMN_ATTR = "pkColumn";
	public final static String CAN_NAVIGATE = "canNavigate";
	public final static String PARENT_TO_CHILD = "parentToChild";
	public final static String CHILD_TO_PARENT = "childToParent";

	public final static String VERSION_ATTR = "version";
	public final static String NATIVE_VERSION_ATTR = "nativeVersion";
	public final static String VALUE_ATTR = "value";

	public final static String NATIVE_NAMESPACE = "http://vendor.example/cloud/native";
	public final static String MAP_NAMESPACE = "http://vendor.example/cloud/map";
	public final static String CONFIG_NAMESPACE = "http://vendor.example/cloud/config";
	public final static String SCRIPT_NAMESPACE = "http://vendor.example/cloud/script";

	public final static String SCHEMA_VIEW_TAG = "SchemaView";
	public final static int SCHEMA_VIEW_VERSION = 2;
	public final static String MAPPED_SCHEMA_TAG = "MappedSchema";
	
	public final static String REFRESH_MAP_NEW = "REFRESH_MAP_NEW";

	/**
	 * Returns the name of this metadata object. What this represents depends on
	 * the specific extension of metadata being used. For example in field
	 * metadata this is the name of the column.
	 * 
	 * @return the name of this metadata object.
	 */
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	protected void copyNameFrom(MetadataElement e) {
		name = e.name;
	}

	/**
	 * Reads and parses and then returns an attribute value from XML.
	 * 
	 * @param reader
	 *            the stream to read from.
	 * @param namespace
	 *            the namespace or null if not namespace
	 * @param attr
	 *            the name of the attribute to read.
	 * @param defaultV
	 *            default value is not present.
	 * @return true or false
	 * @throws XMLStreamException 
	 */
	protected static boolean readBooleanAttribute(
			XMLStreamReader reader, String namespace, String attr,
			boolean defaultV) throws XMLStreamException {
		// A missing attribute gives the default. Any present value other than a case-insensitive
		// "true" parses as false.
		String a = reader.getAttributeValue(namespace, attr);
		if (a == null)
			return defaultV;
	
		return Boolean.parseBoolean(a);
	}

	/**
	 * Reads and parses and then returns an integer from XML.
	 * 
	 * @param reader
	 *            the stream to read from.
	 * @param namespace
	 *            the namespace or null if not namespace
	 * @param attr
	 *            the name of the attribute to read.
	 * @param defaultV
	 *            default value is not present.
	 * @return the the integer read.
	 * @throws XMLStreamException 
	 */
	public static int readIntAttribute(XMLStreamReader reader,
			String namespace, String attr, int defaultV) throws XMLStreamException {
		String a = reader.getAttributeValue(namespace, attr);
		if (a == null)
			return defaultV;
	
		// A present but non-numeric value throws NumberFormatException, not XMLStreamException.
		return Integer.parseInt(a);
	}

	/**
	 * Requires reader to be at the start element with the specified tag name.
	 * Throws exception otherwise.
	 * 
	 * @param reader
	 *            stream for the xml.
	 * @param tag
	 *            the tag name.
	 * @throws XMLStreamException 
	 */
	protected static void requireStartElement(XMLStreamReader reader,
			String tag) throws XMLStreamException {
		// A null namespace matches any namespace, so only the event type and the local name are
		// checked.
		reader.require(XMLStreamConstants.START_ELEMENT, null, tag);
	}

	/**
	 * Reads the contents of the last element from XML. Will automatically
	 * advance past the outer element and return only the text contents.
	 * 
	 * @param reader
	 *            the stream to read from.
	 * @return the text contents, or null if there are none.
	 * @throws XMLStreamException 
	 */
	protected static String readElementText(XMLStreamReader reader)
			throws XMLStreamException {
		// Text can arrive as several CHARACTERS events, for example when split around entities. A
		// StringBuilder is created only once a second chunk appears, so the common single-chunk
		// case allocates nothing extra.
		int event = reader.next(); 
		String result = null;
		StringBuilder sb = null; 
		
		while (event != XMLStreamConstants.END_ELEMENT) {
			switch (event) { 
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.CHARACTERS:
				if (result != null) {
					if (sb == null)
						sb = new StringBuilder();
					sb.append(result);
				}
				result = reader.getText();
				break; 
			// Comments, processing instructions and other events are skipped and contribute no
			// text.
			default:
			}
			
			event = reader.next(); 
		}
		
		// Appends the last chunk, which is still held in result and not yet in the builder.
		if (sb != null) {
			sb.append(result);
			result = sb.toString();
		}
		
		return result;
	}
}

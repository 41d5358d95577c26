/*
 * Maps one Cassandra column into the generic field model. It derives key and nullability flags,
 * filter bits, the collection kind, quoted native names and the codec for the column's type. A
 * column is filled either by bindFromSource, when a table is built from parsed source nodes, or by
 * readAttributes, when saved metadata is read back; readAttributes restores the namespaced
 * attributes that writeExtras writes. Components of one tuple share a single codec kept on the
 * owning table. Component 1 creates it and each later component adds its own type, so the columns
 * must be bound or read in component order.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.metadata.DbObject;
import com.ellefen.cassandracloud.adapter.metadata.NativeField;
import com.ellefen.cassandracloud.adapter.metadata.NameUtil;

import java.sql.Types;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class CassandraColumn extends NativeField implements ColumnDescriptor
{
	private static String revision = "$Revision$";
	
    /**
     * Bit masks for the filterable field.
     */
    final static int KEY_FLAGS = 0x81;
    /**
     * Same bits as the 0xbd literal that bindFromSource gives non-partition key columns and
     * $LISTID columns; both this and KEY_FLAGS include INDEXED_FLAG.
     */
    final static int VALUE_FLAGS = 0xbd;
    final static int INDEXED_FLAG = 0x01;

    /**
     * The kinds are distinct bits, but a column holds exactly one at a time, because
     * complexFieldType is always assigned and never combined.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_SET = 1;
    public static final int KIND_LIST = 2;
    public static final int KIND_LIST_ID = 4;
    public static final int KIND_MAP_KEY = 8;
    public static final int KIND_MAP_VALUE = 16;
    public static final int KIND_NESTED = 32;

    public int complexFieldType;
    Codec dataType;

	public String nativeName;
	public String qualifiedName;
	public String quotedTableName;	
	/**
	 * One-based position within a tuple; 0 means the column is not a tuple component.
	 */
	int tupleIndex;
	int numFieldsInTuple;
    String udtElement;
    boolean indexed;
    boolean ordered;
	private ColumnType columnInfo;
	ArrayList<Option> options;
	private CassandraColumn parentField;
	boolean isKey;
	boolean partitionKey;
    boolean keyFlagSet;
	/**
	 * Set only by bindFromSource, so it stays null for a column read back from XML.
	 */
	private SchemaNode.Column sourceColumn;
    String nestedType;

	protected CassandraColumn(DbObject parent, ColumnType column, int ordinal)
	{
		// These are starting values from the given type; bindFromSource later overwrites nullable
		// and filterable and replaces columnInfo.
		super(parent, column.getTypeName(), ordinal);
		columnInfo = column;
		length = columnInfo.getDisplaySize();
		nullable = columnInfo.isSearchable();
		filterable = columnInfo.getDecimalDigits();
		hsqlType = columnInfo.getDataType();
	}
	
	@Override public int getDisplaySize() 
	{
		return columnInfo.getSqlType();
	}

	protected void  bindFromSource(CassandraMetadata metadata, SchemaNode table, SchemaNode.Column source, NameUtil nameMap)
	{
        // Taken from the constructor's type before columnInfo is replaced below; it is then
        // compared with java.sql.Types character codes to decide the length fallback.
        int maxLength = columnInfo.getMaxLength();
        isKey = source.repeated;
		partitionKey = source.required;
		sourceColumn = source;
        nestedType = source.sourceTypeName;
        // KIND_NESTED can still be replaced by a collection kind when a child table's label
        // carries a "$" suffix.
        if (nestedType != null)
            complexFieldType = KIND_NESTED;
		// A nonzero size marks a tuple component: size gives its one-based position and scale
		// gives the number of components.
		if (0 != source.size)
		{
			nativeName = source.label;
			tupleIndex = source.size;
			numFieldsInTuple = source.scale;
		}
		if (null != source.qualifier)
		{
			nativeName = source.label;
			udtElement = source.qualifier;
		}
		indexed = source.signed;
		columnInfo = metadata.schema.getType(getNativeType());
		name = source.name;
		unique = false;
        ordered = source.derived;
        // Key columns are neither nullable nor updateable; a non-key column can still lose
        // nullability just below when the table kind is not KIND_NONE.
        nullable = updateable = !isKey;
		generated = false;
		rowId = false;
        caseSensitive = columnInfo.isCharacterType();
        description = normalizeNestedType(nestedType);

		if (table.position != SchemaNode.KIND_NONE)
			nullable = false;

        // Discards the constructor's value, so only the rules below decide the bits.
        filterable = 0;
        // Key columns get filter flags only when they are hidden or the owning table has type 0.
        // The partition key gets KEY_FLAGS; other key columns get 0xbd and set keyFlagSet.
        if (isKey && (source.alias || ((CassandraTable)getOwner()).tableType == SchemaNode.KIND_NONE))
        {
            if (partitionKey)
				filterable = KEY_FLAGS;
            else {
				filterable = 0xbd;
                keyFlagSet = true;
            }
        }
        // A non-key indexed column ends with just 0x01; the key flag values already contain that
        // bit.
        if (indexed)
            filterable |= INDEXED_FLAG;
        // An unset length on a character column falls back to the display size of the type looked
        // up above.
        if (length == 0 && (maxLength == Types.VARCHAR || maxLength == Types.CHAR || maxLength == Types.LONGVARCHAR))
            length = columnInfo.getDisplaySize();
		int index = -1;
		if (table.parent != null)
		{
            // the label's "$" suffix tells which part of a collection this column holds
            if (-1 < (index = source.label.indexOf("$")))
            {
                nativeName = source.label.substring(0, index);
                String context = source.label.substring(index);
                // Label "tags$LIST" gives native name "tags" and KIND_LIST; the split is at the
                // first "$", so "a$b$SET" gives "a" with context "$b$SET", which, like any unknown
                // suffix, becomes KIND_MAP_VALUE.
                if (context.equals("$SET"))
                    complexFieldType = KIND_SET;
                else if (context.equals("$LIST"))
                {
                    complexFieldType = KIND_LIST;
                    // List and list-id columns replace any key or index bits set above instead of
                    // adding to them.
                    filterable = INDEXED_FLAG;
                }
                else if (context.equals("$LISTID"))
                {
                    complexFieldType = KIND_LIST_ID;
                    filterable = 0xbd;
                }
                else if (context.equals("$MAPKEY"))
                    complexFieldType = KIND_MAP_KEY;
                else
                    complexFieldType = KIND_MAP_VALUE;
            }
            else
                nativeName = source.label;
			// Child-table columns always take the plain codec of their type; nested type text is
			// not parsed on this path.
			dataType = metadata.schema.getCodec(columnInfo);
		}
        else
        {
            if (nestedType != null)
            {
                dataType = createNestedType();
            }
            else if (tupleIndex == 1)
            {
                // The first component creates the tuple codec and stores it on the table so that
                // later components can extend it.
                CassandraTable owner = (CassandraTable)super.owner;
                dataType =  metadata.schema.lookup("tuple");
                dataType.addArgument(metadata.schema.getCodec(columnInfo));
                owner.setTypeDefinition(dataType);
            }
            else if (tupleIndex > 1)
            {
                // Relies on component 1 having been bound earlier on the same table, since the
                // shared codec is fetched from there.
                CassandraTable owner = (CassandraTable)super.owner;
                dataType = owner.getTypeDefinition();
                dataType.addArgument(metadata.schema.getCodec(columnInfo));
            }
            else
            {
                complexFieldType = KIND_NONE;
                dataType = metadata.schema.getCodec(columnInfo);
            }
        }
		// Only a top-level column with no size and no qualifier reaches here unset, and it takes
		// its SQL name.
		if (nativeName == null)
			nativeName = table.parent != null ? source.label : name;
		// Must run last, once nativeName and udtElement are final.
		buildQualifiedNames();
	}
	
	@Override
	protected void checkHsqlType()
	{
		hsqlType = columnInfo.getDataType();
	}

	/**
	 * Makes sure the column has the codec of its type.
	 */
	final void resolveType()
	{
		if (dataType == null)
			dataType = ((CassandraMetadata)owner.getParentPackage().getMetadata()).schema.getCodec(columnInfo);
	}

	final ColumnType getColumnInfo()
	{
		return columnInfo;
	}
	
	final String getNativeName()
	{
		return nativeName;
	}
	
	final CassandraColumn getParentField()
	{
		return parentField;
	}
	
	/**
	 * Returns the label of the first option with the given value, or null when there are no
	 * options or no match.
	 */
	final String getOptionLabel(int value)
	{
		String label = null;
		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				Option option = options.get(i);
				if (option.value == value)
					return option.label;
			}
		}
		return label;
	}

	@SuppressWarnings("unused")
	final int getOptionValue(String label)
	{
		if (options != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				Option option = options.get(i);
				if (option.label.equalsIgnoreCase(label))
					return option.value;
			}
		}
		return -1;
	}

	static class Option
	{
		int value;		
		String label;		
	}
	
	@Override
	protected void readField(XMLStreamReader reader) throws XMLStreamException
	{
		// Each Option element adds a value, defaulting to 0, and a label; the loop ends at the
		// first end tag it meets.
		requireStartElement(reader, "Options");
		options = new ArrayList<Option>();
		int tag = reader.next();
		while (tag != XMLStreamConstants.END_ELEMENT)
		{
			if (tag == XMLStreamConstants.START_ELEMENT)
			{
				requireStartElement(reader, "Option");
				Option option = new Option();
				option.value = readIntAttribute(reader, null, "value", 0);
				option.label = reader.getAttributeValue(null, "label");
				// Consumes the Option's own end tag so the loop stops only at the closing Options
				// tag; this expects each Option to be an empty element.
				reader.next();
				options.add(option);
			}
			tag = reader.next();
		}
	}

	public Codec getDataType() {
		return dataType;
	}

	@Override
	protected void writeExtras(XMLStreamWriter writer) throws XMLStreamException
	{
		// The source column exists only after bindFromSource; a column read back from XML has
		// none, and its parent relationship attributes are not written again.
		SchemaNode declaringTable = sourceColumn == null ? null : sourceColumn.owner.parent;
		boolean parentRelationship = false;
		// nativeName is written only when it differs from name, and readAttributes restores it
		// from name when it is absent; both fill paths leave it non-null, which this equals call
		// needs.
		if (!nativeName.equals(name))
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
								  "http://datadirect.com/cloud/native/cassandra",
								  "nativeName", nativeName);
		if (tupleIndex != 0)
		{
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
					  				"http://datadirect.com/cloud/native/cassandra",
					  				"tupleIndex", Integer.toString(tupleIndex));
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
	  				"http://datadirect.com/cloud/native/cassandra",
	  				"numFieldsInTuple", Integer.toString(numFieldsInTuple));
		}
		if (complexFieldType != KIND_NONE)
		{
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
	  				"http://datadirect.com/cloud/native/cassandra",
	  				"complexFieldType", Integer.toString(complexFieldType));
		}
		if (udtElement != null)
		{
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
	  				"http://datadirect.com/cloud/native/cassandra",
	  				"udtElement", udtElement);
		}
		// indicate parent relationship by attribute of the child table
		parentRelationship = (declaringTable != null && KIND_NONE == complexFieldType);
		if (indexed)
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
			  				"http://datadirect.com/cloud/native/cassandra",
			  				"isIndexed", "true");
		if (partitionKey)
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
			  				"http://datadirect.com/cloud/native/cassandra",
			  				"partitionKey", "true");
		// These two attributes carry no namespace; they name the declaring source table's type and
		// its first column.
		if (parentRelationship)
		{
			writer.writeAttribute("parentObject", declaringTable.typeName);
			writer.writeAttribute("parentField", declaringTable.columns.get(0).name);
		}
        if (nestedType != null)
            writer.writeAttribute(CassandraMetadata.namespacePrefix,
	  				"http://datadirect.com/cloud/native/cassandra",
	  				"nestedType", nestedType);
        if (ordered)
            writer.writeAttribute(CassandraMetadata.namespacePrefix,
	  				"http://datadirect.com/cloud/native/cassandra",
	  				"ordered", "true");
	}

	@Override
	protected void readAttributes(XMLStreamReader reader)
			throws XMLStreamException
	{
		// Tuple, collection and nested attributes must be known before the codec is rebuilt below;
		// absent ones default to 0, false or null.
		nativeName = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "nativeName");
		tupleIndex = readIntAttribute(reader, "http://datadirect.com/cloud/native/cassandra", "tupleIndex", 0);
		numFieldsInTuple = readIntAttribute(reader, "http://datadirect.com/cloud/native/cassandra", "numFieldsInTuple", 0);
		indexed = null != reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "isIndexed");
		partitionKey = null != reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "partitionKey");
		complexFieldType = readIntAttribute(reader, "http://datadirect.com/cloud/native/cassandra", "complexFieldType", 0);
		udtElement = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "udtElement");
        nestedType = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "nestedType");
        ordered = null != reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "ordered");
        description = normalizeNestedType(nestedType);
		super.readAttributes(reader);
		CassandraMetadata metadata = (CassandraMetadata)owner.getParentPackage().getMetadata();
		// Registers the keyspace, table and column names with the metadata's name mapper.
		metadata.nameMapper.mapName(owner.getParentPackage().getName(), owner.getName(), name);	
		if (null == nativeName)
			nativeName = name;
		buildQualifiedNames();
        // Repeats the top-level codec choice of bindFromSource; there is no child-table branch
        // here, and complexFieldType is kept as read.
        if (nestedType != null)
        {
            dataType = createNestedType();
        }
        else if (tupleIndex == 1)
        {
            CassandraTable owner = (CassandraTable)super.owner;
            dataType =  metadata.schema.lookup("tuple");
            dataType.addArgument(metadata.schema.getCodec(columnInfo));
            owner.setTypeDefinition(dataType);
        }
        else if (tupleIndex > 1)
        {
            CassandraTable owner = (CassandraTable)super.owner;
            dataType = owner.getTypeDefinition();
            dataType.addArgument(metadata.schema.getCodec(columnInfo));
        }
        else
        {
            dataType = metadata.schema.getCodec(columnInfo);
        }
		// Key status follows the restored primary key ordinal, where -1 means none.
		isKey = primaryKeyOrdinal > -1;
	}
	
	private final void buildQualifiedNames()
	{
		// For nativeName addr and udtElement city, quotedTableName becomes "addr" and
		// qualifiedName becomes "addr"."city"; without an element only qualifiedName is set, to
		// "addr".
		StringBuilder nameBuf = new StringBuilder(48);
		nameBuf.append('"').append(nativeName).append('"');
		if (udtElement != null)
		{
			quotedTableName = nameBuf.toString();
			nameBuf.append(".\"").append(udtElement).append('"');
		}
		qualifiedName = nameBuf.toString();
	}

    public String getUdtElement()
    {
        return udtElement;
    }

    final Codec createNestedType()
    {
        Codec topLevel = null;
        // The leading identifier names the outer type, which is looked up in the schema; the text
        // from end onward goes to parseTypes for the type arguments.
        final int end = TypeParser.skipIdentifier(nestedType, 0);
		String name = nestedType.substring(0, end);
		CassandraMetadata metadata = (CassandraMetadata)owner.getParentPackage().getMetadata();
		topLevel = metadata.schema.lookup(name);
        // An ordered column freezes the outer codec before its arguments are parsed.
        if (ordered)
            topLevel.setFrozen(true);
		topLevel.parseTypes(nestedType, end);
		return topLevel;
    }

    // rewrites each known type name that stands as a whole token in the nested type
    private final String normalizeNestedType(String nestedType)
    {
        String normalized = nestedType;
        if (normalized != null)
        {
            CassandraMetadata metadata = (CassandraMetadata)owner.getParentPackage().getMetadata();
            int length = metadata.schema.size();
            for (int ordinal = 1; ordinal <= length; ordinal++)
            {
                String name = metadata.schema.typeAt(ordinal).getTypeName();
                int position = normalized.indexOf(name, 0);
                final int matchLength = name.length();
                while (position >= 0)
                {
                    // A match counts only when it follows the start, '(', ':' or ',' and precedes
                    // '(', ')', ',' or '['; in "list(int)" the "int" at index 5 counts, but inside
                    // "point" it does not.
                    if ((position == 0 || -1 != "(:,".indexOf(normalized.charAt(position - 1)))
                            && -1 != "(),[".indexOf(normalized.charAt(position + matchLength)))
                    {
                        normalized = normalized.substring(0, position) + name + normalized.substring(position + matchLength);
                    }
                    position = normalized.indexOf(name, position + 1);
                }
            }
        }
        return normalized;
    }

	/**
	 * The scale of the HSQL type.
	 */
	@Override
	public int getScale() 
	{
		return hsqlType.scale;
	}
}

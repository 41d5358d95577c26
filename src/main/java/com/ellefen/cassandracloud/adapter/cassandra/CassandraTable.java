/*
 * Models one Cassandra table or derived child table in the metadata tree. loadFromSource turns a
 * parsed source node into CassandraColumn fields in source order and numbers the key columns. It
 * then links the table to its children and, when it has hidden columns, to its parent. writeExtras
 * and readBody carry the parent name and table kind through XML. typeDefinition holds the tuple
 * codec that the table's tuple component columns build together.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.metadata.ChildKey;
import com.ellefen.cassandracloud.adapter.metadata.DbObject;
import com.ellefen.cassandracloud.adapter.metadata.NativeField;
import com.ellefen.cassandracloud.adapter.metadata.NameUtil;
import com.ellefen.cassandracloud.adapter.metadata.ParentKey;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class CassandraTable extends DbObject
{
	private static String revision = "$Revision$";
	
	/**
	 * Null for a top-level table, in which case writeExtras writes neither attribute.
	 */
	String parentObject;
	int tableType;
	/**
	 * Number the relationship names; each add call advances its counter before building the name.
	 */
	int parentRelationshipCount;
	int childRelationshipCount;
	Codec typeDefinition;
	
	public CassandraTable(CassandraKeyspace parent)
    {
		super(parent);
    }

	@Override
    protected NativeField createField(String label, int ordinal)
    {
        ColumnType info = ((CassandraMetadata)pkg.getMetadata()).schema.getType(label);
        return new CassandraColumn(this, info, ordinal);
    }

	protected void loadFromSource(SchemaNode table, NameUtil nameNapper)
	{
		name = table.typeName;
		parentObject = null == table.parent ? null : table.parent.typeName;
		tableType = table.position;
		ArrayList<SchemaNode.Column> cols = table.columns;
		int columnCount = cols.size();
		CassandraMetadata metadata = (CassandraMetadata)getMetadata();
		ArrayList<NativeField> objects = new ArrayList<NativeField>(columnCount);
		int pkCount = 0;
		int pkOrdinal = 0;
		int hiddenCount = 0;
		for (int ordinal = 0; ordinal < columnCount; ordinal++)
		{
			SchemaNode.Column nativeType = cols.get(ordinal);
			CassandraColumn column = new CassandraColumn(this, nativeType.type, ordinal);
			// Key columns get consecutive ordinals in column order: if a and c are flagged among
			// a, b, c, then a gets 0, c gets 1 and pkCount ends at 2.
			if (nativeType.repeated)
			{
				pkCount++;
				column.setPrimaryKeyOrdinal(pkOrdinal++);
			}
			column.bindFromSource(metadata, table, nativeType, nameNapper);
            if (nativeType.alias)
				hiddenCount++;
			objects.add(column);
		}
		// Fields are set before relationships are added, because addChildRelationship reads them
		// back through getColumn.
		setFields(objects);
		if (null != table.children)
			for (SchemaNode child : table.children)
				addChildRelationship(child.columns, child.typeName, pkCount);
		if (hiddenCount > 0)
		{
           // Expects a parent node; this table's first hiddenCount columns are paired with the
           // parent's first column names.
           addParentRelationship(objects, table.parent.columns, hiddenCount);
		}
	}

    private final void addParentRelationship(ArrayList<NativeField> columns, ArrayList<SchemaNode.Column> keys, int keyCount)
    {
        ParentKey key;
        // Names start at parent_relationship1; if a key of that name already exists, nothing is
        // added, though the counter has still moved on.
        String parentKeyName = "parent_relationship" + ++parentRelationshipCount;
        if (null != findParentRelationship(parentKeyName))
            return;
        key = new ParentKey(this, keyCount);
        key.setName(parentKeyName);
        key.setParentObject(parentObject);
        // Parent links are optional, while child links are mandatory and cascade deletes.
        key.setMandatory(false);
        for (int index = 0; keyCount > index; ++index)
        {
            key.setKeyField(index, columns.get(index));
            key.setKeyName(index, keys.get(index).name);
        }
        parentKeys.add(key);
    }

    public void addChildRelationship(ArrayList<SchemaNode.Column> keys, String child, int keyCount)
    {
        ChildKey key;
        String childKeyName = "child_relationship" + ++childRelationshipCount;
        if (null != findChildRelationship(childKeyName))
            return;
        key = new ChildKey(this, keyCount);
        key.setName(childKeyName);
        key.setChildObject(child);
        key.setMandatory(true);
        key.setCascadeDelete(true);
        for (int index = 0; keyCount > index; ++index)
        {
            key.setKeyField(index, getColumn(index));
            key.setKeyPart(index, keys.get(index).name);
        }
        childKeys.add(key);
    }

	@Override
	protected void writeExtras(XMLStreamWriter writer)
			throws XMLStreamException 
	{
		if (parentObject != null)
		{
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
								  "http://datadirect.com/cloud/native/cassandra",
								  "parentObject", parentObject);
			writer.writeAttribute(CassandraMetadata.namespacePrefix,
					  "http://datadirect.com/cloud/native/cassandra",
					  "tableType", SchemaNode.KIND_NAMES[tableType]);
		}
	}

	@Override
	protected void readBody(XMLStreamReader reader) throws XMLStreamException
	{
		// Attributes are read while the reader still sits on the table's start element, since StAX
		// exposes them only there.
		parentObject = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "parentObject");
		String kind = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "tableType");
		super.readBody(reader);
		CassandraMetadata metadata = (CassandraMetadata)pkg.getMetadata();
		metadata.nameMapper.mapName(pkg.getName(), name, null);	
		// Kind names are matched from index 1 to KIND_MAX; an absent or unknown name leaves
		// tableType unchanged.
		for (int kindOrdinal = 1; kindOrdinal <= SchemaNode.KIND_MAX; kindOrdinal++)
		{
			if (SchemaNode.KIND_NAMES[kindOrdinal].equals(kind))
			{
				tableType = kindOrdinal;
				break;
			}
		}
	}

	final String getParentObject()
	{
		return parentObject;
	}

	public void setTypeDefinition(Codec typeDefinition)
	{
		this.typeDefinition = typeDefinition;
	}

	public Codec getTypeDefinition()
	{
		return this.typeDefinition;
	}	
}

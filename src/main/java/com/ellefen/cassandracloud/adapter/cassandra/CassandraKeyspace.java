/*
 * Holds the tables of one keyspace. They are built either by loadTables from parsed source nodes
 * or by the inherited XML read, which makes each table through createObject. After that read, the
 * keyspace name is registered with the metadata's name mapper. No extra attributes are written.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.metadata.DbObject;
import com.ellefen.cassandracloud.adapter.metadata.MetadataPackage;
import com.ellefen.cassandracloud.adapter.metadata.NameUtil;
import com.ellefen.cassandracloud.adapter.metadata.NativeMetadata;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class CassandraKeyspace extends MetadataPackage
{
	CassandraKeyspace(final NativeMetadata metadata, final boolean connectionPackage)
	{
		super(metadata);
		this.connectionPackage = connectionPackage;
	}

	@Override
	protected void writeExtras(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	@Override
	protected void readBody(XMLStreamReader reader) throws XMLStreamException
	{
		super.readBody(reader);
		CassandraMetadata metadata = (CassandraMetadata)this.metadata;
		metadata.nameMapper.mapName(name, null, null);
	}
	

	@Override
	protected DbObject createObject()
	{
		return new CassandraTable(this);
	}
	
	final void loadTables(final String schema, final ArrayList<String> names, final HashMap<String, SchemaNode> tables, final NameUtil nameMapper)
	{
		// Every entry in names needs a stored node under its mapped key; a missing one hands
		// loadFromSource a null source.
		name = schema;
		ArrayList<DbObject> objects = new ArrayList<DbObject>();
		for (String tableName : names)
		{
			// The lookup key is the mapped keyspace, a dot, then the mapped table name, as the tables
			// were stored.
			SchemaNode source = tables.get(nameMapper.mapName(schema) + '.' + nameMapper.mapName(schema, tableName));
			CassandraTable newTable = new CassandraTable(this);
			newTable.loadFromSource(source, nameMapper);
			objects.add(newTable);
		}
		// Tables keep the order of names.
		setObjects(objects);
	}
}

package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.cassandra.binary2.BigintCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.BlobCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.BooleanCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.DecimalCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.VarintCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.DoubleCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.FloatCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.InetCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.IntCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.TimestampCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.UuidCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.UuidTextCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary2.VarcharCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.BooleanValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.BytesValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.VarintValue;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.DecimalValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.DoubleValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.FloatValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.IntReader;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.IntegerValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.ListType;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.ListValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.LongValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.MapValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.StringValue;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.StringValueFormatter;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.TextValue;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.TimestampValue;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.TupleValue;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.UdtValue;
import com.ellefen.cassandracloud.adapter.cassandra.binary3.UuidValue;
import com.ellefen.cassandracloud.adapter.cassandra.binary4.ByteCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary4.DateCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary4.DurationCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary4.ShortCodec;
import com.ellefen.cassandracloud.adapter.cassandra.binary4.TimeCodec;

import java.sql.Types;
import java.util.HashMap;

/**
 * The codecs of the CQL types for one protocol version: in v2 with 2-byte element lengths, from
 * v3 on with 4-byte ones, and the types v4 added. Scalar codecs are shared; list, set, map, tuple
 * and user type codecs are new on each lookup, as each keeps its own element codecs. Collections,
 * tuples and user types are served from v3 on.
 */
public class TypeRegistry {

	/**
	 * Keyed by lower-case CQL name; several names can share one codec.
	 */
	private final HashMap<String, Codec> codecs = new HashMap<String, Codec>();
	private final int version;

	public TypeRegistry(int version) {
		this.version = version;
		// Version 2 has its own codecs and returns before the table below, so it serves no date,
		// time, smallint, tinyint or duration.
		if (2 == version) {
			put(VarcharCodec.INSTANCE, "ascii", "text", "varchar");
			// A counter is decoded as a bigint.
			put(BigintCodec.INSTANCE, "bigint", "counter");
			put(BlobCodec.INSTANCE, "blob");
			put(BooleanCodec.INSTANCE, "boolean");
			put(DecimalCodec.INSTANCE, "decimal");
			put(DoubleCodec.INSTANCE, "double");
			put(FloatCodec.INSTANCE, "float");
			put(IntCodec.INSTANCE, "int");
			put(TimestampCodec.instance, "timestamp");
			put(UuidCodec.instance, "uuid");
			// timeuuid gets a different codec from uuid.
			put(UuidTextCodec.instance, "timeuuid");
			put(VarintCodec.instance, "varint");
			put(InetCodec.INSTANCE, "inet");
			return;
		}
		// Every version other than 2 gets this table.
		put(TextValue.INSTANCE, "ascii", "text", "varchar");
		put(LongValueFormatter.INSTANCE, "bigint", "counter");
		put(BytesValueFormatter.INSTANCE, "blob");
		put(BooleanValueFormatter.INSTANCE, "boolean");
		put(DecimalValueFormatter.INSTANCE, "decimal");
		put(DoubleValueFormatter.INSTANCE, "double");
		put(FloatValueFormatter.INSTANCE, "float");
		put(IntegerValueFormatter.INSTANCE, "int");
		put(TimestampValue.INSTANCE, "timestamp");
		put(UuidValue.INSTANCE, "uuid");
		put(StringValue.INSTANCE, "timeuuid");
		put(VarintValue.INSTANCE, "varint");
		put(StringValueFormatter.INSTANCE, "inet");
		// Only versions 4 and higher add these types.
		if (4 <= version) {
			put(DateCodec.INSTANCE, "date");
			put(TimeCodec.INSTANCE, "time");
			put(ShortCodec.INSTANCE, "smallint");
			put(ByteCodec.INSTANCE, "tinyint");
			put(DurationCodec.INSTANCE, "duration");
		}
	}

	/** Column types by their code (1 to 25) and by name; kept for the metadata of a session. */
	private final java.util.ArrayList<ColumnType> types = new java.util.ArrayList<ColumnType>();
	private final HashMap<String, ColumnType> typesByName = new HashMap<String, ColumnType>();

	/**
	 * The position plus one is the type code, e.g. varchar is 14 and duration 25, so the order
	 * must not change.
	 */
	private static final String[] TYPE_NAMES = {"ascii", "bigint", "blob", "boolean", "counter",
		"decimal", "double", "float", "inet", "int", "timestamp", "uuid", "timeuuid", "varchar",
		"varint", "list", "map", "set", "tuple", "usertype", "date", "time", "smallint", "tinyint",
		"duration"};

	/**
	 * The codecs of the session's protocol version and the column types, sized by its options.
	 */
	public TypeRegistry(CassandraSession session) {
		// The protocol version is taken from the session's socket, so the socket must exist first.
		// The column types are built for every version, even where no codec serves them.
		this(session.socket.version);
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			ColumnType type = new ColumnType(TYPE_NAMES[i], i + 1, session.getConfig());
			types.add(type);
			typesByName.put(TYPE_NAMES[i], type);
		}
		// text shares the varchar ColumnType, so it reports code 14; it adds no entry to types,
		// and size() stays 25.
		typesByName.put("text", typesByName.get("varchar"));
	}

	public int size() {
		return types.size();
	}

	public ColumnType typeAt(int code) {
		// code is 1-based; 0 or more than size() throws. After the int-only constructor, types is
		// empty, so every code throws.
		return types.get(code - 1);
	}

	/**
	 * The column type of a type name, or of the outer type of a type text such as map(text,int);
	 * null when unknown.
	 */
	public ColumnType getType(String name) {
		ColumnType type = typesByName.get(name.toLowerCase());
		// An empty name skips the fallback, because skipIdentifier needs an index inside the text.
		if (type == null && !name.isEmpty()) {
			// Falls back to the leading identifier, e.g. "map(text,int)" gives "map", code 17. A
			// name that starts with a non-identifier character yields "" and so null.
			type = typesByName.get(name.substring(0, TypeParser.skipIdentifier(name, 0)).toLowerCase());
		}
		return type;
	}

	public Codec getCodec(ColumnType type) {
		return lookup(type.getTypeName());
	}

	private void put(Codec codec, String... names) {
		for (String name : names) {
			// A later put for the same name replaces the earlier codec.
			codecs.put(name, codec);
		}
	}

	/**
	 * The codec of a CQL type name (list, map, set, tuple and usertype take their element types
	 * through parseTypes), or null for a name this version does not serve.
	 */
	public Codec lookup(String name) {
		// Only versions above 2; for version 2 these names fall through to the map, which has no
		// entry, so null.
		if (2 < version) {
			switch (name) {
			// Each collection codec gets its own IntReader, giving the 4-byte element lengths; set
			// uses ListType, not list's class.
			case "list": return new ListValueFormatter(this, new IntReader());
			case "set": return new ListType(this, new IntReader());
			case "map": return new MapValueFormatter(this, new IntReader());
			case "tuple": return new TupleValue(this, new IntReader());
			case "usertype": return new UdtValue(this, new IntReader());
			}
		}
		// Case-sensitive, unlike getType; the keys are lower case.
		return codecs.get(name);
	}

	/**
	 * The CQL type that holds values of a JDBC type, or null when none does.
	 */
	public static String typeName(int jdbcType) {
		// Static and independent of version: it can name a type the version lacks, such as tinyint
		// or date under v2 or v3, for which lookup returns null.
		switch (jdbcType) {
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
		case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: return "varchar";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "blob";
		case Types.BIT: case Types.BOOLEAN: return "boolean";
		case Types.TINYINT: return "tinyint";
		case Types.SMALLINT: return "smallint";
		case Types.INTEGER: return "int";
		case Types.BIGINT: return "bigint";
		case Types.REAL: return "float";
		// In JDBC, FLOAT is double precision and REAL is single precision.
		case Types.FLOAT: case Types.DOUBLE: return "double";
		case Types.DECIMAL: case Types.NUMERIC: return "decimal";
		case Types.DATE: return "date";
		case Types.TIME: return "time";
		case Types.TIMESTAMP: return "timestamp";
		// No JDBC type maps to uuid, inet, duration or the collection types.
		default: return null;
		}
	}
}

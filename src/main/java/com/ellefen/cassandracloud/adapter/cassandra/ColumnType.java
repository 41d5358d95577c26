/*
 * Maps a numeric type code to a fixed set of column metadata and a matching DataType in a single
 * constructor switch, and the getters then return what that switch stored. Most cases use literal
 * sizes, while five take their display size from the CassandraOptions passed in (the decimal case
 * also takes its maximum scale from there), so the same code can describe different widths under
 * different configurations. A code with no case leaves every field null or zero, including
 * dataType.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.sql.types.BinaryDataType;
import com.ellefen.cassandracloud.sql.types.BooleanDataType;
import com.ellefen.cassandracloud.sql.types.CharDataType;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.types.DateTimeDataType;
import com.ellefen.cassandracloud.sql.types.NumericDataType;
import com.ellefen.cassandracloud.sql.types.TypeFactory;

/**
 * Describes a column type by its type code and the JDBC metadata derived from it.
 */

public class ColumnType {
	/** Shared handle to the type factory	*/
	static protected final TypeFactory typeFactory = TypeFactory.getInstance();

	int nullableFlag = 3;

	/** DB type name	*/
	public String typeName;

	/** Type code this descriptor was built for */
	protected int sqlType;

	/**
	 * Takes small values 1 to 5 that differ between cases sharing a dataSize value, e.g. cases 16
	 * to 20 all have dataSize -1 with precision 1 through 5; it is not a digit count, which
	 * numeric cases hold in displaySize.
	 */
	private Integer precision;
	/**
	 * The first constructor argument of every DataType built here and the value getMaxLength
	 * returns; isCharacterType reads it.
	 */
	private int dataSize;
	/**
	 * For numeric cases this is also the digit count handed to NumericDataType, e.g. case 6 passes
	 * the schema's decimal precision both here and to the data type.
	 */
	private Integer displaySize;
	/**
	 * Is 1 in every case but 5, where it is 0; isSearchable reads only this.
	 */
	private Integer radix;
	private Boolean caseSensitive;
	private Integer minScale;
	private Integer maxScale;
	private DataType dataType;

	/**
	 * Display size shared by cases 12 and 13.
	 */
	static final int MAX_DISPLAY = 36;

	public ColumnType(String name, int sqlTypeCode, CassandraOptions schema) {
		typeName = name;
		sqlType = sqlTypeCode;
		// Each case sets all eight fields; when no case matches they keep their defaults, so the
		// Integer and Boolean getters and getDataType return null.
		switch (sqlType) {
		case 1:
			minScale = null;
			maxScale = null;
			dataSize = 12;
			precision = 2;
			caseSensitive = false;
			radix = 1;
			// Sized from the options, so this CharDataType's length follows configuration rather
			// than a literal.
			displaySize = schema.getAsciiSize();
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 2:
			minScale = 0;
			maxScale = 0;
			dataSize = 25;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 19;
			dataType = new NumericDataType(dataSize, 19L, 0, sqlType);
			break;
		case 3:
			minScale = null;
			maxScale = null;
			dataSize = -4;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = schema.getBlobSize();
			dataType = new BinaryDataType(dataSize, displaySize.intValue(), sqlType);
			break;
		case 4:
			minScale = null;
			maxScale = null;
			dataSize = 16;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 1;
			dataType = new BooleanDataType(sqlType);
			break;
		case 5:
			minScale = 0;
			maxScale = 0;
			dataSize = 25;
			precision = 2;
			caseSensitive = true;
			radix = 0;
			displaySize = 19;
			dataType = new NumericDataType(dataSize, 19L, 0, sqlType);
			break;
		case 6:
			minScale = 0;
			maxScale = schema.getDecimalScale();
			dataSize = 3;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = schema.getDecimalPrecision();
			// Decimal precision and scale both come from the options; maxScale is unboxed here, so
			// the scale passed to NumericDataType matches what getMaxScale reports.
			dataType = new NumericDataType(dataSize, displaySize.intValue(), maxScale.intValue(), sqlType);
			break;
		case 7:
			minScale = 0;
			maxScale = 0;
			dataSize = 8;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 15;
			dataType = new NumericDataType(dataSize, 15L, 0, sqlType);
			break;
		case 8:
			minScale = 0;
			maxScale = 0;
			dataSize = 7;
			precision = 2;
			caseSensitive = false;
			radix = 1;
			displaySize = 7;
			dataType = new NumericDataType(dataSize, displaySize.intValue(), 0, sqlType);
			break;
		case 9:
			minScale = null;
			maxScale = null;
			dataSize = 12;
			precision = 3;
			caseSensitive = false;
			radix = 1;
			displaySize = 39;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 10:
			minScale = 0;
			maxScale = 0;
			dataSize = 4;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 10;
			dataType = new NumericDataType(dataSize, 10L, 0, sqlType);
			break;
		case 11:
			minScale = 0;
			maxScale = 3;
			dataSize = 93;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 23;
			// Date-time cases pass dataSize twice and a fractional scale equal to maxScale: 3
			// here, 0 for case 21 and 9 for case 22.
			dataType = new DateTimeDataType(dataSize, dataSize, 3, sqlType);
			break;
		case 12:
			minScale = null;
			maxScale = null;
			dataSize = 1;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = MAX_DISPLAY;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 13:
			minScale = null;
			maxScale = null;
			dataSize = 1;
			precision = 2;
			caseSensitive = false;
			radix = 1;
			displaySize = MAX_DISPLAY;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 14:
			minScale = null;
			maxScale = null;
			dataSize = 12;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = schema.getVarcharSize();
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 15:
			minScale = 0;
			maxScale = 0;
			dataSize = 3;
			precision = 2;
			caseSensitive = false;
			radix = 1;
			displaySize = schema.getVarintPrecision();
			dataType = new NumericDataType(dataSize, displaySize.intValue(), 0, sqlType);
			break;
		case 16:
			minScale = null;
			maxScale = null;
			dataSize = -1;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			// Cases 16 to 20 all use Integer.MAX_VALUE as display size and dataSize -1, differing
			// only in precision.
			displaySize = Integer.MAX_VALUE;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 17:
			minScale = null;
			maxScale = null;
			dataSize = -1;
			precision = 2;
			caseSensitive = false;
			radix = 1;
			displaySize = Integer.MAX_VALUE;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 18:
			minScale = null;
			maxScale = null;
			dataSize = -1;
			precision = 3;
			caseSensitive = false;
			radix = 1;
			displaySize = Integer.MAX_VALUE;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 19:
			minScale = null;
			maxScale = null;
			dataSize = -1;
			precision = 4;
			caseSensitive = false;
			radix = 1;
			displaySize = Integer.MAX_VALUE;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 20:
			minScale = null;
			maxScale = null;
			dataSize = -1;
			precision = 5;
			caseSensitive = false;
			radix = 1;
			displaySize = Integer.MAX_VALUE;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		case 21:
			minScale = 0;
			maxScale = 0;
			dataSize = 91;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 10;
			dataType = new DateTimeDataType(dataSize, dataSize, 0, sqlType);
			break;
		case 22:
			minScale = 0;
			maxScale = 9;
			dataSize = 92;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 18;
			dataType = new DateTimeDataType(dataSize, dataSize, 9, sqlType);
			break;
		case 23:
			minScale = 0;
			maxScale = 0;
			dataSize = 5;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 5;
			dataType = new NumericDataType(dataSize, 5L, 0, sqlType);
			break;
		case 24:
			minScale = 0;
			maxScale = 0;
			dataSize = -6;
			precision = 1;
			caseSensitive = false;
			radix = 1;
			displaySize = 3;
			dataType = new NumericDataType(dataSize, 3L, 0, sqlType);
			break;
		case 25:
			minScale = null;
			maxScale = null;
			dataSize = 12;
			precision = 4;
			caseSensitive = false;
			radix = 1;
			displaySize = 50;
			dataType = new CharDataType(typeFactory, dataSize, displaySize.intValue(), sqlType);
			break;
		default:
			break;
		}
	}

	public String getTypeName() {
		return typeName;
	}

	@Override
	public String toString() {
		return typeName;
	}

	public int getSqlType() {
		return sqlType;
	}

	public boolean isCharacterType() {
		// True for cases 1, 9, 14 and 25 (dataSize 12) and 16 to 20 (dataSize -1).
		return dataSize == 12 || dataSize == -1;
	}

	public Integer getPrecision() {
		return precision;
	}

	public Integer getDisplaySize() {
		return displaySize;
	}

	public Integer getRadix() {
		return radix;
	}

	public Boolean isSearchable() {
		// Unboxes radix, so it is true for every listed case except 5; with an unmatched code
		// radix is null and unboxing throws NullPointerException.
		return radix.intValue() == 1;
	}

	public Boolean isCaseSensitive() {
		return caseSensitive;
	}

	public Integer getMinScale() {
		return minScale;
	}

	public Integer getMaxScale() {
		return maxScale;
	}

	public int getMaxLength() {
		// Returns the dataSize field, not displaySize; e.g. case 10 gives 4 here while
		// getDisplaySize gives 10.
		return dataSize;
	}

	public int getDecimalDigits() {
		// Always 0, even for cases whose maxScale is non-zero such as 11 and 22.
		return 0;
	}

	public DataType getDataType() {
		return dataType;
	}
}

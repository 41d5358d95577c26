/*
 * Orders decimals by numeric value and spills each as its scale followed by the unscaled value as
 * length-prefixed bytes, so the exact scale survives a spill.
 */
package com.ellefen.cassandracloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/** DECIMAL values, held as BigDecimals; 1.0 and 1.00 compare equal. */
public class DecimalComparator extends ColumnComparator {

    @Override
    public int compare(Object a, Object b) {
        return ((BigDecimal) a).compareTo((BigDecimal) b);
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException {
        BigDecimal d = (BigDecimal) value;
        // Example: 1.00 has scale 2 and unscaled value 100, written as the int 2, the length 1 and
        // the byte 0x64; readValue gives toByteArray's form back to the BigInteger constructor.
        out.writeInt(d.scale());
        writeBytes(out, d.unscaledValue().toByteArray());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        int scale = in.readInt();
        return new BigDecimal(new BigInteger(readBytes(in)), scale);
    }
}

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
        byte[] unscaled = d.unscaledValue().toByteArray();
        out.writeInt(d.scale());
        out.writeInt(unscaled.length);
        out.write(unscaled);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException {
        int scale = in.readInt();
        byte[] unscaled = new byte[in.readInt()];
        in.readFully(unscaled);
        return new BigDecimal(new BigInteger(unscaled), scale);
    }
}

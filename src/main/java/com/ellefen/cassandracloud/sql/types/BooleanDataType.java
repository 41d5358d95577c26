/*
 * BOOLEAN type of length one, shown five characters wide, the width of "false".
 */
package com.ellefen.cassandracloud.sql.types;

import java.sql.Types;

public class BooleanDataType extends DataType {

    public BooleanDataType(int nativeType) {
        super(Types.BOOLEAN, 1, 0, nativeType);
    }

    @Override
    public int getDisplaySize() {
        return 5;
    }
}

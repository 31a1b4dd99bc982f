package com.elmenix.modbus.responses;

import com.elmenix.modbus.FunctionCode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

/**
 * A Modbus response whose payload is kept in a ByteBuf, returned by content().
 */
public abstract class ByteBufModbusResponse extends DefaultByteBufHolder {

    private final FunctionCode functionCode;

    protected ByteBufModbusResponse(ByteBuf buffer, FunctionCode functionCode) {
        super(buffer);
        this.functionCode = functionCode;
    }

    public FunctionCode getFunctionCode() {
        return functionCode;
    }
}

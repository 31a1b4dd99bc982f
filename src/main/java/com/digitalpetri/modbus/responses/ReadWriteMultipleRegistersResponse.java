/*
 * Modbus response for the read/write multiple registers function, whose register bytes are kept as
 * the ByteBuf content.
 */
package com.digitalpetri.modbus.responses;

import com.digitalpetri.modbus.FunctionCode;

import io.netty.buffer.ByteBuf;

public class ReadWriteMultipleRegistersResponse extends ByteBufModbusResponse {

    public ReadWriteMultipleRegistersResponse(ByteBuf registers) {
        super(registers, FunctionCode.ReadWriteMultipleRegisters);
    }

    public ByteBuf getRegisters() {
        return super.content();
    }

}

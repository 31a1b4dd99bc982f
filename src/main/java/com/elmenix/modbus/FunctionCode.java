package com.elmenix.modbus;

/**
 * Modbus function codes of the responses this project reads.
 */
public enum FunctionCode {
    ReadWriteMultipleRegisters
}

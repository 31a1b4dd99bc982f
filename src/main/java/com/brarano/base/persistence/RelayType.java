/*
 * Supported relays, each tied to a SwitchType and holding a DTO with label and optional connection
 * settings. The two-argument constructor used by the Shelly entries sets evccTemplate and modbus
 * to null and id and port to -1. The Evcc entries name a template but pass the same null and -1
 * markers for the rest.
 */
package com.brarano.base.persistence;

public enum RelayType {
    ShellyPlugS("ShellyPlugS", SwitchType.Shelly),
    ShellyPlug("ShellyPlug", SwitchType.Shelly),
    Shelly1PM("Shelly1PM", SwitchType.Shelly),

    GoEV3("GoEV3", SwitchType.Evcc, "go-e-v3", null, -1, -1),

    GoECharger("GoECharger", SwitchType.Evcc, "go-e-gemini", null, -1, -1),
    Keba("Keba", SwitchType.Evcc, "keba", null, -1, -1);

    public class DTO {
        public String label;
        public SwitchType switchType;
        public String evccTemplate;
        public String modbus;
        public int id;
        public int port;
    }

    private DTO dto = new DTO();

    RelayType(String label, SwitchType switchType) {
        this.dto.label = label;
        this.dto.switchType = switchType;
        this.dto.evccTemplate = null;
        this.dto.modbus = null;
        this.dto.id = -1;
        this.dto.port = -1;

    }

    RelayType(String label, SwitchType switchType, String evccTemplate, String modbus, int id, int port) {
        this.dto.label = label;
        this.dto.switchType = switchType;
        this.dto.evccTemplate = evccTemplate;
        this.dto.modbus = modbus;
        this.dto.id = id;
        this.dto.port = port;
    }

    public String getLabel() {
        return this.dto.label;
    }

    public SwitchType getSwitchType() {
        return this.dto.switchType;
    }

    /**
     * Returns the shared DTO itself, whose public fields any caller can change.
     */
    public DTO getDto() {
        return this.dto;
    }
}

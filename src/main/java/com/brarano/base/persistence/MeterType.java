/*
 * Catalogue of meter kinds, each holding one DTO with label, phase count, hub flag, allowed
 * purposes, samples per minute and optional connection settings. Two constructors fill that DTO:
 * the short one marks the connection settings as absent, and the long one takes them per constant.
 * Purposes are turned into MeterPurpose DTOs at construction, and getDto exposes the shared,
 * mutable DTO.
 */
package com.brarano.base.persistence;

public enum MeterType {
    SmartPi("SmartPi", 3, true, new MeterPurpose[]{MeterPurpose.Any}, 240),
    iWattMeter("iWattMeter", 3, false, new MeterPurpose[]{MeterPurpose.Any}, 240),
    iWattController("iWattController", 3, true, new MeterPurpose[]{MeterPurpose.Any}, 240),
    leChacal("leChacal", 3, true, new MeterPurpose[]{MeterPurpose.Any}, 120),

    /**
     * Zero phases and no purposes, so toString for these adds no purposes entries.
     */
    IOTHub("IOTHub", 0, true, new MeterPurpose[]{}, 30),
    none("none", 0, false, new MeterPurpose[]{}, 30),

    /**
     * In the long form, null for modbus and -1 for id or port mean the setting is not given. E3DC
     * and Sonnenbatterie keep id -1 but set a port.
     */
    froniusSolarapiV1("froniusSolarapiV1", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Grid, MeterPurpose.Battery}, "fronius-solarapi-v1", null, -1, -1, 30),
    kostalPiko("kostalPiko", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Grid}, "kostal-piko", null, -1, -1, 30),
    kostalPlenticore("kostalPlenticore", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Battery}, "kostal-plenticore", "tcpip", 71, 1502, 30),
    kostalSem("kostalSem", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Battery}, "kostal-ksem", "tcpip", 71, 502, 30),
    kostalSemInverter("kostalSemInverter", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Battery}, "kostal-ksem-inverter", "tcpip", 71, 502, 30),
    SENEChome("SENEChome", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Grid, MeterPurpose.Battery}, "senec-home", null, -1, -1, 30),
    xelectrix("xelectrix", 1, false, new MeterPurpose[]{MeterPurpose.Battery}, "custom", "tcpip", 1, 502, 30),
    E3DC("E3DC", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Grid, MeterPurpose.Battery}, "e3dc", null, -1, 502, 30),
    Sonnenbatterie("Sonnenbatterie", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Grid, MeterPurpose.Battery}, "sonnenbatterie-eco10", null, -1, 8080, 30),
    Sungrow("Sungrow", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Grid}, "sungrow-inverter", "tcpip", 1, 502, 30),

    HuaweiSun2000dongle("HuaweiSun2000dongle", 1, false, new MeterPurpose[]{MeterPurpose.Pv}, "huawei-dongle", "tcpip", 1, 502, 30),
    HuaweiDongleSensor("HuaweiDongleSensor", 1, false, new MeterPurpose[]{MeterPurpose.Pv, MeterPurpose.Grid}, "huawei-dongle-powersensor", "tcpip", 1, 502, 30);

    public class DTO {
        public String label;
        public int phases;
        public boolean isHub;
        public MeterPurpose.DTO[] purposes;
        public String evccTemplate;
        public String modbus;
        public int id;
        public int port;
        public int samplesPerMinute;

        @Override
        public String toString() {
            String result = label
                    + " phases=" + phases
                    + " isHub=" + isHub
                    + " evccTemplate=" + evccTemplate
                    + " modbus=" + modbus
                    + " id=" + id
                    + " port=" + port
                    + " ssamplePerMinute=" + samplesPerMinute;
            // Appends one " purposes=" entry per purpose, so froniusSolarapiV1 ends with "
            // purposes=Pv purposes=Grid purposes=Battery". An empty array adds nothing.
            for (int i = 0; i < purposes.length; i++) {
                result += " purposes=" + purposes[i].label;
            }
            return result;
        }
    }

    private DTO dto = new DTO();

    /**
     * Sets evccTemplate and modbus to null and id and port to -1, the same markers the long
     * constructor receives explicitly for settings that are not given.
     */
    MeterType(String label, int phases, boolean isHub, MeterPurpose[] purposes, int samplePerMinutes) {
        this.dto.label = label;
        this.dto.phases = phases;
        this.dto.isHub = isHub;
        this.dto.purposes = MeterPurpose.getDtoArray(purposes);
        this.dto.evccTemplate = null;
        this.dto.modbus = null;
        this.dto.id = -1;
        this.dto.port = -1;
        this.dto.samplesPerMinute = samplePerMinutes;
    }

    MeterType(String label, int phases, boolean isHub, MeterPurpose[] purposes, String evccTemplate, String modbus, int id, int port, int samplesPerMinute) {
        this.dto.label = label;
        this.dto.phases = phases;
        this.dto.isHub = isHub;
        this.dto.purposes = MeterPurpose.getDtoArray(purposes);
        this.dto.evccTemplate = evccTemplate;
        this.dto.modbus = modbus;
        this.dto.id = id;
        this.dto.port = port;
        this.dto.samplesPerMinute = samplesPerMinute;
    }

    /**
     * Returns the constant's own DTO rather than a copy; its fields are public, so a change made
     * through it is seen by every later caller.
     */
    public DTO getDto() {
        return this.dto;
    }

}

/*
 * Meter purposes, each tied to one MeterCategory, so several purposes share a category; for
 * example, Pv, Wind, Water and Burner are all Production. Each constant owns one DTO with its
 * label and category. getDtoArray maps a purpose array to those same DTO objects in order.
 */
package com.brarano.base.persistence;

public enum MeterPurpose {
    Grid("Grid", MeterCategory.Grid),
    Usage("Usage", MeterCategory.Usage),
    Pv("Pv", MeterCategory.Production),
    Battery("Battery", MeterCategory.Storage),
    Wind("Wind", MeterCategory.Production),
    Water("Water", MeterCategory.Production),
    Burner("Burner", MeterCategory.Production),
    Hydrogen("Hydrogen", MeterCategory.Storage),
    Any("Any", MeterCategory.Any);

    public class DTO {
        public String label;
        public MeterCategory category;
    }

    private DTO dto = new DTO();

    MeterPurpose(String label, MeterCategory category) {
        this.dto.label = label;
        this.dto.category = category;
    }

    public String getLabel() {
        return this.dto.label;
    }

    public MeterCategory getCategory() {
        return this.dto.category;
    }

    /**
     * Returns the constant's own DTO, not a copy, so writing its public fields changes what every
     * caller sees.
     */
    public DTO getDTO() {
        return this.dto;
    }

    public static DTO[] getDtoArray(MeterPurpose[] purposes) {
        DTO[] result = new DTO[purposes.length];
        for (int i = 0; i < purposes.length; i++) {
            result[i] = purposes[i].getDTO();
        }
        return result;
    }
}

/*
 * Maps the single-byte model code reported by a scale to a model and its display name. parseModel
 * searches values() in declaration order and returns the first model with that code; a code
 * matching none, including 0, gives UNKNOWN.
 */
package su.obvaza.netscales.shtrih.mertech;

public enum MertechModel {
    PM_6_1(1, "M-ER 725 PM-6.1"),
    PM_15_2(2, "M-ER 725 PM-15.2"),
    PM_32_5(3, "M-ER 725 PM-32.5"),

    PM_6_1_2(4, "M-ER 725 PM-6.1/2"),
    PM_15_2_5(5, "M-ER 725 PM-15.2/5"),
    PM_32_5_10(6, "M-ER 725 PM-32.5/10"),

    DM_6_1(7, "M-ER 725 DM-6.1"),
    DM_15_2(8, "M-ER 725 DM-15.2"),
    DM_32_5(9, "M-ER 725 DM-32.5"),

    DPM_6_1(10, "M-ER 725 DPM-6.1"),
    DPM_15_2(11, "M-ER 725 DPM-15.2"),
    DPM_32_5(12, "M-ER 725 DPM-32.5"),

    DM_6_1_2(13, "M-ER 725 DM-6.1/2"),
    DM_15_2_5(14, "M-ER 725 DM-15.2/5"),
    DM_32_5_10(15, "M-ER 725 DM-32.5/10"),

    DPM_6_1_2(16, "M-ER 725 DPM-6.1/2"),
    DPM_15_2_5(17, "M-ER 725 DPM-15.2/5"),
    DPM_32_5_10(18, "M-ER 725 DPM-32.5/10"),
    UNKNOWN(0, "UNKNOWN");

    private final int code;
    private final String name;

    MertechModel(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The byte is widened with its sign, so a byte above 127 arrives negative, matches no code and
     * yields UNKNOWN.
     */
    public static MertechModel parseModel(byte modelCode) {
        for (MertechModel model : values()) {
            if (modelCode == model.code) {
                return model;
            }
        }
        return MertechModel.UNKNOWN;
    }
}

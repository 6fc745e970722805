/*
 * Maps the country codes GR and EU to constants. getByCode returns NONE for any code no constant
 * holds, including null, since equals(null) is false.
 */
package gr.lanlaza.greenPass.enums;

public enum CountryVaccineDocEnum {

    GR("GR"),
    EU("EU"),
    NONE("");

    private final String code;

    CountryVaccineDocEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static CountryVaccineDocEnum getByCode(String code) {
        for (CountryVaccineDocEnum e : CountryVaccineDocEnum.values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NONE;
    }

}

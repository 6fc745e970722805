/*
 * Status levels, each tied to a short code. getByCode compares boxed Short values by value and
 * returns INVALID, whose code is 0, for an unknown code or null.
 */
package gr.lanlaza.greenPass.enums;

public enum CovidStatusEnum {

    GREEN((short)1), YELLOW((short)2), RED((short)3), TICKET((short)4), INVALID((short)0);

    private final Short code;

    CovidStatusEnum(Short code) {
        this.code = code;
    }

    public Short getCode() {
        return code;
    }

    public static CovidStatusEnum getByCode(Short code) {
        for (CovidStatusEnum e : CovidStatusEnum.values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return INVALID;
    }

}

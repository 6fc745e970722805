package gr.lanlaza.greenPass.enums;

public enum CovidTestTypeEnum {

    COVID19("J07BX03"), RECOVERY("REC"), RAPID("LP217198-3"), PCR("LP6464-4"), NONE("");

    private final String code;

    CovidTestTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static CovidTestTypeEnum getByCode(String code) {
        // "RAPID" and RAPID's own code give RAPID; any other code is replaced by the PCR code, so
        // the loop always finds RAPID or PCR and NONE is never returned. A null code throws here.
        code = code.equals("RAPID") || code.equals(RAPID.getCode()) ? RAPID.getCode() : PCR.getCode();
        for (CovidTestTypeEnum e : CovidTestTypeEnum.values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NONE;
    }

}

/*
 * Test outcomes, each with a fixed code string. getByCode returns the matching constant, or NONE
 * for null or for any code no constant holds.
 */
package gr.lanlaza.greenPass.enums;

public enum CovidTestResultsEnum {

    NONE(""), NOT_DETECTED("260415000"), DETECTED("260373001");

    private final String code;

    CovidTestResultsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static CovidTestResultsEnum getByCode(String code) {
        for (CovidTestResultsEnum e : CovidTestResultsEnum.values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NONE;
    }

}

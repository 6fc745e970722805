/*
 * Mutable bean for the result of a pass check: holder name, status, validity window, test result
 * and type, a validity flag, issuing country, date of birth and shot number. The two string
 * getters format the validity window for display with formatterGr and return an empty string when
 * a bound is unset. No setter validates its input, so every object field may be null and isValid
 * stays false until set. toString dumps every field.
 */
package gr.lanlaza.greenPass.dto;

import gr.lanlaza.greenPass.enums.CovidStatusEnum;
import gr.lanlaza.greenPass.enums.CovidTestResultsEnum;
import gr.lanlaza.greenPass.enums.CovidTestTypeEnum;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CovidPassResponse {

    /**
     * Minute precision: a LocalDateTime of 2021-07-05T09:30:45 formats as "05-07-2021 09:30", with
     * the seconds dropped. DateTimeFormatter is immutable, so this one public instance can be
     * shared.
     */
    public static final DateTimeFormatter formatterGr = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

    private String fullName;
    private CovidStatusEnum covidStatus;
    /**
     * Either bound may be null; the string getters below turn null into "" instead of throwing.
     */
    private LocalDateTime validFrom, validTo;
    private CovidTestResultsEnum testResult;
    private CovidTestTypeEnum vpType;
    /**
     * Primitive field, so it is false until setValid is called.
     */
    private boolean isValid;
    private String countryVaccineDoc;
    private LocalDate dateOfBirth;
    private String shotNumber;

    /**
     * Leaves every field unset, to be filled through the setters.
     */
    public CovidPassResponse() {
    }

    /**
     * Sets only name and status; the validity window stays null, so both string getters return "".
     */
    public CovidPassResponse(String fullName, CovidStatusEnum covidStatus) {
        this.fullName = fullName;
        this.covidStatus = covidStatus;
    }

    public String getValidFromToString() {
        // The null check avoids the NullPointerException that format would throw on a null
        // temporal.
        return validFrom != null ? formatterGr.format(validFrom) : "";
    }

    public String getValidToString() {
        // Same rule as getValidFromToString, applied to the upper bound.
        return validTo != null ? formatterGr.format(validTo) : "";
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public CovidStatusEnum getCovidStatus() {
        return covidStatus;
    }

    public void setCovidStatus(CovidStatusEnum covidStatus) {
        this.covidStatus = covidStatus;
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public LocalDateTime getValidTo() {
        return validTo;
    }

    public void setValidTo(LocalDateTime validTo) {
        this.validTo = validTo;
    }

    public CovidTestResultsEnum getTestResult() {
        return testResult;
    }

    public void setTestResult(CovidTestResultsEnum testResult) {
        this.testResult = testResult;
    }

    public CovidTestTypeEnum getVpType() {
        return vpType;
    }

    public void setVpType(CovidTestTypeEnum vpType) {
        this.vpType = vpType;
    }

    /**
     * Getter for isValid, named in the boolean "is" style, so the field and accessor share a
     * prefix.
     */
    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public String getCountryVaccineDoc() {
        return countryVaccineDoc;
    }

    public void setCountryVaccineDoc(String countryVaccineDoc) {
        this.countryVaccineDoc = countryVaccineDoc;
    }

    public LocalDate getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(LocalDate dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getShotNumber() {
        return shotNumber;
    }

    public void setShotNumber(String shotNumber) {
        this.shotNumber = shotNumber;
    }

    @Override
    public String toString() {
        // dateOfBirth and shotNumber are wrapped in quotes like strings, so an unset value prints
        // as 'null'.
        return "CovidPassResponse{" +
                "fullName='" + fullName + '\'' +
                ", covidStatus=" + covidStatus +
                ", validFrom=" + validFrom +
                ", validTo=" + validTo +
                ", testResult=" + testResult +
                ", vpType=" + vpType +
                ", isValid=" + isValid +
                ", countryVaccineDoc='" + countryVaccineDoc + '\'' +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                ", shotNumber='" + shotNumber + '\'' +
                '}';
    }
}

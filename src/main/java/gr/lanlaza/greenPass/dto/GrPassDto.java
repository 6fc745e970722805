/*
 * Holds one person's pass data (names, birth date, vaccination dates, test type and result,
 * validity) and fills it from a nested JSON document. mapJsonObjectToDto reads step_info.fields
 * and picks the test type first; that type decides which branch reads the names, dates and
 * results. Event and test dates come from each field's value entry and are parsed with
 * TimeUtils.formatterGR at start of day. setLastEventDate is a helper called only from the
 * vaccination branch, after eventOneDate is set, and writes eventTwoDate from the shot number.
 * Errors are caught and logged, so a failed call keeps whatever fields were set before the
 * failure.
 */
package gr.lanlaza.greenPass.dto;

import gr.lanlaza.greenPass.enums.CovidTestResultsEnum;
import gr.lanlaza.greenPass.enums.CovidTestTypeEnum;
import gr.lanlaza.greenPass.util.TimeUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GrPassDto {

    /**
     * Used only to log the exception that mapJsonObjectToDto swallows.
     */
    private static Logger logger = Logger.getLogger(GrPassDto.class.getName());

    private String firstNameEn;
    private String lastNameEn;
    private String firstNameGr;
    private String lastNameGr;
    private LocalDate dateOfBirth;
    private String shotNumber;
    private String vaccineType;
    private LocalDateTime eventOneDate;
    /**
     * Its meaning depends on methodValue: for vaccinations it is set by setLastEventDate or
     * second_shot_date, and for other documents it is set from valid_until_date.
     */
    private LocalDateTime eventTwoDate;
    private CovidTestTypeEnum methodValue;
    private CovidTestResultsEnum testResult;
    private LocalDateTime dateOfSample;
    private LocalDateTime dateOfResult;
    private String diagnosis;
    /**
     * Set only in the non-vaccination branch, when valid_until_date is present.
     */
    private LocalDateTime validUntilDate;
    private boolean isOfficial;

    public boolean isOfficial() {
        return isOfficial;
    }

    public void setOfficial(boolean official) {
        isOfficial = official;
    }

    public String getFirstNameEn() {
        return firstNameEn;
    }

    public void setFirstNameEn(String firstNameEn) {
        this.firstNameEn = firstNameEn;
    }

    public String getLastNameEn() {
        return lastNameEn;
    }

    public void setLastNameEn(String lastNameEn) {
        this.lastNameEn = lastNameEn;
    }

    public String getFirstNameGr() {
        return firstNameGr;
    }

    public void setFirstNameGr(String firstNameGr) {
        this.firstNameGr = firstNameGr;
    }

    public String getLastNameGr() {
        return lastNameGr;
    }

    public void setLastNameGr(String lastNameGr) {
        this.lastNameGr = lastNameGr;
    }

    public String getShotNumber() {
        return shotNumber;
    }

    public void setShotNumber(String shotNumber) {
        this.shotNumber = shotNumber;
    }

    public String getVaccineType() {
        return vaccineType;
    }

    public void setVaccineType(String vaccineType) {
        this.vaccineType = vaccineType;
    }

    public LocalDateTime getEventOneDate() {
        return eventOneDate;
    }

    public void setEventOneDate(LocalDateTime eventOneDate) {
        this.eventOneDate = eventOneDate;
    }

    public LocalDateTime getEventTwoDate() {
        return eventTwoDate;
    }

    public void setEventTwoDate(LocalDateTime eventTwoDate) {
        this.eventTwoDate = eventTwoDate;
    }

    public CovidTestTypeEnum getMethodValue() {
        return methodValue;
    }

    public void setMethodValue(CovidTestTypeEnum methodValue) {
        this.methodValue = methodValue;
    }

    public CovidTestResultsEnum getTestResult() {
        return testResult;
    }

    public void setTestResult(CovidTestResultsEnum testResult) {
        this.testResult = testResult;
    }

    public LocalDateTime getDateOfSample() {
        return dateOfSample;
    }

    public void setDateOfSample(LocalDateTime dateOfSample) {
        this.dateOfSample = dateOfSample;
    }

    public LocalDateTime getDateOfResult() {
        return dateOfResult;
    }

    public void setDateOfResult(LocalDateTime dateOfResult) {
        this.dateOfResult = dateOfResult;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public LocalDate getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(LocalDate dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public LocalDateTime getValidUntilDate() {
        return validUntilDate;
    }

    public void setValidUntilDate(LocalDateTime validUntilDate) {
        this.validUntilDate = validUntilDate;
    }

    /**
     * Expects json to hold step_info with a fields object, where each field read is an object
     * whose value entry carries the data. Fields are set in place and are never cleared, so a
     * field missing from the JSON keeps its earlier value apart from the defaults below, and
     * reusing one object for two documents can mix their data.
     */
    public void mapJsonObjectToDto(JSONObject json) {
        try {
            // A missing step_info or fields throws JSONException, which the catch turns into a log
            // entry with no field set.
            JSONObject objectStepInfo = json.getJSONObject("step_info");
            JSONObject parentFields = objectStepInfo.getJSONObject("fields");
            // is_official is read from the top-level object, not from fields. parseBoolean on its
            // string form gives true only for a case-insensitive "true".
            if (json.has("is_official")) {
                setOfficial(Boolean.parseBoolean(json.get("is_official").toString()));
            } else {
                setOfficial(false);
            }

            // The test type decides the branch below. A method_value goes through
            // CovidTestTypeEnum.getByCode, which yields RAPID or PCR. A vaccine_type without a
            // method_value means a vaccination, and anything else is treated as recovery.
            // methodValue is therefore non-null at the check that follows.
            if (parentFields.has("method_value")) {
                setMethodValue(CovidTestTypeEnum.getByCode(
                        parentFields.getJSONObject("method_value").get("value").toString()));
            } else if (parentFields.has("vaccine_type")) {
                setMethodValue(CovidTestTypeEnum.COVID19);
            } else {
                setMethodValue(CovidTestTypeEnum.RECOVERY);
            }

            if (this.getMethodValue().equals(CovidTestTypeEnum.COVID19)) {
                // In the vaccination branch, missing English names become empty strings, while a
                // missing Greek name, vaccine type or shot number leaves the earlier value.
                if (parentFields.has("first_name_en")) {
                    setFirstNameEn(parentFields.getJSONObject("first_name_en").get("value").toString());
                } else {
                    setFirstNameEn("");
                }
                if (parentFields.has("last_name_en")) {
                    setLastNameEn(parentFields.getJSONObject("last_name_en").get("value").toString());
                } else {
                    setLastNameEn("");
                }
                if (parentFields.has("first_name_el")) {
                    setFirstNameGr(parentFields.getJSONObject("first_name_el").get("value").toString());
                }
                if (parentFields.has("last_name_el")) {
                    setLastNameGr(parentFields.getJSONObject("last_name_el").get("value").toString());
                }
                if (parentFields.has("vaccine_type")) {
                    setVaccineType(parentFields.getJSONObject("vaccine_type").get("value").toString());
                }
               if (parentFields.has("shot_number")) {
                    setShotNumber(parentFields.getJSONObject("shot_number").get("value").toString());
                }
                // An empty event_1_date is skipped so LocalDate.parse never sees it.
                // setLastEventDate runs only after eventOneDate is set and may overwrite
                // eventTwoDate.
                if (parentFields.has("event_1_date") && !parentFields.getJSONObject("event_1_date").get("value").toString().equals("")) {
                    setEventOneDate(LocalDate.parse(parentFields.getJSONObject("event_1_date").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay());
                    setLastEventDate(parentFields);
                }
               // Older documents carry first/second shot dates instead of event dates
               if(getEventTwoDate() == null && getEventOneDate() == null) {
                   // Reached only when neither event date was set above. A non-empty
                   // second_shot_date is written after setLastEventDate and replaces whatever
                   // eventTwoDate it chose.
                   if (parentFields.has("first_shot_date") && !parentFields.getJSONObject("first_shot_date").get("value").toString().equals("")) {
                       setEventOneDate(LocalDate.parse(parentFields.getJSONObject("first_shot_date").get("value").toString(),
                               TimeUtils.formatterGR).atStartOfDay());
                       setLastEventDate(parentFields);
                   }
                   if (parentFields.has("second_shot_date")
                           && !parentFields.getJSONObject("second_shot_date").get("value").toString().equals("")) {
                       setEventTwoDate(LocalDate.parse(parentFields.getJSONObject("second_shot_date").get("value").toString(),
                               TimeUtils.formatterGR).atStartOfDay());

                   }
               }
               // Vaccination documents carry no test outcome.
               setTestResult(CovidTestResultsEnum.NONE);
            } else {
                // Test and recovery branch: names come from first_name and lastname and are stored
                // as the Greek names.
                if (parentFields.has("first_name")) {
                    setFirstNameGr(parentFields.getJSONObject("first_name").get("value").toString());
                } else {
                    setFirstNameEn("");
                }
                if (parentFields.has("lastname")) {
                    setLastNameGr(parentFields.getJSONObject("lastname").get("value").toString());
                } else {
                    setLastNameEn("");
                }
                if (parentFields.has("result_value")) {
                    // Only the exact value ΑΡΝΗΤΙΚΟ gives NOT_DETECTED; any other value gives
                    // DETECTED.
                    setTestResult(parentFields.getJSONObject("result_value").get("value").toString().equals("ΑΡΝΗΤΙΚΟ")
                            ? CovidTestResultsEnum.NOT_DETECTED
                            : CovidTestResultsEnum.DETECTED);
                }
                if (parentFields.has("date_of_result")) {
                    setDateOfResult(LocalDate.parse(parentFields.getJSONObject("date_of_result").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay());
                }
                if (parentFields.has("dateOfSample")) {
                    setDateOfSample(LocalDate.parse(parentFields.getJSONObject("dateOfSample").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay());
                }
                // A valid_until_date fills both validUntilDate and eventTwoDate, then sets
                // DETECTED last, overriding whatever result_value gave.
                if (parentFields.has("valid_until_date")) {
                    setValidUntilDate(LocalDate.parse(
                            parentFields.getJSONObject("valid_until_date").get("value").toString(), TimeUtils.formatterGR)
                            .atStartOfDay());
                    setEventTwoDate(LocalDate.parse(
                            parentFields.getJSONObject("valid_until_date").get("value").toString(), TimeUtils.formatterGR)
                            .atStartOfDay());
                    setTestResult(CovidTestResultsEnum.DETECTED);
                }
            }
            // The first six digits of the AMKA hold the birth date as ddMMyy
            if (parentFields.has("amka")) {
                // substring(0, 6) throws for an AMKA shorter than six characters, which ends
                // mapping through the catch with the birth date unset.
                String amkaBirth = parentFields.getJSONObject("amka").get("value").toString().substring(0, 6);
                String amkaYear = amkaBirth.substring(amkaBirth.length() - 2);
                String currentYear = String.valueOf(LocalDate.now().getYear());
                int currentYearNumber = Integer.parseInt(currentYear.substring(currentYear.length() - 2));
                String newYear;
                // Two-digit years below the current year's last two digits get the prefix 20, and
                // all others get 19. With current digits 25, a yy of 03 gets 20, while 25 and 98
                // get 19.
                if (Integer.parseInt(amkaYear) >= 0 && Integer.parseInt(amkaYear) < currentYearNumber) {
                    newYear = "20" + amkaYear;
                } else {
                    newYear = "19" + amkaYear;
                }
                // formatterAmka is given the day and month digits followed by the four-digit year
                // built above.
                setDateOfBirth(LocalDate.parse((amkaBirth.substring(0, 4) + newYear), TimeUtils.formatterAmka));
            }
        } catch (Exception e) {
            // Every exception is logged and not rethrown, including a DateTimeParseException from
            // a bad date or a NumberFormatException from setLastEventDate. Callers therefore get
            // no signal that mapping stopped partway.
            logger.severe("Unexpected error" + e);
        }

    }

   /**
    * Derives eventTwoDate from shot_number and does nothing without it. Shot 1 uses event_1_date,
    * replaced by first_shot_date when both exist. Shot 2 uses a non-empty event_2_date. A higher
    * shot n uses event_n_date or, when that is empty, event_(n-1)_date. Any exception propagates
    * to mapJsonObjectToDto's catch.
    */
   private void setLastEventDate(JSONObject parentFields) throws JSONException {
        if(parentFields.has("shot_number")) {
            String shotNumber = parentFields.getJSONObject("shot_number").get("value").toString();
            if (shotNumber.equals("1")) {
                if (parentFields.has("event_1_date")) {
                    setEventTwoDate(LocalDate.parse(parentFields.getJSONObject("event_1_date").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay());
                }
                if (parentFields.has("first_shot_date")) {
                    setEventTwoDate(LocalDate.parse(parentFields.getJSONObject("first_shot_date").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay());
                }
            } else if (shotNumber.equals("2")) {
                if (parentFields.has("event_" + shotNumber + "_date") && !parentFields.getJSONObject("event_" + shotNumber + "_date").get("value").toString().equals("")) {
                    setEventTwoDate(LocalDate.parse(parentFields.getJSONObject("event_" + shotNumber + "_date").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay());
                }
            } else if (parentFields.has("event_" + shotNumber + "_date")) {
                // Without a date for the latest shot fall back to the previous one
                if (parentFields.getJSONObject("event_" + shotNumber + "_date").get("value").toString().equals("")) {
                    // For shot 3 with an empty event_3_date, this reads event_2_date unchanged. A
                    // non-numeric shot number throws NumberFormatException here.
                    setEventTwoDate(LocalDate.parse(parentFields.getJSONObject("event_" + (Integer.parseInt(shotNumber) - 1) + "_date").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay());
                } else {
                    // For shot 3 with event_3_date set, eventTwoDate becomes that date 14 days
                    // earlier.
                    setEventTwoDate(LocalDate.parse(parentFields.getJSONObject("event_" + shotNumber + "_date").get("value").toString(),
                            TimeUtils.formatterGR).atStartOfDay().minusDays(14));
                }
            }
        }
    }
}

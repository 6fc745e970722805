/*
 * Classifies a scanned QR code string and turns it into a CovidPassResponse holding the holder's
 * name, pass type, validity window, test result and a colour status. checkTypeOfQrCode is the only
 * entry point: it creates a fresh shared static response, then sends Greek declaration links to
 * checkGreekPass and "HC1:" payloads to checkEUPass. Both checkers fill that same response, derive
 * dates through the small set*Date helpers and finish with checkCovidStatus, which compares the
 * dates with today. Any exception is caught at the entry point and reported as INVALID.
 */
package gr.lanlaza.greenPass;

import COSE.CoseException;

import com.google.iot.cbor.CborParseException;

import gr.lanlaza.greenPass.EuPass.EuCovidDecoder;
import gr.lanlaza.greenPass.GrPass.GrCovidService;
import gr.lanlaza.greenPass.dto.CovidPassResponse;
import gr.lanlaza.greenPass.dto.EuPassDto;
import gr.lanlaza.greenPass.dto.GrPassDto;
import gr.lanlaza.greenPass.enums.CountryVaccineDocEnum;
import gr.lanlaza.greenPass.enums.CovidStatusEnum;
import gr.lanlaza.greenPass.enums.CovidTestResultsEnum;
import gr.lanlaza.greenPass.enums.CovidTestTypeEnum;
import gr.lanlaza.greenPass.util.TimeUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import org.json.JSONException;

public class Covid {
    /**
     * Shared by every private method: checkTypeOfQrCode replaces it on each call, and the checkers
     * write into it instead of returning a value, so they must only run after that replacement.
     */
    private static CovidPassResponse covidPassResponse;
    /**
     * checkTypeOfQrCode matches against this prefix with contains, after its "show" to
     * "api/declarations" rewrite.
     */
    public static String grUrl = "https://dilosi.services.gov.gr/api/declarations/";
    private static Logger logger = Logger.getLogger(Covid.class.getName());

    /**
     * Returns the response built for this call; the shared static field still points to it until
     * the next call replaces it.
     */
    public static CovidPassResponse checkTypeOfQrCode(String qrCode) {
        // Greek "show" links are turned into the matching API path
        qrCode=qrCode.replace("show","api/declarations");
        covidPassResponse = new CovidPassResponse();
        try {
            // Strings of 60 characters or fewer are never decoded and are reported as TICKET,
            // whatever their content.
            if (qrCode.length() > 60) {
                if (qrCode.contains(grUrl)) {
                    checkGreekPass(qrCode);
                } else if (qrCode.startsWith("HC1:")) {
                    // The EU branch only runs when the string is not also a Greek link, because
                    // the Greek test comes first.
                    checkEUPass(qrCode);
                } else {
                    covidPassResponse.setFullName("");
                    covidPassResponse.setCovidStatus(CovidStatusEnum.INVALID);
                    logger.info("run unknown qrcode or invalid ");
                }
            } else {
                covidPassResponse.setFullName("");
                covidPassResponse.setCovidStatus(CovidStatusEnum.TICKET);
                logger.info("is ticket");
            }
        } catch (Exception e) {
            // Exceptions from decoding, the Greek service, date parsing or a non-numeric shot
            // number all end here, so callers always get a response rather than an exception.
            covidPassResponse.setFullName("");
            covidPassResponse.setCovidStatus(CovidStatusEnum.INVALID);
            logger.severe("exception: " + e);
        }

        return covidPassResponse;
    }

    private static void checkGreekPass(String qrCode) {
        // Validity comes from the Greek service's isOfficial flag; checkCovidStatus returns
        // INVALID for the whole pass when it is false.
        GrPassDto grPassDto = GrCovidService.ResponseApi(qrCode);

        covidPassResponse.setCountryVaccineDoc(CountryVaccineDocEnum.GR.getCode());
        covidPassResponse.setValid(grPassDto.isOfficial());
        covidPassResponse.setDateOfBirth(grPassDto.getDateOfBirth());
        covidPassResponse.setShotNumber(grPassDto.getShotNumber());
        // Vaccine passes use the English name fields, while recovery and test passes below use the
        // Greek ones.
        if (grPassDto.getMethodValue().equals(CovidTestTypeEnum.COVID19)) {
            covidPassResponse.setVpType(CovidTestTypeEnum.COVID19);
            covidPassResponse.setFullName(grPassDto.getLastNameEn() + " " + grPassDto.getFirstNameEn());
            covidPassResponse.setTestResult(grPassDto.getTestResult());
            // Without a second-event date, validFrom stays null, so checkCovidStatus returns RED
            // for an incomplete vaccination.
            if (grPassDto.getEventTwoDate() != null) {
                covidPassResponse.setValidFrom(setCovidVaccineStartDate(grPassDto.getEventTwoDate()));
                covidPassResponse.setValidTo(setCovidVaccineEndDate(covidPassResponse.getValidFrom(), grPassDto.getDateOfBirth(), grPassDto.getShotNumber()));
                logger.info("run greek api for covid: covid vaccine");
            } else {
                logger.info("run greek api for covid: covid vaccine not completed");
            }
        } else if (grPassDto.getMethodValue().equals(CovidTestTypeEnum.RECOVERY)) {
            // Recovery starts on the result date itself, and its end is counted from that start.
            covidPassResponse.setValidFrom(setRecoveryStartDate(grPassDto.getDateOfResult()));
            covidPassResponse.setValidTo(setRecoveryEndDate(covidPassResponse.getValidFrom()));
            covidPassResponse.setTestResult(CovidTestResultsEnum.NONE);
            covidPassResponse.setVpType(CovidTestTypeEnum.RECOVERY);
            covidPassResponse.setFullName(grPassDto.getLastNameGr() + " " + grPassDto.getFirstNameGr());
            logger.info("run european api for covid: covid recovery");
        } else {
            // Any other method is kept as the pass type; only PCR gets the three-day end, and
            // everything else gets the two-day rapid end.
            covidPassResponse.setVpType(grPassDto.getMethodValue());
            covidPassResponse.setFullName(grPassDto.getLastNameGr() + " " + grPassDto.getFirstNameGr());
            covidPassResponse.setValidFrom(grPassDto.getDateOfResult());
            covidPassResponse.setTestResult(grPassDto.getTestResult());
            // For PCR and RAPID, checkCovidStatus recomputes validTo from validFrom anyway, so
            // this value is overwritten for those two types.
            covidPassResponse.setValidTo(grPassDto.getMethodValue().equals(CovidTestTypeEnum.PCR) ?
                    setPcrEndDate(grPassDto.getDateOfResult()) : setRapidEndDate(grPassDto.getDateOfResult()));

            logger.info("run greek api for covid: covid test");
        }
        covidPassResponse.setCovidStatus(checkCovidStatus(covidPassResponse));
        logger.info("run greek api for covid: done");
    }

    private static void checkEUPass(String qrCode) throws DataFormatException, CoseException, CborParseException, JSONException {
        // The decoder's checked exceptions propagate to checkTypeOfQrCode, which maps them to
        // INVALID.
        EuPassDto euPassDto = EuCovidDecoder.Decoder(qrCode);
        covidPassResponse.setCountryVaccineDoc(euPassDto.getCo());
        covidPassResponse.setFullName(euPassDto.getLastNameEn() + " " + euPassDto.getFirstNameEn());
        covidPassResponse.setVpType(euPassDto.getType());
        covidPassResponse.setDateOfBirth(euPassDto.getDob());
        covidPassResponse.setShotNumber(euPassDto.getDn());
        if (euPassDto.getType() == CovidTestTypeEnum.COVID19) {
            // A vaccine entry without a dt value keeps a null validFrom and a blanked name, which
            // leads to RED.
            if (euPassDto.getDt() != null) {
                covidPassResponse.setValidFrom(setCovidVaccineStartDate(euPassDto.getDt()));
                covidPassResponse.setValidTo(setCovidVaccineEndDate(covidPassResponse.getValidFrom(), euPassDto.getDob(), euPassDto.getDn()));
                covidPassResponse.setTestResult(CovidTestResultsEnum.NONE);
                logger.info("run european api for covid: covid vaccine");
            } else {
                covidPassResponse.setFullName("");
                covidPassResponse.setTestResult(CovidTestResultsEnum.NONE);
                logger.info("run european api for covid: covid vaccine not completed ");
            }

        } else if (euPassDto.getType() == CovidTestTypeEnum.RECOVERY) {
            covidPassResponse.setValidFrom(setRecoveryStartDate(euPassDto.getDf()));
            // The end is computed from df directly; this gives the same result as using validFrom,
            // because setRecoveryStartDate returns its input unchanged.
            covidPassResponse.setValidTo(setRecoveryEndDate(euPassDto.getDf()));
            covidPassResponse.setTestResult(CovidTestResultsEnum.NONE);
            logger.info("run european api for covid: covid recovery");
        } else if (euPassDto.getType() == CovidTestTypeEnum.PCR || euPassDto.getType() == CovidTestTypeEnum.RAPID) {
            // Both PCR and RAPID take the sample date unchanged as the start; validTo is left
            // unset here because checkCovidStatus derives it from the type.
            covidPassResponse.setValidFrom(setPcrStartDate(euPassDto.getDr()));
            covidPassResponse.setTestResult(euPassDto.getTr());
            logger.info("run european api for covid: covid test");
        } else {
            // Unknown types return early, so the pass is never marked valid and its status is not
            // recomputed.
            covidPassResponse.setFullName("");
            covidPassResponse.setCovidStatus(CovidStatusEnum.INVALID);
            logger.info("run unknown qrcode or invalid ");
            return;
        }
        // Every decoded EU pass that reaches this point counts as valid; the status then depends
        // only on its dates and test result.
        covidPassResponse.setValid(true);
        covidPassResponse.setCovidStatus(checkCovidStatus(covidPassResponse));
        logger.info("run european api for covid: done ");
    }

    /**
     * Returns INVALID for an invalid pass and RED when no start date exists; otherwise the result
     * depends on the pass type. It also writes validTo for PCR and RAPID, so it has side effects
     * on the response it is given.
     */
    private static CovidStatusEnum checkCovidStatus(CovidPassResponse covidPassResponse) {
        boolean covidStatus;
        if (covidPassResponse.isValid()) {
            if (covidPassResponse.getValidFrom() != null) {
                switch (covidPassResponse.getVpType()) {
                    case COVID19:
                        logger.info("run COVID check");
                        // Vaccine and recovery passes are GREEN when validFrom is at or before the
                        // start of today and validTo is at or after it. For example, a start at
                        // 00:00 today counts, but a start at 00:00 tomorrow does not.
                        covidStatus = covidPassResponse.getValidFrom() != null
                                && ((covidPassResponse.getValidFrom().isBefore(LocalDate.now().atStartOfDay()) || covidPassResponse.getValidFrom().equals(LocalDate.now().atStartOfDay()))
                                && (covidPassResponse.getValidTo().isAfter(LocalDate.now().atStartOfDay()) || covidPassResponse.getValidTo().equals(LocalDate.now().atStartOfDay())));
                        if (covidStatus) {
                            return CovidStatusEnum.GREEN;
                        } else {
                            return CovidStatusEnum.RED;
                        }
                    case RECOVERY:
                        logger.info("run RECOVERY check");
                        covidStatus = ((covidPassResponse.getValidFrom().isBefore(LocalDate.now().atStartOfDay()) || covidPassResponse.getValidFrom().equals(LocalDate.now().atStartOfDay()))
                                && ((covidPassResponse.getValidTo().isAfter(LocalDate.now().atStartOfDay()) || covidPassResponse.getValidTo().equals(LocalDate.now().atStartOfDay()))));
                        if (covidStatus) {
                            return CovidStatusEnum.GREEN;
                        }

                        return CovidStatusEnum.RED;
                    case RAPID:
                        logger.info("run RAPID check");
                        // A rapid test is valid for 2 days from its sample time, and only a
                        // NOT_DETECTED result gives YELLOW.
                        covidPassResponse.setValidTo(covidPassResponse.getValidFrom().plusDays(2L));
                        // The start is compared with the exact current time, but the end only with
                        // the start of today. For example, a sample taken at 10:00 on day 0 ends
                        // at 10:00 on day 2 and still gives YELLOW all of day 2.
                        covidStatus = ((covidPassResponse.getValidFrom().isBefore(LocalDateTime.now()) || covidPassResponse.getValidFrom().equals(LocalDateTime.now()))
                                && (((covidPassResponse.getValidTo().isAfter(LocalDate.now().atStartOfDay()) || covidPassResponse.getValidTo().equals(LocalDate.now().atStartOfDay()))))
                                && (covidPassResponse.getTestResult().equals(CovidTestResultsEnum.NOT_DETECTED)));
                        if (covidStatus) {
                            return CovidStatusEnum.YELLOW;
                        }

                        return CovidStatusEnum.RED;
                    case PCR:
                        logger.info("run PCR check");
                        // PCR works the same way as RAPID, with a 3-day window. For example, a
                        // sample at 10:00 on day 0 stays YELLOW through day 3 and is RED from day
                        // 4.
                        covidPassResponse.setValidTo(covidPassResponse.getValidFrom().plusDays(3L));
                        covidStatus = ((covidPassResponse.getValidFrom().isBefore(LocalDateTime.now()) || covidPassResponse.getValidFrom().equals(LocalDateTime.now()))
                                && ((covidPassResponse.getValidTo().isAfter(LocalDate.now().atStartOfDay()) || covidPassResponse.getValidTo().equals(LocalDate.now().atStartOfDay())))
                                && (covidPassResponse.getTestResult().equals(CovidTestResultsEnum.NOT_DETECTED)));
                        if (covidStatus) {
                            return CovidStatusEnum.YELLOW;
                        }

                        return CovidStatusEnum.RED;
                    default:
                        return CovidStatusEnum.RED;
                }
            } else {
                return CovidStatusEnum.RED;
            }
        } else {
            logger.info("is not a valid qrcode ");
            return CovidStatusEnum.INVALID;
        }
    }

    /**
     * A vaccine pass starts 14 days after the dose date. For example, a dose on day 0 becomes
     * valid on day 14.
     */
    private static LocalDateTime setCovidVaccineStartDate(LocalDateTime validFrom) {
        return validFrom.plusDays(14);
    }

    /**
     * Before a fixed cutoff day, a 7-month window applies in two cases: when the current year
     * minus the birth year exceeds 60 and this is dose 2, or when a 9-month window would run past
     * a second fixed day. Otherwise the window is 9 months. From the cutoff day on, it is always 9
     * months.
     */
    private static LocalDateTime setCovidVaccineEndDate(LocalDateTime validFrom, LocalDate dob, String shotNumber) {
        if (LocalDate.now().atStartOfDay().isBefore(LocalDate.of(2022, 2, 7).atStartOfDay())) {
            // Age is compared by calendar year only, so someone whose birth year is 61 years ago
            // counts as over 60 before their birthday. The shot number is parsed only when that
            // age test passes.
            return (LocalDate.now().getYear() - dob.getYear() > 60
                    && Integer.parseInt(shotNumber) == 2) ? validFrom.plusMonths(7) : ((validFrom.plusMonths(9).isAfter(LocalDate.of(2022, 2, 1).atStartOfDay()))) ? validFrom.plusMonths(7) : validFrom.plusMonths(9);

        } else {
            return validFrom.plusMonths(9);
        }
    }

    private static LocalDateTime setRecoveryStartDate(LocalDateTime validFrom) {
        return validFrom;
    }

    private static LocalDateTime setRecoveryEndDate(LocalDateTime validFrom) {
        // Both outcomes of the condition add 180 days, so a recovery pass always lasts 180 days
        // from its start.
        return validFrom.isBefore(LocalDate.parse("31/10/2021", TimeUtils.formatterGR).atTime(23, 59))
                && LocalDate.now().isBefore(LocalDate.parse("31/01/2022", TimeUtils.formatterGR)) ?
                validFrom.plusDays(180) : validFrom.plusDays(180);
    }

    private static LocalDateTime setRapidEndDate(LocalDateTime validFrom) {
        return validFrom.plusDays(2);
    }


    /**
     * Returns the sample time unchanged; checkEUPass uses it for both PCR and rapid tests.
     */
    private static LocalDateTime setPcrStartDate(LocalDateTime validFrom) {
        return validFrom;
    }

    /**
     * A PCR pass ends 3 days after the sample time, which matches the window checkCovidStatus
     * applies.
     */
    private static LocalDateTime setPcrEndDate(LocalDateTime validFrom) {
        return validFrom.plusDays(3);
    }

}

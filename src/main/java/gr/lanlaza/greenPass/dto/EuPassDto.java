/*
 * Holds the fields read from a decoded certificate's JSON and performs that mapping.
 * mapJsonObjectToDto walks the keys "-260" then "1" and takes the first entry of the "v", "r" or
 * "t" array. It then copies the names from "nam", the date of birth, the entry fields required in
 * every case and whichever optional fields are present. Dates are parsed with the TimeUtils
 * formatters, and codes are converted through the enums' getByCode. Any failure is logged and
 * rethrown as IllegalArgumentException, and fields set before the failure keep their values.
 */
package gr.lanlaza.greenPass.dto;

import gr.lanlaza.greenPass.enums.CovidTestResultsEnum;
import gr.lanlaza.greenPass.enums.CovidTestTypeEnum;
import gr.lanlaza.greenPass.util.TimeUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EuPassDto {
    /**
     * Used only to log a failed mapping before it is rethrown.
     */
    private static Logger logger = Logger.getLogger(EuPassDto.class.getName());

    /**
     * English names come from "gnt"/"fnt" and Greek names from "gn"/"fn" inside "nam".
     */
    private String firstNameEn, lastNameEn, firstNameGr, lastNameGr;
    /**
     * Set by the array branch (COVID19 for "v", RECOVERY for "r"), then overwritten whenever the
     * entry has "tt".
     */
    private CovidTestTypeEnum type;
    private LocalDate dob;
    private String tg;
    private String co;
    private String is;
    private String ci;
    private CovidTestTypeEnum vp;
    private String mp;
    private String ma;
    private String dn;
    private String sd;
    /**
     * All four hold midnight of a parsed date; dt may also be shifted back 14 days, see
     * mapJsonObjectToDto.
     */
    private LocalDateTime dt, du, df , dr ;
    private String fr, sc, tc;
    private CovidTestTypeEnum tt;
    private CovidTestResultsEnum tr;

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

    public CovidTestTypeEnum getType() {
        return type;
    }

    public void setType(CovidTestTypeEnum type) {
        this.type = type;
    }

    public LocalDate getDob() {
        return dob;
    }

    public void setDob(LocalDate dob) {
        this.dob = dob;
    }

    public String getTg() {
        return tg;
    }

    public void setTg(String tg) {
        this.tg = tg;
    }

    public String getCo() {
        return co;
    }

    public void setCo(String co) {
        this.co = co;
    }

    public String getIs() {
        return is;
    }

    public void setIs(String is) {
        this.is = is;
    }

    public String getCi() {
        return ci;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public CovidTestTypeEnum getVp() {
        return vp;
    }

    public void setVp(CovidTestTypeEnum vp) {
        this.vp = vp;
    }

    public String getMp() {
        return mp;
    }

    public void setMp(String mp) {
        this.mp = mp;
    }

    public String getMa() {
        return ma;
    }

    public void setMa(String ma) {
        this.ma = ma;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSd() {
        return sd;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public LocalDateTime getDt() {
        return dt;
    }

    public void setDt(LocalDateTime dt) {
        this.dt = dt;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public LocalDateTime getDu() {
        return du;
    }

    public void setDu(LocalDateTime du) {
        this.du = du;
    }

    public LocalDateTime getDf() {
        return df;
    }

    public void setDf(LocalDateTime df) {
        this.df = df;
    }

    public CovidTestTypeEnum getTt() {
        return tt;
    }

    public void setTt(CovidTestTypeEnum tt) {
        this.tt = tt;
    }

    public CovidTestResultsEnum getTr() {
        return tr;
    }

    public void setTr(CovidTestResultsEnum tr) {
        this.tr = tr;
    }

    public String getSc() {
        return sc;
    }

    public void setSc(String sc) {
        this.sc = sc;
    }

    public LocalDateTime getDr() {
        return dr;
    }

    public void setDr(LocalDateTime dr) {
        this.dr = dr;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public void mapJsonObjectToDto(JSONObject json) {
        try {
            // getJSONObject throws if either key is missing or does not hold an object, which the
            // catch turns into IllegalArgumentException.
            JSONObject objectOneForKeyOne = json.getJSONObject("-260").getJSONObject("1");
            JSONArray objectV;
            // Check Vaccination
            if (objectOneForKeyOne.has("v")) {
                objectV = objectOneForKeyOne.getJSONArray("v");
                setType(CovidTestTypeEnum.COVID19);
            }
            // Check Recover
            else if (objectOneForKeyOne.has("r")) {
                objectV = objectOneForKeyOne.getJSONArray("r");
                setType(CovidTestTypeEnum.RECOVERY);
            }
            // Check Test
            else {
                // No type is set here; for this branch type stays null unless the entry carries
                // "tt". If "t" is also absent, this throws.
                objectV = objectOneForKeyOne.getJSONArray("t");
            }
             // Only the first array element is read, and an empty array throws.
             JSONObject parentV = objectV.getJSONObject(0);

            JSONObject parentNam = objectOneForKeyOne.getJSONObject("nam");
            // get throws on a missing key, so all four name parts are required.
            setFirstNameEn(parentNam.get("gnt").toString());
            setLastNameEn(parentNam.get("fnt").toString());
            setFirstNameGr(parentNam.get("gn").toString());
            setLastNameGr(parentNam.get("fn").toString());
            // The dob text must match TimeUtils.formatterEU, or the parse throws.
            setDob(LocalDate.parse(objectOneForKeyOne.get("dob").toString(), TimeUtils.formatterEU));
            // tg, co, is and ci are read unconditionally, so every entry kind must carry them.
            setTg(parentV.get("tg").toString());
            setCo(parentV.get("co").toString());
            setIs(parentV.get("is").toString());
            setCi(parentV.get("ci").toString());
            // vaccine
            if (parentV.has("vp")) {
                setVp(CovidTestTypeEnum.getByCode(parentV.get("vp").toString()));
            }
            // mp
            if (parentV.has("mp")) {
                setMp(parentV.get("mp").toString());
            }
            // ma
            if (parentV.has("ma")) {
                setMa(parentV.get("ma").toString());
            }
            //dn
            if (parentV.has("dn")) {
                setDn(parentV.get("dn").toString());
            }
            //sd
            if (parentV.has("sd")) {
                setSd(parentV.get("sd").toString());
            }
            //dt
            if (parentV.has("dt") && getSd().equals(getDn())) {
                // Any dose count other than "2" moves the date back 14 days: dt of 1 June with dn
                // "3" gives 18 May at 00:00, while dn "2" gives 1 June at 00:00.
                if (!getDn().equals("2")) {
                    setDt(LocalDate.parse(parentV.get("dt").toString(), TimeUtils.formatterEU).atStartOfDay().minusDays(14));
                } else {
                    setDt(LocalDate.parse(parentV.get("dt").toString(), TimeUtils.formatterEU).atStartOfDay());
                }
            }
            // fr
            if (parentV.has("fr")) {
                setFr(parentV.get("fr").toString());
            }
            // du
            if (parentV.has("du")) {
                // du and df keep only the date, set to midnight.
                setDu(LocalDate.parse(parentV.get("du").toString(), TimeUtils.formatterEU).atStartOfDay());
            }
            // df
            if (parentV.has("df")) {
                setDf(LocalDate.parse(parentV.get("df").toString(), TimeUtils.formatterEU).atStartOfDay());
            }
            // tt
            if (parentV.has("tt")) {
                // tt sets both tt and type, so a test entry's type comes from here and replaces
                // the value the array branch chose.
                setTt(CovidTestTypeEnum.getByCode(parentV.get("tt").toString()));
                setType(CovidTestTypeEnum.getByCode(parentV.get("tt").toString()));
            }
            // tr
            if (parentV.has("tr")) {
                setTr(CovidTestResultsEnum.getByCode(parentV.get("tr").toString()));
            }
            // sc
            if (parentV.has("sc")) {
                setSc(parentV.get("sc").toString());
            }
            // dr
            if (parentV.has("dr")) {
                // Every "Z" is removed before parsing with formatterEUSecond; only the date part
                // is kept and the time is reset to midnight.
                setDr(LocalDate.parse(parentV.get("dr").toString().replace("Z",""), TimeUtils.formatterEUSecond).atStartOfDay());
            }
             // tc
             if (parentV.has("tc")) {
                setTc(parentV.get("tc").toString());
            }
        } catch (Exception e) {
            logger.severe("Unexpected error" + e);
            throw new IllegalArgumentException("certificate not readable", e);
        }
    }
}

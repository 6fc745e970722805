/*
 * Plain holder for one ticket's passenger, vehicle and card fields, with no setters. Gson sets the
 * fields by name, so a JSON key that differs leaves its field null. Being Serializable lets
 * ResponseData carry it through a Parcel.
 */
package gr.lanlaza.atticabtscheckin;

import java.io.Serializable;

/**
 * One ticket's details, filled by Gson from the check-in reply's data JSON.
 */
public class TicketInfo implements Serializable {

    /**
     * Field names must match the reply's JSON keys exactly, because Gson maps by name.
     */
    private String surname;
    private String name;
    private String ticno;
    private String plate;
    private String gender;
    private String agecat;
    private String nationality;
    private String discounts;
    private String ticstatus;
    private String lccard;
    private String lcstatus;

    public String getSurname() {
        return surname;
    }

    public String getName() {
        return name;
    }

    public String getTicno() {
        return ticno;
    }

    public String getPlate() {
        return plate;
    }

    public String getGender() {
        return gender;
    }

    public String getAgecat() {
        return agecat;
    }

    public String getNationality() {
        return nationality;
    }

    public String getDiscounts() {
        return discounts;
    }

    public String getTicstatus() {
        return ticstatus;
    }

    public String getLccard() {
        return lccard;
    }

    public String getLcstatus() {
        return lcstatus;
    }
}

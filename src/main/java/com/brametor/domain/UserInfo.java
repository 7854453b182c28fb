/*
 * Flat holder of a user's contact record: postal address, three phone numbers, two emails, five
 * messaging handles and first and last name. All fields are public and are set together by one
 * constructor with seventeen String arguments in that order.
 */
package com.brametor.domain;

public class UserInfo {
    public String address;
    public String city;
    public String province;
    public String postal;
    public String country;
    public String home_phone;
    public String cell_phone;
    public String office_phone;
    public String email_home;
    public String email_office;
    public String sns_skype;
    public String sns_line;
    public String sns_wechat;
    public String sns_fb;
    public String sns_whatsapp;
    public String firstName;
    public String lastName;

    /**
     * Arguments are positional and all of type String, so swapping two of them, such as cell_phone
     * and office_phone, still compiles and stores each value in the other's field without any
     * error.
     */
    public UserInfo(String address, String city, String province, String postal, String country,
                    String home_phone, String cell_phone, String office_phone, String email_home, String email_office,
                    String sns_skype, String sns_line, String sns_wechat, String sns_fb, String sns_whatsapp,
                    String firstName, String lastName) {
        this.address = address;
        this.city = city;
        this.province = province;
        this.postal = postal;
        this.country = country;
        this.home_phone = home_phone;
        this.cell_phone = cell_phone;
        this.office_phone = office_phone;
        this.email_home = email_home;
        this.email_office = email_office;
        this.sns_skype = sns_skype;
        this.sns_line = sns_line;
        this.sns_wechat = sns_wechat;
        this.sns_fb = sns_fb;
        this.sns_whatsapp = sns_whatsapp;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Prints every contact field except firstName and lastName.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "address='" + address + '\'' +
                ", city='" + city + '\'' +
                ", province='" + province + '\'' +
                ", postal='" + postal + '\'' +
                ", country='" + country + '\'' +
                ", home_phone='" + home_phone + '\'' +
                ", cell_phone='" + cell_phone + '\'' +
                ", office_phone='" + office_phone + '\'' +
                ", email_home='" + email_home + '\'' +
                ", email_office='" + email_office + '\'' +
                ", sns_skype='" + sns_skype + '\'' +
                ", sns_line='" + sns_line + '\'' +
                ", sns_wechat='" + sns_wechat + '\'' +
                ", sns_fb='" + sns_fb + '\'' +
                ", sns_whatsapp='" + sns_whatsapp + '\'' +
                '}';
    }
}

package com.brametor.domain;

/**
 * A payment card as user_cc returns it. Any field may be null when the server left it out.
 */
public class CreditCard {

    public Integer cc_method;
    public String cc_num;
    public String cc_name;
    public String cc_expiry;

    public CreditCard(Integer cc_method, String cc_num, String cc_name, String cc_expiry) {
        this.cc_method = cc_method;
        this.cc_num = cc_num;
        this.cc_name = cc_name;
        this.cc_expiry = cc_expiry;
    }
}

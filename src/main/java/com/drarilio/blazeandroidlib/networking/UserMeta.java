/*
 * Groups profile values into two nested field sets, both created up front so callers can fill them
 * without null checks.
 */
package com.drarilio.blazeandroidlib.networking;

public class UserMeta {

    public MetaFields meta_fields = new MetaFields();
    public UserFields user_fields = new UserFields();

    public class MetaFields {
        public String gender;
        public String first_name;
        public String last_name;
        public String city;
        public String state;
        public String zip;
    }

    public class UserFields {
        public String user_email;
        public String display_name;
    }
}

/*
 * An author's display name and email, two plain data fields.
 */
package com.drarilio.blazeandroidlib.networking;

public class Author {

    public String display_name;
    public String user_email;
}

/*
 * Holds a Gson-mapped account record with JSON keys taken from the USER_ constants. It has an id,
 * an email and a password, three id, name and token groups suffixed Fb, Tw and Gp, a setup id, and
 * an updateSocial number. clear resets every field to its starting value. merge overwrites every
 * field from another record, and isEmpty decides from a subset of fields whether any account
 * identity is present.
 */
package com.ik.ovu.objects;

import com.google.gson.annotations.SerializedName;

public class User {

    public static final String USER_ID = "id";
    public static final String USER_EMAIL = "email";
    public static final String USER_PASSWORD = "password";
    public static final String USER_ID_FB = "id_fb";
    public static final String USER_NAME_FB = "name_fb";
    public static final String USER_TOKEN_FB = "token_fb";
    public static final String USER_ID_TW = "id_tw";
    public static final String USER_NAME_TW = "name_tw";
    public static final String USER_TOKEN_TW = "token_tw";
    public static final String USER_ID_GP = "id_gp";
    public static final String USER_NAME_GP = "name_gp";
    public static final String USER_TOKEN_GP = "token_gp";
    public static final String USER_SETUP_ID = "setup_id";
    public static final String USER_UPDATESOCIAL = "updatesocial";

    @SerializedName(USER_ID)
    public String id;

    @SerializedName(USER_EMAIL)
    public String email;

    @SerializedName(USER_PASSWORD)
    public String password;

    @SerializedName(USER_ID_FB)
    public String idFb;

    @SerializedName(USER_NAME_FB)
    public String nameFb;

    @SerializedName(USER_TOKEN_FB)
    public String tokenFb;

    @SerializedName(USER_ID_TW)
    public String idTw;

    @SerializedName(USER_NAME_TW)
    public String nameTw;

    @SerializedName(USER_TOKEN_TW)
    public String tokenTw;

    @SerializedName(USER_ID_GP)
    public String idGp;

    @SerializedName(USER_TOKEN_GP)
    public String tokenGp;

    @SerializedName(USER_NAME_GP)
    public String nameGp;

    @SerializedName(USER_SETUP_ID)
    public String setupId;

    /**
     * Starts at -1, and clear restores that value rather than 0.
     */
    @SerializedName(USER_UPDATESOCIAL)
    public int updateSocial = -1;

    public void clear(){
        id = null;
        email = null;
        password = null;
        idFb = null;
        nameFb = null;
        tokenFb = null;
        idTw = null;
        nameTw = null;
        tokenTw = null;
        idGp = null;
        nameGp = null;
        tokenGp = null;
        setupId = null;
        updateSocial = -1;
    }

    /**
     * Copies every field as it is, so null values in the given user replace existing values here.
     * The argument must be non-null.
     */
    public void merge(User user){

        id = user.id;
        email = user.email;
        password = user.password;
        idFb = user.idFb;
        nameFb = user.nameFb;
        tokenFb = user.tokenFb;
        idTw = user.idTw;
        nameTw = user.nameTw;
        tokenTw = user.tokenTw;
        idGp = user.idGp;
        nameGp = user.nameGp;
        tokenGp = user.tokenGp;
        setupId = user.setupId;
        updateSocial = user.updateSocial;
    }

    /**
     * An id equal to "undefined" counts as no id, matching the check in DaysAsure. Names, tokens,
     * password and updateSocial are ignored, so a record holding only a token is still reported
     * empty.
     */
    public boolean isEmpty(){
        if ((id == null || id.equals("undefined")) && email == null && idFb == null && idTw == null && idGp == null && setupId == null)
            return true;
        else
            return false;
    }

    @Override
    public String toString() {
        // Prints every field, password and tokens included, in declaration order apart from
        // tokenGp coming before nameGp.
        return "User{" +
                "id='" + id + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", idFb='" + idFb + '\'' +
                ", nameFb='" + nameFb + '\'' +
                ", tokenFb='" + tokenFb + '\'' +
                ", idTw='" + idTw + '\'' +
                ", nameTw='" + nameTw + '\'' +
                ", tokenTw='" + tokenTw + '\'' +
                ", idGp='" + idGp + '\'' +
                ", tokenGp='" + tokenGp + '\'' +
                ", nameGp='" + nameGp + '\'' +
                ", setupId='" + setupId + '\'' +
                ", updateSocial=" + updateSocial +
                '}';
    }
}

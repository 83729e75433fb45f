/*
 * Immutable user profile; every field is set once in the constructor and exposed through a getter,
 * and any of them may be null.
 */
package com.talmerel.medan.nextgenapi.model;

public class Mumin {
    private final String email;
    private final String gender;
    private final String id;
    private final String mFamilyName;
    private final String mName;
    private final String mPrefix;

    public String getPrefix() {
        return this.mPrefix;
    }

    public String getName() {
        return this.mName;
    }

    public String getFamilyName() {
        return this.mFamilyName;
    }

    public String getEmail() {
        return this.email;
    }

    public String getId() {
        return this.id;
    }

    public String getGender() {
        return this.gender;
    }

    /**
     * Argument order is prefix, name, family name, email, id, gender; MuminProfileInfoMethod
     * passes null for prefix, family name and email.
     */
    public Mumin(String prefix, String name, String familyName, String email, String id, String gender) {
        this.mPrefix = prefix;
        this.mName = name;
        this.mFamilyName = familyName;
        this.email = email;
        this.id = id;
        this.gender = gender;
    }
}

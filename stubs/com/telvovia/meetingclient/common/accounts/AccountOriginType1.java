// Stand-in for the accounts library that earlier app versions used (not part of this project).
package com.telvovia.meetingclient.common.accounts;

public class AccountOriginType1 extends Account.Origin {
    public final String wallPassword;

    public AccountOriginType1(String wallPassword) {
        this.wallPassword = wallPassword;
    }
}

// Stand-in for the accounts library that earlier app versions used (not part of this project).
package com.telvovia.meetingclient.common.accounts;

public class AccountOriginType4 extends Account.Origin {
    public final String wallPassword;

    public AccountOriginType4(String wallPassword) {
        this.wallPassword = wallPassword;
    }
}
